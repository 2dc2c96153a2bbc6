/*
 * Pushes text into the page on the WebView's thread. Mode 0 passes the notice body as a quoted
 * string to window.onNotices, reaching the WebView through the StartupTask's activity. Other modes
 * evaluate the script field directly on a MainActivity target.
 */
package com.kd.tool;

import com.kd.tool.MainActivity;

import org.json.JSONObject;

public final class NoticeRunnable implements Runnable {

    public final byte mode;
    public final Object target;
    public final String script;

    public NoticeRunnable(Object target, String script, byte mode) {
        this.mode = mode;
        this.target = target;
        this.script = script;
    }

    @Override public final void run() {
        switch (mode) {
            case 0:
                try {
                    // JSONObject.quote escapes quotes, backslashes and control characters, so the
                    // body stays one valid string literal.
                    String code = "window.onNotices&&window.onNotices(" + JSONObject.quote(script) + ")";
                    ((MainActivity) ((StartupTask) target).target).webView.evaluateJavascript(code, null);
                } catch (Exception ignored) {
                }
                return;
            default:
                MainActivity activity = (MainActivity) target;
                activity.webView.evaluateJavascript(script, null);
                return;
        }
    }
}
