/*
 * Lets the user mark up a screenshot: a toolbar sits above a frame in which a transparent
 * DrawingView lies over an ImageView of the image. Toolbar callbacks are routed to the
 * FeedbackActionListener or to the drawing view's colour. When the image first gets a size, the
 * drawing bitmap is created at that size and the drawing view is resized to match, so strokes line
 * up with the picture. getScreenshot renders the whole frame, image plus strokes, into a bitmap.
 */
package com.lanviza.activities.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanviza.LogTags;

public class ScreenshotEditor extends LinearLayout {
    public static final String CONTENT_DESCRIPTION = "drawing_board";
    private final FrameLayout canvasContainer;
    private final ImageView imageView;
    private final DrawingToolbar toolbar;
    private DrawingView drawingView;

    public ScreenshotEditor(final Context context, Bitmap bitmap, final FeedbackActionListener listener) {
        super(context);

        this.setOrientation(LinearLayout.VERTICAL);

        // drawingView is assigned further down, but these callbacks read the field only when the
        // toolbar fires, which is after construction.
        toolbar = new DrawingToolbar(context, new DrawingToolListener() {
            @Override
            public void onDone() {
                // Done goes straight to the listener's submit.
                listener.onSubmit();
            }

            @Override
            public void onColorChanged(int color) {
                drawingView.setColor(color);
            }

            @Override
            public void onClearRequested() {
                // A clear request is passed on to the listener as a cancel rather than wiping the
                // drawing here.
                listener.onCancel();
            }

            @Override
            public void onDrawingEnded() {

            }
        });
        addView(toolbar);

        canvasContainer = new FrameLayout(context);
        canvasContainer.setContentDescription(CONTENT_DESCRIPTION);

        imageView = new ImageView(context);
        imageView.setImageBitmap(bitmap);
        imageView.setAdjustViewBounds(false);

        LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageLp.gravity = Gravity.CENTER;

        canvasContainer.addView(imageView, imageLp);
        setBackgroundColor(Color.GRAY);
        // The editor starts hidden; FeedbackScreen shows it through show.
        hide();

        drawingView = new DrawingView(context);
        // Added after the image, so the frame draws it on top and it receives touches first.
        canvasContainer.addView(drawingView);

        imageView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            boolean firstLayout = true;

            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                final int width = view.getWidth();
                final int height = view.getHeight();
                // This runs only once, on the first layout with a nonzero size. Zero-size passes
                // are skipped, and later size changes keep the existing bitmap and its strokes.
                if (!firstLayout || width <= 0 || height <= 0) return;
                firstLayout = false;
                drawingView.initBitmap(width, height);
                // Posting defers the size change until the current layout pass has finished,
                // rather than requesting a new layout from inside a layout callback.
                drawingView.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(LogTags.TAG, "run: set new LayoutParams");
                        drawingView.getLayoutParams().width = width;
                        drawingView.getLayoutParams().height = height;
                        drawingView.requestLayout();
                    }
                });
            }
        });

        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ll.gravity = Gravity.CENTER;
        ll.setMargins(25, 25, 25, 25);
        addView(canvasContainer, ll);
    }

    public Bitmap getScreenshot() {
        // Destroying the cache first forces a fresh capture that includes the latest strokes,
        // instead of reusing a stale cache.
        canvasContainer.destroyDrawingCache();
        canvasContainer.buildDrawingCache();
        return Bitmap.createBitmap(canvasContainer.getDrawingCache());
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void clear() {
        drawingView.clear();
    }

    /**
     * Replaces only the picture; the drawing layer keeps its strokes until clear is called.
     */
    public void setImage(Bitmap screenshot) {
        imageView.setImageBitmap(screenshot);
    }
}
