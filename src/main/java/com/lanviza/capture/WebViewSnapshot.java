package com.lanviza.capture;

import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;

/**
 * Helper class for storing and checking WebView scroll and layer state.
 */
public class WebViewSnapshot {
    private final float scale;
    private final int scrollX;
    private final int scrollY;
    private final int[] drawableState;
    private final Bitmap drawingCache;
    private final int persistentDrawingCache;
    private final long drawingTime;
    private final int contentHeight;
    private final int layerType;
    private final Runnable restoreLayerType;
    /** Unique drawing id on API 29 and above, 0 otherwise. */
    private final long uniqueDrawingId;

    private boolean valid = true;

    /**
     * Records the current state of the WebView and switches it to a hardware layer until
     * {@link #restoreLayer()} is called.
     * @param view WebView to capture the current state.
     */
    public WebViewSnapshot(WebView view) {
        // Brings the scroll position up to date before it is read.
        view.computeScroll();
        this.scale = view.getScale();
        this.scrollX = view.getScrollX();
        this.scrollY = view.getScrollY();
        this.drawableState = view.getDrawableState();
        this.drawingCache = view.getDrawingCache();
        this.persistentDrawingCache = view.getPersistentDrawingCache();
        this.drawingTime = view.getDrawingTime();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.uniqueDrawingId = view.getUniqueDrawingId();
        } else {
            // Below API 29 both sides hold 0, so this field never makes two snapshots differ.
            this.uniqueDrawingId = 0;
        }

        this.contentHeight = view.getContentHeight();
        this.layerType = view.getLayerType();

        // Use a hardware layer while capturing; the previous layer type is restored by restoreLayer().
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Every snapshot switches the layer, including those made only for comparison, whose
        // recorded layerType is then already hardware. Only the snapshots kept in the
        // screenshotter's map are restored, and they hold the type seen first.
        this.restoreLayerType = new Runnable() {
            @Override
            public void run() {
                view.setLayerType(layerType, null);
            }
        };
    }

    /**
     * Compares only scale and scroll. Drawing state is ignored.
     */
    public boolean sameViewport(WebViewSnapshot obj) {
        return scale == obj.scale &&
                scrollX == obj.scrollX &&
                scrollY == obj.scrollY;
    }

    public void restoreLayer() {
        restoreLayerType.run();
    }

    /**
     * The valid flag takes no part in equality.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof WebViewSnapshot) {
            WebViewSnapshot other = (WebViewSnapshot) obj;
            boolean sameViewport = scale == other.scale &&
                    scrollX == other.scrollX &&
                    scrollY == other.scrollY;
            boolean sameDrawable = drawableState.length == other.drawableState.length;
            if (sameDrawable) {
                for (int i = 0; i < drawableState.length; i++) {
                    sameDrawable = sameDrawable && drawableState[i] == other.drawableState[i];
                }
            }
            // Two drawing caches match when both are null, or when they share a generation id and
            // their pixels are the same.
            boolean sameDrawingCache = drawingCache == null && other.drawingCache == null;
            sameDrawingCache = sameDrawingCache || (drawingCache != null) &&
                    (other.drawingCache != null) &&
                    (drawingCache.getGenerationId() == other.drawingCache.getGenerationId()) &&
                    (drawingCache.sameAs(other.drawingCache));
            boolean samePersistentDrawingCache = persistentDrawingCache == other.persistentDrawingCache;
            boolean sameDrawingTime = drawingTime == other.drawingTime;
            boolean sameUniqueDrawingId = uniqueDrawingId == other.uniqueDrawingId;
            boolean sameContentHeight = contentHeight == other.contentHeight;

            return sameViewport &&
                    sameDrawable &&
                    samePersistentDrawingCache &&
                    sameDrawingTime &&
                    sameUniqueDrawingId &&
                    sameContentHeight &&
                    (sameDrawingCache);
        } else {
            return false;
        }
    }

    /**
     * Mark the snapshot as invalid, typically due to it having changed since creation.
     */
    public void invalidate() {
        // Once invalid, a snapshot never becomes valid again.
        this.valid = false;
    }

    /**
     * @return false if the snapshot has been invalidated.
     */
    public boolean isValid() {
        return this.valid;
    }
}
