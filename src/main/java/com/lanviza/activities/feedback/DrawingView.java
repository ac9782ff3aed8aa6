/*
 * Lets the user draw finger strokes into an offscreen bitmap that lies over a screenshot. Touches
 * are ignored until initBitmap supplies a size. Each gesture builds a Path that is painted into
 * the bitmap's canvas on every move and on release. onDraw shows the bitmap plus the current path.
 * clear wipes the bitmap to transparent, and setColor changes the paint used for drawing from then
 * on.
 */
package com.lanviza.activities.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DrawingView extends View implements View.OnTouchListener {
    private Bitmap bitmap;
    private Canvas canvas;
    private Path path;
    private Paint bitmapPaint;
    private Paint paint;
    /**
     * Stroke widths in pixels; only the middle one, 15, is applied.
     */
    private int strokeWidths[] = {
            10,
            15,
            40
    };

    public DrawingView(Context context) {
        this(context, null, 0);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        path = new Path();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidths[1]);
        // Setup drawing board
        this.bitmapPaint = new Paint(Paint.DITHER_FLAG);
        setFocusable(true);
        setFocusableInTouchMode(true);

        setOnTouchListener(this);
    }

    /**
     * This must run before any touch is handled, since onTouch and clear return early while canvas
     * is null. ARGB_8888 keeps an alpha channel, so undrawn pixels stay transparent over the image
     * below.
     */
    void initBitmap(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null)
            return;
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        canvas.drawPath(path, paint);
    }

    private void touch_start(float x, float y) {
        path.moveTo(x, y);
    }

    /**
     * Commits the path drawn so far into the bitmap at every move, not only on release.
     */
    private void touch_move(float x, float y) {
        path.lineTo(x, y);
        canvas.drawPath(path, paint);
    }

    private void touch_up() {
        canvas.drawPath(path, paint);
        // Resetting the path ends the stroke, so the next ACTION_DOWN starts a fresh one instead
        // of joining the last.
        path.reset();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (canvas == null)
            return false;
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                break;
            case MotionEvent.ACTION_UP:
                touch_up();
                break;
            default:
                // Other actions, such as cancel, are not consumed and trigger no redraw.
                return false;
        }
        invalidate();
        return true;
    }

    public void clear() {
        if (canvas == null) return;
        // CLEAR mode sets every pixel fully transparent, so the image underneath shows again; the
        // current path itself is not reset.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        invalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
    }
}
