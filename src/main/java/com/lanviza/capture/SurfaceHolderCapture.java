/*
 * Wraps a SurfaceHolder so that frames drawn between lockCanvas and unlockCanvasAndPost also land
 * in an offscreen bitmap. lockCanvas hands out a canvas over a fresh bitmap, and
 * unlockCanvasAndPost copies that bitmap onto the real locked canvas before posting. The last
 * bitmap stays available to drawBitmapOnto. Locks and unlocks must alternate, because one field
 * holds the locked canvas between them.
 */
package com.lanviza.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

public class SurfaceHolderCapture implements SurfaceHolder {

    private SurfaceHolder delegate;
    /**
     * Latest offscreen frame, replaced at each successful lock and kept after unlock.
     */
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    /**
     * The real canvas from the last lock, needed at unlock to receive the copy and be posted.
     */
    private Canvas lockedCanvas;
    private static int counter = 0;

    public SurfaceHolderCapture(SurfaceHolder holder) {
        lockedCanvas = null;
        bitmapCanvas = null;
        bitmap = null;
        delegate = holder;
    }

    /**
     * Draws nothing until a lock has allocated a bitmap.
     */
    public void drawBitmapOnto(final Canvas c) {
        if (bitmap != null) {
            c.drawBitmap(bitmap, new Matrix(), new Paint());
        }
    }

    @Override
    public void addCallback(Callback callback) {
        delegate.addCallback(callback);
    }

    @Override
    public Surface getSurface() {
        return delegate.getSurface();
    }

    @Override
    public Rect getSurfaceFrame() {
        return delegate.getSurfaceFrame();
    }

    @Override
    public boolean isCreating() {
        return delegate.isCreating();
    }

    @Override
    public Canvas lockCanvas() {
        lockedCanvas = delegate.lockCanvas();

        if (lockedCanvas == null) {
            return null;
        }

        try {
            // One full-size ARGB_8888 bitmap per lock: a 1080 by 1920 canvas costs 1080 × 1920 × 4
            // = 8,294,400 bytes each frame.
            bitmap = Bitmap.createBitmap(lockedCanvas.getWidth(),
                    lockedCanvas.getHeight(),
                    Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
        } catch (Exception | OutOfMemoryError e) {
            return lockedCanvas;
        }

        return bitmapCanvas;
    }

    @Override
    public void removeCallback(Callback callback) {
        delegate.removeCallback(callback);
    }

    @Override
    public void setFixedSize(int width, int height) {
        delegate.setFixedSize(width, height);
    }

    @Override
    public void setFormat(int format) {
        delegate.setFormat(format);
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
        delegate.setKeepScreenOn(screenOn);
    }

    @Override
    public void setSizeFromLayout() {
        delegate.setSizeFromLayout();
    }

    @Override
    @Deprecated
    public void setType(int type) {
        delegate.setType(type);
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        // Identity check: only the canvas handed out by the latest lock is copied back. A real
        // canvas returned after a failed allocation is posted directly.
        if (canvas == this.bitmapCanvas) {
            // The copy must come before posting, since the locked canvas cannot be drawn on after
            // it is posted.
            this.lockedCanvas.drawBitmap(this.bitmap, new Matrix(), new Paint());
            delegate.unlockCanvasAndPost(lockedCanvas);
        } else {
            delegate.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        lockedCanvas = delegate.lockCanvas(dirty);

        try {
            // The bitmap spans the full canvas, not only the dirty rectangle, and starts
            // transparent. With the default paint, transparent areas leave the locked canvas's
            // pixels as they were.
            bitmap = Bitmap.createBitmap(lockedCanvas.getWidth(),
                    lockedCanvas.getHeight(),
                    Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
        } catch (Exception | OutOfMemoryError e) {
            return lockedCanvas;
        }

        return bitmapCanvas;
    }
}
