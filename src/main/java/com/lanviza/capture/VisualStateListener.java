/*
 * Answers the visual state request posted for one WebView: it refreshes that WebView's snapshot
 * and, when the request id matches its token and this answer brings the screenshotter's
 * pendingCount to zero, draws the views with the overlay and refreshes the snapshot again.
 */
package com.lanviza.capture;

import android.webkit.WebView;

class VisualStateListener extends WebView.VisualStateCallback {
    final VisualStateRunner runner;
    final WebView view;
    final long token;

    VisualStateListener(VisualStateRunner runner, WebView view, long token) {
        this.runner = runner;
        this.view = view;
        this.token = token;
    }

    @Override
    public void onComplete(long requestId) {
        runner.screenshotter.refreshSnapshot(this.view);
        if (this.token == requestId) {
            if (runner.screenshotter.pendingCount.decrementAndGet() == 0) {
                // Every WebView has drawn its state: draw the views with the overlay.
                runner.renderer.drawInto(runner.screenshotter.getOverlay());
                runner.screenshotter.refreshSnapshot(this.view);
            }
        }
    }
}
