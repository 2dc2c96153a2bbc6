/*
 * Checks that calling crash() on a newly built JunkClass throws NullPointerException.
 */
import static org.junit.Assert.assertThrows;

import com.garletra.protector.junkcode.JunkClass;

import org.junit.Test;

public class JunkClassTest {
    @Test
    public void crashThrowsNullPointerException() {
        assertThrows(NullPointerException.class, () -> new JunkClass().crash());
    }
}
