/*
 * Checks WebChromeHandler, the WebChromeClient a launched MainActivity installs. The page's alert
 * and confirm become non-cancelable native dialogs whose 确定 confirms and whose 取消 cancels the
 * JsResult, and console lines go to Logcat under kdweb. The fields are rebuilt for each test, so
 * confirmed counts only that test's confirmations.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;

import com.kd.tool.MainActivity;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WebChromeHandlerTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
    private final AtomicInteger confirmed = new AtomicInteger();

    /** Shows the dialog that the page's alert (or confirm) opens, clicks button and returns its JsResult. */
    private JsResult answer(boolean confirm, int button, String... labels) {
        // The receiver bumps confirmed when the result reaches it; whether the result was
        // cancelled is read from ShadowJsResult instead.
        JsResult result = new JsResult(r -> confirmed.incrementAndGet());
        // Returning true tells the WebView that the handler shows the dialog itself, so the
        // WebView shows none of its own.
        assertTrue(confirm ? chrome.onJsConfirm(activity.webView, "https://app.kd.local/", "确认?", result)
                : chrome.onJsAlert(activity.webView, "https://app.kd.local/", "你好", result));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(confirm ? "确认?" : "你好", shadowOf(dialog).getMessage().toString());
        // The dialog is not cancelable, so back or a tap outside can't dismiss it.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(labels[0], dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Only confirm has a negative button, so only confirm passes a second label.
        if (labels.length > 1) assertEquals(labels[1], dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(button).performClick();
        // Idles the main looper so that anything the click posted runs before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void alertShowsANativeDialogWhoseButtonConfirms() {
        JsResult result = answer(false, DialogInterface.BUTTON_POSITIVE, "确定");
        assertEquals(1, confirmed.get());
        assertFalse(((ShadowJsResult) Shadow.extract(result)).wasCancelled());
    }

    @Test
    public void confirmShowsOkThatConfirmsAndCancelThatCancels() {
        JsResult ok = answer(true, DialogInterface.BUTTON_POSITIVE, "确定", "取消");
        assertEquals(1, confirmed.get());
        assertFalse(((ShadowJsResult) Shadow.extract(ok)).wasCancelled());
        JsResult cancel = answer(true, DialogInterface.BUTTON_NEGATIVE, "确定", "取消");
        // The count is still 1 because cancelling added no confirmation; the cancel shows only in
        // wasCancelled.
        assertEquals(1, confirmed.get());
        assertTrue(((ShadowJsResult) Shadow.extract(cancel)).wasCancelled());
    }

    @Test
    public void consoleMessagesGoToLogcat() {
        assertTrue(chrome.onConsoleMessage(new ConsoleMessage("ready", "https://app.kd.local/", 12, ConsoleMessage.MessageLevel.LOG)));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("kdweb");
        assertEquals(1, logs.size());
        // The line is logged at ERROR although the message's level is LOG, with the line number
        // appended after @, as in ready @12.
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals("ready @12", logs.get(0).msg);
    }
}
