/*
 * Receiver for capture output: pixels or bitmaps with the time taken, and finished screenshots
 * with view tree, visible text and element regions.
 */
package com.lanviza.capture;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import com.lanviza.utils.ViewNode;

import java.util.List;
import java.util.Set;

public interface ScreenshotCallbacks {
    SurfaceHolder wrapSurfaceHolder(SurfaceHolder holder);
    void onViewsCaptured(PixelBuffer pixels, long duration);
    void onBitmapCaptured(Bitmap bitmap, long duration);
    void onScreenshotReady(Bitmap bitmap, ViewNode metadata, Set<String> textOnScreen, List<ElementInfo> regions);
}
