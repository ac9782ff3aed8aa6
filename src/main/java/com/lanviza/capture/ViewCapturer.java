/*
 * Takes one screenshot each time a set of root views is handed over: it keeps the shown views
 * ordered by z, allocates a bitmap as wide as the widest and as tall as the tallest, and has a
 * ViewMasker draw them into it. When the hider lists strings to hide inside web pages, drawing and
 * delivery go through WebViewScreenshotter; otherwise the views are drawn and delivered at once.
 * Results reach the ScreenshotCallbacks through a CanvasProvider built for each capture, and early
 * exits and caught failures report an all-null result instead. The setters change the options that
 * later captures use.
 */
package com.lanviza.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.lanviza.LogTags;
import com.lanviza.utils.Constants;
import com.lanviza.utils.ViewNode;
import com.lanviza.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ViewCapturer implements ViewsListener {

    /**
     * One options object serves every capture, and the setters change it in place; the mask
     * options are read when a capture builds its ViewMasker, and the tree and text flags are read
     * only when the frame is delivered.
     */
    private CaptureOptions settings = new CaptureOptions();

    private final ViewHider viewHider;
    private final ScreenshotCallbacks callback;

    public ViewCapturer(ViewHider viewHider, ScreenshotCallbacks callback) {
        this.viewHider = viewHider;
        this.callback = callback;
    }

    public void setInvalidateBackgrounds(boolean enabled) {
        this.settings.invalidateBackgrounds = enabled;
    }

    public void setInvalidateNativeScriptViews(boolean enabled) {
        this.settings.invalidateNativeScriptViews = enabled;
    }

    public void setRefreshAppBarLayers(boolean enabled) {
        this.settings.refreshAppBarLayers = enabled;
    }

    public void setMaskAllEditTexts(boolean enabled) {
        this.settings.maskAllEditTexts = enabled;
    }

    public void setIncludeTextOnScreen(boolean enabled) {
        this.settings.includeTextOnScreen = enabled;
    }

    public void setIncludeViewTree(boolean enabled) {
        this.settings.includeViewTree = enabled;
    }

    private static int maxWidth(List<View> views) {
        int width = 0;
        for (View view : views) {
            if (width < view.getWidth()) {
                width = view.getWidth();
            }
        }
        return width;
    }

    /**
     * Each call runs one complete capture, and the result reaches the callback either now or later
     * from WebView callbacks.
     */
    @Override
    public void onViewsReady(View[] viewArray) {
        List<View> views = visibleSortedViews(viewArray);
        // Width and height may come from different views: views of 100x50 and 80x200 give a
        // 100x200 bitmap, and an empty list gives 0x0, which captureBitmap rejects.
        int height = maxHeight(views);
        captureBitmap(maxWidth(views), height, viewHider, views, callback);
    }

    private static int maxHeight(List<View> views) {
        int height = 0;
        for (View view : views) {
            if (height < view.getHeight()) {
                height = view.getHeight();
            }
        }
        return height;
    }

    /**
     * Copies the given views, sorts them by their z-value on API 21 and above and keeps only the
     * shown ones.
     *
     * @param views the views to sort, may be null
     * @return a sorted list of the shown views
     */
    private static List<View> visibleSortedViews(View[] views) {
        // A null array gives an empty list, which captureBitmap answers with an all-null result.
        if (views == null) {
            return new ArrayList<>();
        }

        // Sorting a copy leaves the caller's array in its own order.
        View[] sortedViews = Arrays.copyOf(views, views.length);

        // View.getZ exists only from API 21, so older devices keep the given order; Arrays.sort on
        // objects is stable, so views with equal z also keep their given order, and the list ends
        // up in ascending z.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Arrays.sort(sortedViews, new Comparator<View>() {
                @Override
                public int compare(View o1, View o2) {
                    return Float.compare(o1.getZ(), o2.getZ());
                }
            });
        }

        List<View> visibleViews = new ArrayList<>();
        for (View view : sortedViews) {
            // isShown is false if this view or any of its ancestors is not visible, so views in
            // hidden parents are dropped as well.
            if (view.isShown()) {
                visibleViews.add(view);
            }
        }

        return visibleViews;
    }

    private void captureBitmap(final int finalScreenWidth,
                               final int finalScreenHeight,
                               final ViewHider viewHider,
                               final List<View> views,
                               final ScreenshotCallbacks callback) {
        try {
            if (views.size() < 1) {
                callback.onScreenshotReady(null, null, null, null);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && !viewHider.hasNoHiddenIds()) {
                Log.v(LogTags.TAG, "API<11 and secure-view-id is set, won't be able to protected views. Disabling screenshots");
                callback.onScreenshotReady(null, null, null, null);
            } else if (finalScreenWidth > 0 && finalScreenHeight > 0) {
                Bitmap tmp = null;
                try {
                    // ARGB_8888 takes four bytes per pixel, so 1080x1920 needs about 8.3 MB;
                    // running out of memory is logged and answered with null instead of being
                    // thrown.
                    tmp = Bitmap.createBitmap(finalScreenWidth, finalScreenHeight, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e1) {
                    android.util.Log.e(LogTags.TAG, Constants.OUT_OF_MEMORY_MESSAGE);
                    callback.onScreenshotReady(null, null, null, null);
                    return;
                }
                final Bitmap target = tmp;

                // A non-empty set sends the capture down the WebView path, where its strings are
                // used as CSS selectors.
                Set<String> hidden = viewHider.getEscapedStrings();

                // Filled by the masker with the regions it finds while drawing.
                List<ElementInfo> regions = new ArrayList<>();

                // The first call to begin or finish sets finished, and later calls do nothing, so
                // at most one of them reaches the callback; synchronized keeps the check and the
                // set of the flag together.
                final CanvasProvider sink = new CanvasProvider() {

                    private boolean finished = false;

                    private Bitmap current = target;

                    @Override
                    public synchronized Canvas getCanvas() {
                        // The mutable copy keeps what has already been drawn into the bitmap, so
                        // the returned canvas paints on top of the views. The previous bitmap is
                        // recycled, so canvases returned earlier, including the first one on the
                        // target, must not be drawn on afterwards.
                        Bitmap copy = current.copy(target.getConfig(), true);
                        current.recycle();
                        current = copy;
                        return new Canvas(copy);
                    }

                    @Override
                    public synchronized void begin() {
                        // The view tree and the text set are built only at delivery, so they
                        // describe the views at that moment, not at the start of the capture.
                        if (!finished) {
                            finished = true;
                            final Set<String> knownTexts = new HashSet<>();
                            final ViewNode hierarchy = ViewUtils.buildTree(views,
                                    viewHider,
                                    finalScreenWidth,
                                    finalScreenHeight,
                                    knownTexts);
                            // The tree and the text set are always built; the options only decide
                            // whether they are passed or replaced by null. regions is passed as
                            // the same list the masker filled.
                            callback.onScreenshotReady(current,
                                    (settings.includeViewTree) ? hierarchy : null,
                                    (settings.includeTextOnScreen) ? knownTexts : null,
                                    regions);
                        }
                    }

                    @Override
                    public synchronized void finish() {
                        if (!finished) {
                            // Reports an all-null result, which means the frame was dropped.
                            finished = true;
                            callback.onScreenshotReady(null, null, null, null);
                        }
                    }

                };

                final Canvas canvas = new Canvas(target);
                // The masker draws into the original target bitmap through this canvas, and the
                // sink reads that bitmap later.
                final ViewMasker renderer = new ViewMasker(canvas, views, regions, viewHider, settings.maskOptions());

                if (hidden.size() > 0) {
                    WebViewScreenshotter screenshotter = new WebViewScreenshotter(hidden, views, renderer, sink);
                    // Returns after starting the page scripts; the outcome arrives later through
                    // sink.begin or sink.finish.
                    screenshotter.getBitmap();
                } else {
                    // No hidden web elements: draw the views directly.
                    renderer.drawInto(null);
                    Log.v(LogTags.TAG, "Took a screenshot with " + hidden.size() + " hidden web elements");
                    // Here delivery is synchronous, right after drawing without an overlay.
                    sink.begin();
                }
            } else {
                callback.onScreenshotReady(null, null, null, null);
            }
        } catch (Throwable t) {
            // Any Throwable raised while this capture is set up or drawn is logged and answered
            // with an all-null result.
            Log.e(LogTags.TAG, Constants.CAPTURE_ERROR_MESSAGE, t);
            callback.onScreenshotReady(null, null, null, null);
        }
    }

}
