/*
 * Captures views containing WebViews while covering page elements that match the given CSS
 * selectors with black rectangles, in stages chained through pendingCount: each script or visual
 * state request adds one, each answer takes one off, and the answer that reaches zero starts the
 * next stage. getBitmap resets the per-capture state and installs a DOM mutation counter in each
 * WebView; once all have answered, VisualStateRunner waits for every WebView's visual state, and
 * then the renderer draws through the overlay, which runs one selector script per WebView and
 * selector. The last answer hands a painter of all matches to the mutation checker, which paints
 * them onto a fresh canvas from frameSink and, after DELAY_MS, delivers with begin only if no
 * mutation was counted and no snapshot changed; otherwise finish drops the frame.
 */
package com.lanviza.capture;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lanviza.LogTags;
import com.lanviza.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

public class WebViewScreenshotter {

    /**
     * Implemented by VisualStateRunner; called when the answer to the last observer script brings
     * pendingCount to zero.
     */
    interface SettleCallback {
        void onSettled();
    }

    /**
     * Delay in milliseconds before the WebViews are checked again after the overlay was drawn.
     */
    private static final long DELAY_MS = 64;

    private final Random random = new Random();
    private final List<View> views;
    private final ViewMasker renderer;
    /**
     * Receives the outcome of a capture: getCanvas for painting the masks, begin to deliver and
     * finish to drop; VisualStateRunner uses it too.
     */
    final CanvasProvider frameSink;
    /**
     * Counts the requests still waiting for an answer in the current stage; VisualStateRunner and
     * VisualStateListener share it, and getBitmap resets it to 0.
     */
    final AtomicInteger pendingCount = new AtomicInteger(0);
    /**
     * Keyed by WebView, recorded at the first refresh in a capture; later refreshes only compare
     * against that first record. Creating a snapshot switches the WebView to a hardware layer,
     * which restoreLayer in the delayed check sets back.
     */
    private final Map<WebView, WebViewSnapshot> snapshots = new HashMap<>();

    private final CanvasPainter overlay;
    /**
     * The canvas the mask rectangles were last painted on, taken from frameSink by the mutation
     * checker.
     */
    private Canvas canvas = null;
    /**
     * Set once the overlay has started the selector scripts of the current capture. Later paints
     * in the same capture return at once.
     */
    private boolean drawn = false;
    /**
     * Every match that the selector scripts of the current capture returned, in root coordinates.
     */
    private final List<RectF> hiddenRects = new ArrayList<>();

    public WebViewScreenshotter(Set<String> mutationSelectors,
                                List<View> views,
                                ViewMasker renderer,
                                CanvasProvider frameSink) {
        // The selectors are fixed here for the whole life of the instance.
        this.overlay = createOverlay(mutationSelectors);
        this.renderer = renderer;
        this.frameSink = frameSink;
        this.views = views;
    }

