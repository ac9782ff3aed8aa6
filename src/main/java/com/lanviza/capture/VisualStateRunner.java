/*
 * Runs once every observer script has answered; on API 23 and above, each WebView under the roots
 * adds one to the screenshotter's pendingCount and gets a visual state callback, whose listener
 * takes it off again. Below API 23, each WebView ends the frame through finish, and with no
 * WebViews the views are drawn without an overlay and delivered through begin.
 */
package com.lanviza.capture;

import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import com.lanviza.LogTags;
import com.lanviza.utils.ViewUtils;

import java.util.List;

/**
 * Waits until every WebView has drawn its current state before the views are drawn with the
 * overlay.
 */
class VisualStateRunner implements WebViewScreenshotter.SettleCallback {
    final WebViewScreenshotter screenshotter;
    final List<View> views;
    final ViewMasker renderer;

    VisualStateRunner(WebViewScreenshotter screenshotter, List<View> views, ViewMasker renderer) {
        this.screenshotter = screenshotter;
        this.views = views;
        this.renderer = renderer;
    }

    @Override
    public void onSettled() {
        int instances = 0;
        for (final View root : views) {
            for (WebView webView : ViewUtils.findAllByClass(root, WebView.class)) {
                instances++;
                screenshotter.pendingCount.incrementAndGet();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The WebView's hash code serves as the request id, and VisualStateListener
                    // only counts an answer whose id matches this token.
                    VisualStateListener callback = new VisualStateListener(this, webView, webView.hashCode());
                    webView.postVisualStateCallback(callback.token, callback);
                } else {
                    screenshotter.frameSink.finish();
                }
            }
        }
        if (instances == 0) {
            android.util.Log.v(LogTags.TAG, "Took a screenshot with 0 WebViews");
            renderer.drawInto(null);
            screenshotter.frameSink.begin();
        }
    }
}
