/*
 * Turns the first capture callback into at most one onCaptured call on the listener, and reports a
 * null result if nothing has arrived within three seconds of scheduleTimeout. The timeout and
 * every callback lock the object's monitor and check a shared done flag, so only the first of them
 * reports and later arrivals are dropped. Only the screenshot path passes a view tree root along
 * with its image. After each callback or timeout, the one-shot task given to setPendingTask runs
 * and is cleared, even if the capture had already been reported.
 */
package com.lanviza.capture;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.lanviza.utils.ViewNode;

import java.util.List;
import java.util.Set;

public class FrameDispatcher implements ScreenshotCallbacks {
	/**
	 * Delay, in milliseconds, before scheduleTimeout reports a null result.
	 */
	private static final int TIMEOUT_MS = 3000;

	/**
	 * Bound to the main looper, so the timeout runs on the main thread whatever thread calls
	 * scheduleTimeout.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final CaptureListener listener;

	private Runnable pendingTask;

	/**
	 * Set once the listener has been told and never reset, so an instance serves one capture.
	 */
	private boolean done = false;

	public FrameDispatcher(CaptureListener listener) {
		this.listener = listener;
	}

	/**
	 * Clears the task after running it, so it fires at most once; every caller holds the monitor.
	 */
	private void runPendingTask() {
		if (pendingTask != null) {
			pendingTask.run();
			pendingTask = null;
		}
	}

	public void scheduleTimeout() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Takes the same monitor as the synchronized callbacks, so a timeout and a late
				// frame cannot both report.
				synchronized (FrameDispatcher.this) {
					if (!done) {
						if (listener != null) {
							listener.onCaptured(null);
						}
						done = true;
					}

					runPendingTask();
				}
			}
		}, TIMEOUT_MS);
	}

	@Override
	public synchronized void onScreenshotReady(final Bitmap image, ViewNode root, Set<String> textOnScreen, List<ElementInfo> regions) {

		if (!done) {
			if (listener != null) {
				if (image != null) {
					listener.onCaptured(new CaptureResult(Bitmap
							.createBitmap(image), root));
				} else {
					listener.onCaptured(null);
				}
			}
			done = true;
		}

		// Runs the pending task even when this frame arrived after a report or timeout.
		runPendingTask();
	}

    @Override
    public synchronized void onViewsCaptured(PixelBuffer pixels, long duration) {
        // Raw GL pixels are not made into a bitmap here, so this path always reports null.
        if (!done) {
            if (listener != null) {
                listener.onCaptured(null);

            }
            done = true;
        }

        runPendingTask();

    }

    @Override
    public synchronized void onBitmapCaptured(Bitmap image, long duration) {
        // The duration is ignored. A null image still ends the capture with a null result.
        if (!done) {
            if (listener != null) {
                if (image != null) {
                    listener.onCaptured(new CaptureResult(Bitmap
                            .createBitmap(image), null));
                } else {
                    listener.onCaptured(null);
                }
            }
            done = true;
        }

        runPendingTask();

    }

	/**
	 * Keeps one task to run after the next callback or timeout; a later call replaces an earlier
	 * task that has not run.
	 */
	public void setPendingTask(Runnable runnable) {
		pendingTask = runnable;
	}

	@Override
	public synchronized SurfaceHolder wrapSurfaceHolder(SurfaceHolder holder) {
		// Returns null, so this dispatcher offers no wrapped holder.
		return null;
	}
}
