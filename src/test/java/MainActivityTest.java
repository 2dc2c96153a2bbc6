/*
 * Drives MainActivity under Robolectric against a loopback NoticeServer, whose address reaches the
 * app through the notices.url system property. The tests check the launch view tree, when the
 * splash leaves, that fetched notices run as a script in the WebView, that failed fetches run
 * none, and the photo pick round trip. JUnit builds a fresh instance, and so a fresh server, for
 * each test; tearDown stops it and clears the property.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.kd.tool.MainActivity;
import com.kd.tool.SplashWebViewClient;
import com.kd.tool.StartupTask;
import com.kd.tool.WebChromeHandler;

import java.io.ByteArrayInputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final NoticeServer notices;

    public MainActivityTest() throws Exception {
        notices = new NoticeServer();
    }

    @After
    public void tearDown() {
        notices.stop();
        System.clearProperty("notices.url");
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The content view's first child is the root FrameLayout, and its child count shows whether
     * the splash still covers the page.
     */
    private static FrameLayout root(MainActivity activity) {
        return (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void launchStacksTheSplashOverTheLoadedPage() {
        MainActivity activity = start();
        FrameLayout root = root(activity);
        assertEquals(2, root.getChildCount());
        assertSame(activity.webView, root.getChildAt(0));
        LinearLayout splash = (LinearLayout) root.getChildAt(1);
        // 0xFFF1F5FF is an ARGB colour with alpha 0xFF, so the splash is fully opaque over the
        // page.
        assertEquals(0xFFF1F5FF, ((ColorDrawable) splash.getBackground()).getColor());
        ImageView logo = (ImageView) splash.getChildAt(0);
        assertNotNull(logo.getDrawable());
        // The width is 96 dp in pixels, truncated to int: density 2.0 gives 192 px and density 1.5
        // gives 144.
        assertEquals((int) (96 * activity.getResources().getDisplayMetrics().density), logo.getLayoutParams().width);

        ShadowWebView web = shadowOf(activity.webView);
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getSettings().getDomStorageEnabled());
        assertTrue(web.getJavascriptInterface("N") instanceof MainActivity.Native);
        assertTrue(web.getWebChromeClient() instanceof WebChromeHandler);
        assertTrue(web.getWebViewClient() instanceof SplashWebViewClient);
        // loadDataWithBaseURL gets the html constant with this base URL, which becomes the page's
        // origin.
        assertEquals("https://app.kd.local/", web.getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(MainActivity.html, web.getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void splashLeavesWhenThePageShowsOrAfterItFinishes() {
        MainActivity shown = start();
        ShadowWebView web = shadowOf(shown.webView);
        web.getWebViewClient().onPageCommitVisible(shown.webView, "https://app.kd.local/");
        assertEquals(1, root(shown).getChildCount());
        // The delayed removal finds the splash gone and leaves the page alone.
        web.getWebViewClient().onPageFinished(shown.webView, "https://app.kd.local/");
        // Waiting 120 ms covers the delay that onPageFinished schedules, so its pending removal
        // has already run by the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        assertEquals(1, root(shown).getChildCount());
        assertSame(shown.webView, root(shown).getChildAt(0));

        MainActivity finished = start();
        shadowOf(finished.webView).getWebViewClient().onPageFinished(finished.webView, "https://app.kd.local/");
        // Waiting 119 ms and then 1 ms more pins that delay to exactly 120 ms: the splash is still
        // up at 119 ms and gone at 120 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(119));
        assertEquals(2, root(finished).getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, root(finished).getChildCount());
    }

    @Test
    public void noticesReachThePage() throws Exception {
        System.setProperty("notices.url", notices.url("/api/notices.php", "APP_ID"));
        ShadowWebView web = shadowOf(start().webView);
        // The fetch does not finish within one idle(), so this polls up to 100 times with 50 ms
        // sleeps, about 5 s, idling the main looper each time so the posted script can run.
        for (int i = 0; i < 100 && web.getLastEvaluatedJavascript() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // This is NoticeServer's reply for APP_ID from stubs/notices.json, passed to
        // window.onNotices as one JSONObject.quote string literal for the page to parse.
        String body = "{\"code\":0,\"list\":[{\"title\":\"维护通知\",\"content\":\"周六 02:00 至 04:00 服务器维护。\"},"
                + "{\"title\":\"新功能\",\"content\":\"现在可以选择照片了。\"}]}";
        assertEquals("window.onNotices&&window.onNotices(" + JSONObject.quote(body) + ")", web.getLastEvaluatedJavascript());
    }

    @Test
    public void failedNoticeFetchesDeliverNothing() throws Exception {
        NoticeServer closed = new NoticeServer();
        closed.stop();
        // The three URLs are an app the server doesn't know (a code 1 reply), a path it answers
        // with 404, and an already stopped server, whose connection fails.
        String[] urls = {notices.url("/api/notices.php", "UNKNOWN"), notices.url("/api/missing.php", "APP_ID"),
                closed.url("/api/notices.php", "APP_ID")};
        for (String url : urls) {
            System.setProperty("notices.url", url);
            MainActivity activity = start();
            // Mode 1 runs directly on the test thread, so anything it posts is queued before
            // idle(); the script must stay null, with the URL as the assert message.
            new StartupTask(activity, (byte) 1).run();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(url, shadowOf(activity.webView).getLastEvaluatedJavascript());
        }
    }

    @Test
    public void pickedPhotoOrCancelReachesThePage() {
        MainActivity activity = start();
        ShadowWebView web = shadowOf(activity.webView);
        ((MainActivity.Native) web.getJavascriptInterface("N")).pickPhoto();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        String cancelled = "window.onPhotoPicked&&window.onPhotoPicked('{\"ok\":false,\"msg\":\"已取消\"}')";
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(cancelled, web.getLastEvaluatedJavascript());
        // Resetting the last script to the empty string makes the next assertion pass only if a
        // new cancel script ran.
        activity.webView.evaluateJavascript("", null); // so the next script must be new
        // RESULT_OK without data gets the same cancel reply, because there is no URI to read.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(cancelled, web.getLastEvaluatedJavascript());

        Uri photo = Uri.parse("content://media/external/images/media/7");
        // Bytes 01 02 03 FF in unwrapped Base64: 010203 gives AQID, and FF, padded, gives /w==.
        shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[] {1, 2, 3, (byte) 0xFF}));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        shadowOf(Looper.getMainLooper()).idle();
        // The JSON from onActivityResult is quoted again, so the page receives a string that it
        // must JSON.parse.
        assertEquals("window.onPhotoPicked&&window.onPhotoPicked(" + JSONObject.quote("{\"ok\":true,\"data\":\"AQID/w==\"}") + ")",
                web.getLastEvaluatedJavascript());
    }
}
