package com.lanviza.capture;

import android.app.Activity;
import android.view.View;

import com.lanviza.core.ActivityTracker;
import com.lanviza.utils.Constants;
import com.lanviza.utils.ViewUtils;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * Looks for a view of viewClass under the root and reads its pixels on that view's GL thread
 * instead of passing the views on. With no class set, or no matching view, it delegates to next.
 */
public class GlSurfaceCapture implements ViewsListener {
    private final Class viewClass;
    private final ActivityTracker activityProvider;
    private final ScreenshotCallbacks listener;
    private final ViewsListener next;
    private PixelReadTask pixelTask = null;

    public GlSurfaceCapture(Class viewClass, ActivityTracker activityProvider, ViewsListener next, ScreenshotCallbacks screenshotCallbacks) {
        this.viewClass = viewClass;
        this.activityProvider = activityProvider;
        this.listener = screenshotCallbacks;
        this.next = next;
    }

    /**
     * Prefers the current activity's decor view when it is shown. Otherwise views[0] is used, so
     * views must not be empty in that case.
     */
    private View findRootView(View[] views) {
        // First, try to locate current activity's root view
        Activity currentActivity = activityProvider.getCurrentActivity();
        if (currentActivity != null) {
            View decorView = currentActivity.getWindow().getDecorView();
            if (decorView.isShown()) {
                return decorView;
            }
        }
        // Otherwise fall back to the first view
        return views[0];
    }

    @Override
    public void onViewsReady(View[] views) {
        // No class specified, pass the views on
        if (viewClass == null) {
            next.onViewsReady(views);
            return;
        }

        View currentRoot = findRootView(views);

        // While a previous read is still queued or running, this call does nothing, and the views
        // are not passed to next either.
        if (isReady()) {
            List<View> viewsList = ViewUtils.findAllByClass(currentRoot, viewClass);
            if (viewsList.isEmpty()) {
                next.onViewsReady(views);
                return;
            }

            // Only the first matching view is captured.
            startReadback(viewsList.get(0), listener);
        }
    }

    /**
     * Checks if the GL surface capture subsystem is ready to take any new
     * captures.
     *
     * @return  true if immediate capture is possible, false otherwise
     */
    private boolean isReady() {
        return this.pixelTask == null || this.pixelTask.isDone();
    }

    /**
     * The queue is found by field type name, not field name, and the last matching field wins. If
     * none is found, nothing is queued and pixelTask keeps its old value.
     */
    private void startReadback(View view, ScreenshotCallbacks callback) {
        // Find the view's queue of GL-thread tasks by reflection
        ConcurrentLinkedQueue captureQueue = null;
        Field[] viewFields = view.getClass().getDeclaredFields();
        for (Field viewField : viewFields) {
            String fieldType = viewField.getType().getName();
            if (fieldType.equals(Constants.GL_QUEUE_TYPE_NAME)) {
                viewField.setAccessible(true);
                try {
                    captureQueue = (ConcurrentLinkedQueue) viewField.get(view);
                } catch (IllegalAccessException e) {
                    /* Failed to access field, ignore. */
                }
            }
        }

        if (captureQueue != null) {
            // One int per RGBA pixel. For example, a 1080x1920 view needs 2,073,600 ints, about 8
            // MB.
            int[] backingArray = new int[view.getWidth() * view.getHeight()];
            IntBuffer buffer = IntBuffer.wrap(backingArray);
            ((Buffer) buffer).position(0);
            // pixelTask is set before the task is queued, so isReady() reports false until run()
            // has finished.
            this.pixelTask = new PixelReadTask(backingArray, buffer, view.getWidth(), view.getHeight(), callback);
            captureQueue.add(this.pixelTask);
        }
    }

    private static class PixelReadTask implements Runnable {
        private final int width;
        private final int height;
        private final IntBuffer buffer;
        private ScreenshotCallbacks listener;
        private int[] pixels;

        /**
         * Set this to `false` once `run()` returns.
         */
        private boolean pending = true;

        public PixelReadTask(int[] pixels, IntBuffer buffer, int width, int height, ScreenshotCallbacks listener) {
            this.buffer = buffer;
            this.pixels = pixels;
            this.listener = listener;
            this.width = width;
            this.height = height;
        }

        /**
         * Flag indication that the pixel read task is completed.
         *
         * @return  true once the task has run, false otherwise.
         */
        public boolean isDone() {
            return !pending;
        }

        @Override
        public void run() {
            long then = System.currentTimeMillis();

            // This must run on the GL thread, because it uses the EGL context current on that
            // thread. Adding the task to the view's queue is what gets it there.
            GL10 gl10 = (GL10) ((EGL10) EGLContext.getEGL()).eglGetCurrentContext().getGL();
            // The buffer wraps the pixels array, so this fills that array directly. GL rows start
            // at the bottom-left, and the consumer flips them.
            gl10.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
            PixelBuffer wrapped = new PixelBuffer(pixels, width, height);

            // The time covers only the read and the wrapping, not the listener call.
            long millis = System.currentTimeMillis() - then;

            listener.onViewsCaptured(wrapped, millis);

            // This is reached only after the listener returns. If anything above throws, the task
            // never reports done and no later capture starts.
            pending = false;
        }
    }
}
