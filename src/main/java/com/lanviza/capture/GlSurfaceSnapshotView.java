/*
 * Copies the current frame of another GLSurfaceView into this view's drawing. onDraw queues a
 * pixel read on the source view's GL thread, then blocks the drawing thread until that read
 * reports a bitmap or an error. The bitmap is drawn onto the canvas from the GL thread while the
 * drawing thread waits. The shared lock and a one-element flag hand completion back. The source
 * view must be set, through the two-argument constructor or setGlSurface, before the first draw.
 */
package com.lanviza.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.utils.BitmapUtils;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the pixels of another GLSurfaceView onto its own canvas.
 */
public class GlSurfaceSnapshotView extends GLSurfaceView {

    /**
     * Monitor shared by onDraw's wait and the notify in both callbacks; there is one per view.
     */
    private final Object lock = new Object();
    /**
     * Read in onDraw without a null check, so it has to be set before drawing.
     */
    private GLSurfaceView glSurface;

    public GlSurfaceSnapshotView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // A source with zero width or height is skipped, leaving only what super.onDraw drew.
        if (glSurface.getWidth() > 0 && glSurface.getHeight() > 0) {
            // The pixel readback runs on the GL thread. This thread waits on lock until one of the
            // callbacks has set done, which may happen before the wait starts or on this thread.
            final boolean[] done = {false};
            drawGlSurfaceOnCanvas(glSurface, new CaptureCallback() {
                @Override
                public void onBitmap(Bitmap bitmap) {
                    canvas.drawBitmap(bitmap, new Matrix(), new Paint());

                    synchronized (lock) {
                        done[0] = true;
                        lock.notify();
                    }
                }

                @Override
                public void onError(String message) {
                    Log.d(LogTags.TAG, message);

                    synchronized (lock) {
                        done[0] = true;
                        lock.notify();
                    }
                }
            });

            synchronized (lock) {
                try {
                    // The loop rechecks done, so a notify sent before the wait began, or a
                    // spurious wakeup, still ends correctly.
                    while (!done[0]) {
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                /* Ignore */
                }
            }
        }
    }

    public void setGlSurface(GLSurfaceView glSurface) {
        this.glSurface = glSurface;
    }

    public GlSurfaceSnapshotView(Context context, GLSurfaceView glSurface) {
        super(context);

        this.glSurface = glSurface;
    }

    public interface CaptureCallback {
        void onBitmap(Bitmap bitmap);
        void onError(String error);
    }

    /**
     * A failure to queue is reported on the calling thread, before onDraw starts waiting; the done
     * flag already set lets the wait return at once.
     */
    private void drawGlSurfaceOnCanvas(final GLSurfaceView glSurface, final CaptureCallback callback) {
        try {
            glSurface.queueEvent(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap;
                    try {
                        EGL10 egl = (EGL10) EGLContext.getEGL();
                        // Takes the GL interface from the context current on the GL thread, which
                        // is why this code runs inside queueEvent.
                        GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();

                        // Reads the whole surface from origin (0, 0) at the width and height it
                        // has when the event runs.
                        bitmap = BitmapUtils.readBitmapFromGl(0, 0, glSurface.getWidth(), glSurface.getHeight(), gl);
                    } catch (RuntimeException e) {
                        // The waiting thread is released here too.
                        callback.onError("createBitmapFromGLSurface Exception, " + e.getMessage());
                        return;
                    }

                    if (bitmap == null) {
                        callback.onError("createBitmapFromGLSurface returned null");
                        return;
                    }

                    callback.onBitmap(bitmap);
                }
            });
        } catch (Exception e) {
            callback.onError("drawGLSurfaceViewOnTheCanvas Exception, " + e.getMessage());
        } catch (OutOfMemoryError e) {
            callback.onError("drawGLSurfaceViewOnTheCanvas OutOfMemoryError, " + e.getMessage());
        }
    }
}
