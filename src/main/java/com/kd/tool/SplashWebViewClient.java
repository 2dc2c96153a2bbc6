/*
 * Removes the splash layout from the root FrameLayout once the WebView first shows the page. A
 * delayed StartupTask runs a second removal attempt after loading finishes.
 */
package com.kd.tool;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.kd.tool.MainActivity;

public final class SplashWebViewClient extends WebViewClient {
    public final MainActivity activity;
    public final LinearLayout loadingLayout;
    public final FrameLayout rootLayout;

    public SplashWebViewClient(MainActivity activity, LinearLayout loadingLayout, FrameLayout rootLayout) {
        this.activity = activity;
        this.loadingLayout = loadingLayout;
        this.rootLayout = rootLayout;
    }

    @Override
    public final void onPageCommitVisible(WebView view, String url) {
        try {
            // The parent check lets this and the delayed task both run without removing the view
            // twice.
            if (this.loadingLayout.getParent() != null) {
                this.rootLayout.removeView(this.loadingLayout);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // Mode 3 falls into StartupTask's default branch, which removes the splash only if it is
        // still attached.
        this.activity.webView.postDelayed(new StartupTask(this, (byte) 3), 120L);
    }
}
