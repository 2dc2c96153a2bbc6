/*
 * The start (mvn -q test -Dtest=Launch): does a phone's part for MainActivity under Robolectric.
 * It starts NoticeServer and points notices.url at it, builds the activity, lets the worker answer,
 * calls the callbacks that a real WebView and its page would (page shown, a console line, the
 * 选择照片 button, the picker's results, the page's alert), and prints what the screen holds, the
 * scripts the WebView ran and Logcat.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.widget.ImageView;

import com.kd.tool.MainActivity;

import java.time.Duration;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        NoticeServer notices = new NoticeServer();
        System.setProperty("notices.url", notices.url("/api/notices.php", "APP_ID"));
        System.out.println("notices.url = " + System.getProperty("notices.url"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(activity.webView);
        String url = web.getLastLoadDataWithBaseURL().baseUrl;
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("screen: " + screen(root));
        System.out.println("page: MainActivity.html at " + url + ", JavaScript " + activity.webView.getSettings().getJavaScriptEnabled()
                + ", DOM storage " + activity.webView.getSettings().getDomStorageEnabled() + ", N = " + web.getJavascriptInterface("N").getClass().getName());
        String script = ran(web, null);

        // The WebView has drawn the page, then finished loading it.
        web.getWebViewClient().onPageCommitVisible(activity.webView, url);
        web.getWebViewClient().onPageFinished(activity.webView, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        System.out.println("screen: " + screen(root));
        web.getWebChromeClient().onConsoleMessage(new ConsoleMessage("notices listed", url, 14, ConsoleMessage.MessageLevel.LOG));

        // 选择照片, then the picker is left with back.
        ((MainActivity.Native) web.getJavascriptInterface("N")).pickPhoto();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("started: " + pick.getAction() + " " + pick.getType());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        script = ran(web, script);
        // The page's onPhotoPicked alerts the message.
        web.getWebChromeClient().onJsAlert(activity.webView, url, "已取消", new JsResult(r -> System.out.println("alert confirmed")));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + shadowOf(dialog).getMessage() + " [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // 选择照片 again, and a photo is picked.
        ((MainActivity.Native) web.getJavascriptInterface("N")).pickPhoto();
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri photo = Uri.parse("content://media/external/images/media/1");
        shadowOf(activity.getContentResolver()).registerInputStream(photo, activity.getAssets().open("logo.png"));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        ran(web, script);
        notices.stop();
    }

    /** Waits (5 s at most) for the WebView to run a script other than before, and prints it. */
    private static String ran(ShadowWebView web, String before) throws InterruptedException {
        for (int i = 0; i < 100 && Objects.equals(web.getLastEvaluatedJavascript(), before); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("WebView ran: " + web.getLastEvaluatedJavascript());
        return web.getLastEvaluatedJavascript();
    }

    private static String screen(View view) {
        String text = view.getClass().getSimpleName();
        if (view instanceof ImageView) {
            text += " " + view.getLayoutParams().width + "x" + view.getLayoutParams().height + "px"
                    + (((ImageView) view).getDrawable() != null ? " (logo.png)" : " (empty)");
        }
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            text += "[";
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text += (i > 0 ? ", " : "") + screen(((ViewGroup) view).getChildAt(i));
            }
            text += "]";
        }
        return text;
    }
}
