/*
 * Draws whatever a SurfaceHolderCapture provides onto its own canvas, so a surface's content can
 * be added as an ordinary view stacked above it.
 */
package com.lanviza.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class MaskOverlayView extends View {

    private SurfaceHolderCapture overlay;

    public MaskOverlayView(Context context) {
        super(context);
    }

    public void setOverlay(SurfaceHolderCapture capture) {
        overlay = capture;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draws nothing beyond the base view until setOverlay has been given a capture.
        if (overlay != null) {
            overlay.drawBitmapOnto(canvas);
        }
    }
}