    private CanvasPainter createOverlay(Set<String> selectors) {
        // One handler serves every selector callback this overlay creates.
        final ResultHandler handler = createMutationChecker(selectors);
        return new CanvasPainter() {

            // Page script that collects [left, top, right, bottom] of every match in CSS pixels.
            // It then reads the counter that installObserver left on the body; the script of a
            // WebView's last selector also removes the counter and observer. It returns
            // [[count], rects].
            private String selectorScript(String selector, boolean last) {
                // Keep the selector inside the single-quoted JavaScript string literal.
                String escaped = selector == null ? null : selector.replace("\\", "\\\\").replace("'", "\\'");
                // With the escaping below, a selector a[title='x'] becomes a[title=\'x\'] inside
                // the literal; a null selector is concatenated as the text null.
                String entry = "(function() {" +
                        "    var elements = document.querySelectorAll('" + escaped + "');" +
                        "    var output = [];" +
                        "    for (var i=0; i<elements.length; i++) {" +
                        "        var box = elements[i].getBoundingClientRect();" +
                        "        var size = [box.left, box.top, box.right, box.bottom];" +
                        "        output.push(size);" +
                        "    }";

                // The scripts before the last one leave the observer in place for the next.
                String suffix = "    const body = document.getElementsByTagName('body')[0];" +
                        "    const count = body._lanviza_mutation_counter;" +
                        (last ? "    const observer = body._lanviza_mutation_observer;" +
                        "    observer.disconnect();" +
                        "    delete body._lanviza_mutation_observer;" +
                        "    delete body._lanviza_mutation_counter;" : "") +
                        "    return [[count], output];" +
                        "})();";

                // evaluateJavascript hands back the returned value as JSON, such as
                // [[0],[[10,20,110,60]]] for one match and no mutation.
                return entry + suffix;
            }

            // base is painted again before every script starts, so with two WebViews and three
            // selectors it is painted six times onto acceptor.
            @Override
            public void paint(final Canvas acceptor, final CanvasPainter base) {
                // Only the first non-null canvas of a capture starts the scripts. Later calls return
                // at once.
                if (drawn) {
                    return;
                }
                if (acceptor == null) {
                    // A null canvas drops the frame and leaves drawn false.
                    frameSink.finish();
                } else {
                    // Set before any script starts, so later paint calls in this capture return at
                    // once.
                    drawn = true;
                    List<Runnable> actions = new ArrayList<>();
                    int instances = 0;
                    for (final View root : views) {
                        for (final WebView view : ViewUtils.findAllByClass(root, WebView.class)) {
                            // The first refresh in a capture records the WebView; later ones
                            // invalidate its snapshot if anything compared by the snapshot
                            // differs.
                            refreshSnapshot(view);
                            instances++;
                            if (selectors.size() > 0) {
                                int remaining = selectors.size();
                                for (String selector : selectors) {
                                    // remaining counts down, so with three selectors the flags
                                    // come out false, false, true, and the script for whichever
                                    // selector the set yields last removes the observer.
                                    String script = selectorScript(selector, --remaining == 0);
                                    // pauseTimers() applies to every WebView in the process.
                                    // Timers are resumed when a result string arrives.
                                    view.pauseTimers();
                                    ValueCallback<String> callback = new ValueCallback<String>() {
                                        private RectF scaledRect(double left, double top, double right, double bottom) {
                                            return new RectF(toPixels(left), toPixels(top),
                                                    toPixels(right), toPixels(bottom));
                                        }

                                        // (densityDpi / 160) / density is 1 when density equals
                                        // densityDpi / 160, leaving the WebView scale: with
                                        // densityDpi 480, density 3 and scale 3, a value of 100
                                        // becomes 300.
                                        private float toPixels(double raw) {
                                            DisplayMetrics dm = root.getContext().getResources().getDisplayMetrics();
                                            return (float) raw * ((float) dm.densityDpi / DisplayMetrics.DENSITY_DEFAULT) * view.getScale() / dm.density;
                                        }

                                        // Shifts a rectangle by the WebView's screen position
                                        // relative to the root's, minus its scroll, plus any part
                                        // of the display height the root view does not measure,
                                        // then pads each side by ceil(densityDpi / 160) pixels.
                                        // Example: WebView at y 200, root at y 0, scrollY 50 and
                                        // no height gap give yOff 150, and at 480 dpi the pad is
                                        // 3.
                                        private RectF offsetRect(RectF rect, View card, View window) {
                                            int[] xy = new int[2];
                                            int[] xyWindow = new int[2];
                                            card.getLocationOnScreen(xy);
                                            window.getLocationOnScreen(xyWindow);
                                            DisplayMetrics dm = root.getContext().getResources().getDisplayMetrics();
                                            int height = Math.max(0, dm.heightPixels - root.getRootView().getMeasuredHeight());
                                            int dx = view.getScrollX();
                                            int dy = view.getScrollY();
                                            int xOff = xy[0] - xyWindow[0] - dx;
                                            int yOff = xy[1] - xyWindow[1] - dy + height;
                                            int pad = (int) Math.ceil((float) dm.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
                                            return new RectF(rect.left + xOff - pad, rect.top + yOff - pad,
                                                    rect.right + xOff + pad, rect.bottom + yOff + pad);
                                        }

                                        // Intersects the rectangle with the WebView's on-screen
                                        // bounds; a rectangle entirely outside them comes out with
                                        // left greater than right or top greater than bottom.
                                        private RectF clipToView(RectF r, View view) {
                                            int[] topLeft = new int[2];
                                            view.getLocationOnScreen(topLeft);
                                            RectF bounds = new RectF(
                                                    topLeft[0], topLeft[1],
                                                    topLeft[0] + view.getWidth(),
                                                    topLeft[1] + view.getHeight());
                                            return new RectF(
                                                    Math.max(r.left, bounds.left),
                                                    Math.max(r.top, bounds.top),
                                                    Math.min(r.right, bounds.right),
                                                    Math.min(r.bottom, bounds.bottom)
                                            );
                                        }

                                        @Override
                                        public void onReceiveValue(String value) {
                                            // evaluateScript answers null below API 19, and this
                                            // path drops the frame.
                                            if (value == null) {
                                                android.util.Log.w(LogTags.TAG, "Skipping WebView screenshot due to api level incompatibility");
                                                frameSink.finish();
                                            } else {
                                                // This refresh compares only scale and scroll, so a
                                                // viewport move while the script ran invalidates the
                                                // snapshot.
                                                refreshSnapshotIfChanged(view, true);
                                                CanvasPainter painter = null;
                                                try {
                                                    final JSONArray array = new JSONArray(value);
                                                    // Every match is added to hiddenRects, and the
                                                    // painter covers all of them, from every result.
                                                    if (array.length() == 2) {
                                                        JSONArray coordsArray = array.getJSONArray(1);
                                                        for (int i = 0; i < coordsArray.length(); i++) {
                                                            JSONArray coords = coordsArray.getJSONArray(i);
                                                            hiddenRects.add(clipToView(offsetRect(scaledRect(
                                                                    coords.getDouble(0),
                                                                    coords.getDouble(1),
                                                                    coords.getDouble(2),
                                                                    coords.getDouble(3)), view, root), view));
                                                        }
                                                    }
                                                    if (!hiddenRects.isEmpty()) {
                                                        // The painter reads hiddenRects only when it paints,
                                                        // so rectangles added by answers that arrive later
                                                        // are covered as well.
                                                        painter = new CanvasPainter() {

                                                            @Override
                                                            public void paint(Canvas canvas, CanvasPainter next) {
                                                                Paint paint = new Paint();
                                                                paint.setColor(Color.BLACK);
                                                                for (RectF rect : hiddenRects) {
                                                                    canvas.drawRect(rect, paint);
                                                                }
                                                            }
                                                        };
                                                    }
                                                    // A mutation counted in any result drops the frame,
                                                    // not only one in the last result.
                                                    if (array.optJSONArray(0) == null || !array.optJSONArray(0).toString().equals("[0]")) {
                                                        frameSink.finish();
                                                    }

                                                    // Only the result that brings pendingCount to zero
                                                    // reaches the handler, together with the painter of
                                                    // all matches.
                                                    if (pendingCount.decrementAndGet() == 0) {
                                                        handler.onResult(painter, array);
                                                    }
                                                    // Timers are resumed once per answer, matching the
                                                    // one pause per selector.
                                                    view.resumeTimers();
                                                } catch (JSONException e) {
                                                    android.util.Log.e(LogTags.TAG, "Error during receiving selector rect: ", e);
                                                    // No result, such as when the page script threw:
                                                    // the frame is dropped and timers run again.
                                                    view.resumeTimers();
                                                    frameSink.finish();
                                                }
                                            }
                                        }
                                    };
                                    // Scripts start only after every WebView and selector has been
                                    // walked; each run repaints base on acceptor and then adds one
                                    // to pendingCount inside evaluateScript.
                                    actions.add(new Runnable() {
                                        @Override
                                        public void run() {
                                            base.paint(acceptor, null);
                                            evaluateScript(view, script, callback);
                                        }
                                    });
                                }
                            } else {
                                // With no selectors, each WebView found drops the frame.
                                frameSink.finish();
                            }
                        }
                    }
                    // If no WebView is found under the roots at paint time, the views are drawn
                    // without an overlay and delivered.
                    if (instances == 0) {
                        android.util.Log.d("WebViewCapture", "Took a screenshot with 0 WebViews");
                        renderer.drawInto(null);
                        frameSink.begin();
                    }
                    for (Runnable action : actions) {
                        action.run();
                    }
                }
            }
        };
    }

    /**
     * Must start every capture: it clears the state left by the last one, because with drawn still
     * true the overlay would return without running any scripts.
     */
    public void getBitmap() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            android.util.Log.v(LogTags.TAG, "Installing WebView mutation observers...");
            snapshots.clear();
            pendingCount.set(0);
            drawn = false;
            hiddenRects.clear();
            int instances = 0;
            for (final View root : views) {
                for (final WebView view : ViewUtils.findAllByClass(root, WebView.class)) {
                    instances++;
                    // Each WebView adds one to pendingCount, and the answer that brings it back to
                    // zero calls onSettled.
                    installObserver(view, renderer);
                }
            }
            if (instances == 0) {
                renderer.drawInto(null);
                android.util.Log.v(LogTags.TAG, "Took a screenshot with 0 WebViews");
                frameSink.begin();
            }
        } else {
            // Below API 23 there is no visual state callback, so any WebView drops the frame and
            // only captures without WebViews are delivered.
            int instances = 0;
            for (final View root : views) {
                for (final WebView view : ViewUtils.findAllByClass(root, WebView.class)) {
                    instances++;
                }
            }
            if (instances > 0) {
                frameSink.finish();
            } else {
                renderer.drawInto(null);
                android.util.Log.v(LogTags.TAG, "Took a screenshot with 0 WebViews");
                frameSink.begin();
            }
        }
    }

    /**
     * The count is raised before the script is sent, so the answer's decrement balances it; below
     * API 19 the callback is answered at once with null.
     */
    private void evaluateScript(WebView view, String script, ValueCallback<String> callback) {
        pendingCount.incrementAndGet();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript(script, callback);
        } else {
            callback.onReceiveValue(null);
        }
    }

    /**
     * The script sets the counter to 0 and adds one each time the observer callback runs; one run
     * may carry many mutations, so three attribute changes delivered together add only 1.
     */
    private void installObserver(WebView view, ViewMasker renderer) {
        // Each WebView gets its own VisualStateRunner, but only the one whose answer brings
        // pendingCount to zero runs, and all of them share the same views and renderer.
        final SettleCallback settle = createSettleCallback(views, renderer);
        String script = "(function() {" +
                "    const body = document.getElementsByTagName('body')[0];" +
                "    const config = { attributes: true, childList: true, subtree: true };" +
                "    const callback = function(mutations) {" +
                "        body._lanviza_mutation_counter++;" +
                "    };" +
                "    const observer = new MutationObserver(callback);" +
                "    observer.observe(body, config);" +
                "    body._lanviza_mutation_counter = 0;" +
                "    body._lanviza_mutation_observer = observer;" +
                "})();";
        evaluateScript(view, script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (pendingCount.decrementAndGet() == 0) {
                    settle.onSettled();
                }
            }
        });
    }

    /**
     * Uses the full comparison: scroll, scale, drawable state, drawing cache, drawing time,
     * drawing id and content height.
     */
    void refreshSnapshot(WebView view) {
        refreshSnapshotIfChanged(view, false);
    }

    /**
     * The first snapshot is kept and the new one is thrown away, so each check compares against
     * the state recorded at the start of the capture, and an invalidated snapshot stays invalid
     * for the rest of that capture.
     */
    private void refreshSnapshotIfChanged(WebView view, boolean layoutOnly) {
        if (!snapshots.containsKey(view)) {
            snapshots.put(view, new WebViewSnapshot(view));
        } else {
            WebViewSnapshot prevSnapshot = snapshots.get(view);
            WebViewSnapshot newSnapshot = new WebViewSnapshot(view);
            if (!layoutOnly) {
                if (!prevSnapshot.equals(newSnapshot)) {
                    prevSnapshot.invalidate();
                }
            } else if (!prevSnapshot.sameViewport(newSnapshot)) {
                prevSnapshot.invalidate();
            }
        }
    }

    private ResultHandler createMutationChecker(final Set<String> selectors) {
        return new ResultHandler() {
            public void onResult(final CanvasPainter painter, final JSONArray result) {
                if (selectors.size() > 0) {
                    // seen keeps a WebView found under more than one root from being handled
                    // twice; the checks below settle the frame on the first WebView once
                    // pendingCount is 0.
                    Set<WebView> seen = new HashSet<>();
                    for (final View root : views) {
                        for (final WebView view : ViewUtils.findAllByClass(root, WebView.class)) {
                            if (!seen.contains(view)) {
                                seen.add(view);
                                refreshSnapshotIfChanged(view, true);
                                if (result == null) {
                                    android.util.Log.w(LogTags.TAG, "Skipping WebView screenshot due to api level incompatibility");
                                    frameSink.finish();
                                    return;
                                }
                                // The same check as in the selector callback, applied to the
                                // result of the last answer.
                                if (result.optJSONArray(0) == null || !result.optJSONArray(0).toString().equals("[0]")) {
                                    android.util.Log.v("WebViewCapture", "Mutation observed during screenshots of WebView, skipping sending screenshots! " + result.optJSONArray(0));
                                    frameSink.finish();
                                    return;
                                }
                                if (pendingCount.get() == 0) {
                                    boolean valid = true;
                                    // Every snapshot gets a viewport check, and one invalid
                                    // snapshot drops the frame.
                                    for (WebView webView : snapshots.keySet()) {
                                        refreshSnapshotIfChanged(webView, true);
                                        valid = valid && snapshots.get(webView).isValid();
                                    }
                                    // A null painter means no selector matched in any WebView, and
                                    // that frame is dropped as well.
                                    if (painter == null || !valid) {
                                        android.util.Log.v("WebViewCapture", "Mutation detected during screenshots of WebView due to user gesture or DOM animations, skipping sending screenshots!");
                                        frameSink.finish();
                                    } else {
                                        // getCanvas swaps in a copy of the drawn views, so the
                                        // black rectangles land on top of them in the bitmap that
                                        // begin will deliver.
                                        canvas = frameSink.getCanvas();
                                        painter.paint(canvas, null);
                                        // The second check after DELAY_MS catches scrolls or zooms
                                        // that begin only after the rectangles are painted.
                                        root.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                boolean valid = true;
                                                for (WebView webView : snapshots.keySet()) {
                                                    refreshSnapshotIfChanged(webView, true);
                                                    valid = valid && snapshots.get(webView).isValid();
                                                    // Sets each WebView back to the layer type recorded
                                                    // when its snapshot was made.
                                                    snapshots.get(webView).restoreLayer();
                                                }
                                                if (!valid) {
                                                    android.util.Log.v("WebViewCapture", "Mutation detected during screenshots of WebView after threshold delay!");
                                                    frameSink.finish();
                                                } else {
                                                    android.util.Log.v("WebViewCapture", "Took a screenshot with " + selectors.size() + " hidden web elements");
                                                    frameSink.begin();
                                                }
                                            }
                                        }, DELAY_MS);
                                    }
                                    // The frame is settled once, for all WebViews.
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        };
    }

    private SettleCallback createSettleCallback(List<View> roots, ViewMasker renderer) {
        return new VisualStateRunner(this, roots, renderer);
    }

    /**
     * VisualStateListener passes this overlay to the renderer once every WebView has drawn its
     * visual state.
     */
    final CanvasPainter getOverlay() {
        return overlay;
    }

    /**
     * Handlers for processing the result of a JavaScript task.
     */
    private interface ResultHandler {
        /**
         * Called with a painter that covers every element matching a selector with a black
         * rectangle, or null if no element matched, and the JSON result of the last selector script.
         */
        void onResult(CanvasPainter painter, JSONArray result);
    }
}
