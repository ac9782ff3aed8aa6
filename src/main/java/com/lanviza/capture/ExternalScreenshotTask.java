package com.lanviza.capture;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.lanviza.LogTags;

/**
 * Takes screenshots by running an externally provided task. If the task fails, the fallback
 * listener handles the views instead. Bitmaps delivered later are reported together with the
 * time elapsed since the task was started.
 */
public class ExternalScreenshotTask implements ViewsListener  {
    private long startTime = 0L;
    private final Runnable task;
    private final ViewsListener fallback;
    private final ScreenshotCallbacks callbacks;

    public ExternalScreenshotTask(Runnable task, ViewsListener fallback, ScreenshotCallbacks callbacks) {
        this.task = task;
        this.fallback = fallback;
        this.callbacks = callbacks;
    }

    @Override
    public void onViewsReady(View[] mainViews) {
        try {
            // Set before running the task, so the duration reported with a later bitmap includes
            // the task's own run time.
            startTime = System.currentTimeMillis();
            task.run();
        } catch (Throwable throwable) {
            Log.e(LogTags.TAG, "Error during taking screenshots by external provider.", throwable);
            fallback.onViewsReady(mainViews);
        }
    }

    public void onBitmapReady(Bitmap bitmap) {
        // Measured from the latest onViewsReady. If none ran yet, startTime is 0 and the duration
        // is the whole current epoch time in milliseconds.
        callbacks.onBitmapCaptured(bitmap, System.currentTimeMillis() - startTime);
    }
}
