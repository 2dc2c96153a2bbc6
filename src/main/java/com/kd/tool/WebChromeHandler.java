/*
 * Sends page console output to Logcat under the tag kdweb. It also replaces JavaScript alert and
 * confirm with native AlertDialogs owned by the activity. Each dialog cannot be cancelled, so the
 * script stays blocked until a JsDialogClickListener confirms or cancels its JsResult.
 */
package com.kd.tool;

import android.app.AlertDialog;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.kd.tool.MainActivity;

// Logs console messages and shows JavaScript alerts and confirms as native dialogs
public final class WebChromeHandler extends WebChromeClient {
    public final MainActivity activity;

    public WebChromeHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        try { Log.e("kdweb", consoleMessage.message() + " @" + consoleMessage.lineNumber()); } catch (Throwable ignored) {}
        // Returning true marks the message as handled, so WebView does not log it again.
        return true;
    }

    @Override
    public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("确定", new JsDialogClickListener(result, (byte) 0)).setCancelable(false).show();
        // Returning true tells WebView the dialog is shown here, so the JsResult must be settled
        // by the button listener.
        return true;
    }

    @Override
    public final boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // OK confirms (mode 1) and Cancel cancels (mode 2), which gives the page's confirm() its
        // true or false result.
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("确定", new JsDialogClickListener(result, (byte) 1)).setNegativeButton("取消", new JsDialogClickListener(result, (byte) 2)).setCancelable(false).show();
        return true;
    }
}
