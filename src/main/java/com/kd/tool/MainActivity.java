/*
 * The activity Android starts. StartupTask mode 0 builds its views around a WebView showing the
 * bundled page; Native is the page's bridge N, whose pickPhoto opens the system image picker, and
 * onActivityResult hands the picked image, or the cancel, back to the page.
 */
package com.kd.tool;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class MainActivity extends Activity {
    public WebView webView;

    // The bundled page: notices from window.onNotices, and a photo picked through N.pickPhoto().
    public static String html = """
            <!DOCTYPE html>
            <html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1"></head>
            <body>
            <h3>公告</h3>
            <ul id="notices"></ul>
            <button onclick="N.pickPhoto()">选择照片</button>
            <p><img id="photo" style="max-width:100%"></p>
            <script>
            window.onNotices = function (body) {
                var list = document.getElementById('notices');
                JSON.parse(body).list.forEach(function (n) {
                    var item = document.createElement('li');
                    item.textContent = n.title + ': ' + n.content;
                    list.appendChild(item);
                });
            };
            window.onPhotoPicked = function (json) {
                var r = JSON.parse(json);
                if (r.ok) document.getElementById('photo').src = 'data:image/*;base64,' + r.data;
                else alert(r.msg);
            };
            </script>
            </body></html>
            """;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new StartupTask(this, (byte) 0).run();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] b = new byte[4096]; int n;
                while ((n = in.read(b)) > 0) bo.write(b, 0, n);
                String json = "{\"ok\":true,\"data\":\"" + Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP) + "\"}";
                webView.post(new NoticeRunnable(this, "window.onPhotoPicked&&window.onPhotoPicked(" + JSONObject.quote(json) + ")", (byte) 1));
                return;
            } catch (Exception ignored) {
                // An unreadable pick is reported to the page like a cancel.
            }
        }
        webView.post(new StartupTask(this, (byte) 2));
    }

    public static class Native {
        public final MainActivity activity;

        public Native(MainActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void pickPhoto() {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            activity.startActivityForResult(intent, 1);
        }
    }
}
