/*
 * Runs the app's startup steps on the UI thread and on a worker thread. Mode 0 stacks a logo
 * splash over a WebView, loads the bundled page, and starts a second StartupTask in mode 1 on a
 * new thread. That worker fetches notices and hands a successful body to NoticeRunnable, which
 * posts it back to the WebView's thread. SplashWebViewClient later reuses this class with mode 3
 * to drop the splash.
 */
package com.kd.tool;

import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.kd.tool.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

// Mode 0 builds the UI, 1 fetches notices, 2 reports a cancelled photo pick, others remove the splash layout.
public final class StartupTask implements Runnable {
    public final byte mode;
    /**
     * Typed as Object because modes 0 to 2 expect a MainActivity and the default branch expects a
     * SplashWebViewClient; a mismatched pair fails with ClassCastException.
     */
    public final Object target;

    public StartupTask(Object target, byte mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override public final void run() {
        switch (mode) {
            case 0:
            MainActivity m = (MainActivity) target;
            m.getWindow().setBackgroundDrawable(new ColorDrawable(0xFFEEF4FF));

            LinearLayout layout = new LinearLayout(m);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            layout.setBackgroundColor(0xFFF1F5FF);
            // A missing or undecodable logo asset is swallowed, so the splash is just the coloured
            // layout.
            try (InputStream logo = m.getAssets().open("logo.png")) {
                ImageView view = new ImageView(m);
                view.setImageBitmap(BitmapFactory.decodeStream(logo));
                // Converts 96 dp to pixels; at density 2.0 the logo is 192 by 192 px.
                int size = (int) (96.0f * m.getResources().getDisplayMetrics().density);
                view.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                layout.addView(view);
            } catch (Exception ignored) {
            }


                // Stored on the activity so NoticeRunnable and the later modes reach the same
                // WebView through it.
                m.webView = new WebView(m);
                m.webView.setBackgroundColor(0xFFEEF4FF);

                WebSettings s = m.webView.getSettings();
                s.setJavaScriptEnabled(true);
                s.setDomStorageEnabled(true);

                // Exposes a MainActivity.Native instance to page scripts under the global name N;
                // it only works because JavaScript is enabled above.
                m.webView.addJavascriptInterface(new MainActivity.Native(m), "N");
                m.webView.setWebChromeClient(new WebChromeHandler(m));

                FrameLayout rootLayout = new FrameLayout(m);
                rootLayout.addView(m.webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // The splash is added after the WebView, so it draws on top and hides the page
                // until it is removed.
                rootLayout.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                m.setContentView(rootLayout);
                // The client gets the splash and the root so it can remove the splash once the
                // page shows or finishes loading.
                m.webView.setWebViewClient(new SplashWebViewClient(m, layout, rootLayout));
                m.webView.loadDataWithBaseURL("https://app.kd.local/", MainActivity.html, "text/html", "utf-8", null);
                // The network call runs on a fresh thread because Android forbids network access
                // on the UI thread.
                new Thread(new StartupTask(m, (byte) 1)).start();
                return;
            case 1:
                HttpURLConnection conn = null;
                // The fallback body lacks "code":0, so no notice is delivered unless a good
                // response replaces it.
                String body = "{\"code\":-1}";
                try {
                    URL u = new URL(System.getProperty("notices.url", "https://notices.example/api/notices.php?app=APP_ID"));
                    conn = (HttpURLConnection) u.openConnection();
                    // A silent server stalls a single connect or read for at most 2.5 seconds; the
                    // resulting exception resets the body.
                    conn.setConnectTimeout(2500);
                    conn.setReadTimeout(2500);
                    conn.setRequestMethod("GET");
                    int c = conn.getResponseCode();
                    // A non-2xx reply reads the error stream, which can be null; the body then
                    // becomes an empty string and the JSON check below throws.
                    InputStream in = (c >= 200 && c < 300) ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    if (in != null) {
                        byte[] b = new byte[4096]; int n;
                        while ((n = in.read(b)) > 0) bo.write(b, 0, n);
                        in.close();
                    }
                    body = new String(bo.toByteArray(), "UTF-8");
                    // Validates the response; invalid JSON falls back to the error body
                    new JSONObject(body);
                } catch (Exception ignored) {
                    body = "{\"code\":-1}";
                } finally { if (conn != null) conn.disconnect(); }
                // This is a plain substring test: {"code":0,"list":[]} passes, while {"code": 0}
                // with a space or {"code":-1} does not.
                if (body.indexOf("\"code\":0") >= 0) {
                    ((MainActivity) target).webView.post(new NoticeRunnable(this, body, (byte) 0));
                }
                 return;
            case 2:
                MainActivity activity = (MainActivity) target;
                // The argument is a fixed JSON string reporting ok false with a cancelled message;
                // the && guard skips the call when the page has no onPhotoPicked.
                activity.webView.evaluateJavascript("window.onPhotoPicked&&window.onPhotoPicked('{\"ok\":false,\"msg\":\"已取消\"}')", null);
                return;
            default:
                // Reached with mode 3 from SplashWebViewClient.onPageFinished, 120 ms after the
                // page finishes loading.
                SplashWebViewClient svc = (SplashWebViewClient) target;
                try {
                    // The parent check makes this a no-op when onPageCommitVisible has already
                    // removed the splash.
                    if (svc.loadingLayout.getParent() != null) {
                        svc.rootLayout.removeView(svc.loadingLayout);
                    }
                } catch (Exception ignored) {
                }
                return;
        }
    }
}
