/*
 * Draws a list of views onto one canvas for a screenshot while temporarily masking sensitive
 * content. For each view the ViewHider does not hide, prepareMasks alters the live hierarchy. It
 * inserts snapshot siblings above surfaces, texture views and web views, makes password text (or
 * all edit-text text) transparent, zeroes the alpha of views with hidden ids, and forces some
 * redraws. The view is then drawn at its screen position, and each recorded Restorable is restored
 * in a finally block. Region views found under every listed view are appended to the shared
 * regions list.
 */
package com.lanviza.capture;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.LogTags;
import com.lanviza.utils.Constants;
import com.lanviza.utils.ViewUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ViewMasker {

	/**
	 * A text view is masked when both bits of either of these are set in its input type: a text
	 * password, or a number password such as a PIN.
	 */
	private static final int PASSWORD_INPUT_TYPE = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
	private static final int NUMBER_PASSWORD_INPUT_TYPE = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;

	private final ViewHider filter;
	/**
	 * Flags that choose which masking and redraw steps prepareMasks applies.
	 */
	private final CaptureOptions options;
	private final List<View> views;
	/**
	 * Canvas that every view is drawn into; drawView replaces its matrix for each view.
	 */
	private final Canvas canvas;
	/**
	 * List owned by the caller that drawInto appends region entries to; it is never cleared here.
	 */
	private final List<ElementInfo> regions;

	public ViewMasker(Canvas canvas, List<View> views, List<ElementInfo> regions, ViewHider filter, CaptureOptions options) {
		this.canvas = canvas;
		this.views = views;
		this.regions = regions;
		this.filter = filter;
		this.options = options;
	}

	/**
	 * Finds descendants whose class name starts with the region prefix and records each one's
	 * on-screen bounds from its measured size, skipping any with zero width or height. Example: a
	 * measured 320x50 view at screen (0, 1200) yields Rect(0, 1200, 320, 1250).
	 */
	private static List<ElementInfo> collectRegions(View view) {
		List<ElementInfo> regions = new ArrayList<ElementInfo>();

		List<View> bannerViews = ViewUtils.findByClassPrefix(view, Constants.REGION_VIEW_CLASS_PREFIX);
		if (bannerViews.size() == 0) {
			return regions;
		}

		for (View bannerView : bannerViews) {
			int width = bannerView.getMeasuredWidth();
			int height = bannerView.getMeasuredHeight();

			if (width > 0 && height > 0) {
				int[] location = new int[2];
				bannerView.getLocationOnScreen(location);
				Rect rect = new Rect(location[0], location[1], width + location[0], height + location[1]);
				regions.add(new ElementInfo(Constants.REGION_VIEW_CLASS_PREFIX, bannerView, rect));
			}
		}

		return regions;
	}

	/**
	 * Given a painter, the canvas is handed to it with an inner painter, and the views are drawn
	 * only when that painter calls the inner one. Without a painter, each view is drawn at once.
	 */
	public void drawInto(CanvasPainter nextPainter) {

		if (nextPainter != null) {
			nextPainter.paint(canvas, new CanvasPainter() {
				@Override
				public void paint(Canvas canvas, CanvasPainter nextPainter) {
					// A painter passed to the inner one runs before the views, so its output lies
					// underneath them.
					if (nextPainter != null) {
						nextPainter.paint(canvas, null);
					}

					for (View view : views) {
						drawView(canvas, filter, view);
						// Regions are collected even for views the filter hides, because drawView
						// just returns for those.
						regions.addAll(collectRegions(view));
					}

				}
			});
		} else {
			for (View view : views) {
				drawView(canvas, filter, view);
				regions.addAll(collectRegions(view));
			}
		}

	}

    /**
     * Draws one view offset by its screen location, so a view at screen (0, 72) lands 72 pixels
     * down and every view shares screen coordinates on the canvas.
     */
    private void drawView(Canvas canvas, ViewHider filter, View view) {
        if (filter.isHidden(view)) {
            return;
        }

        int[] location = new int[2];
        Matrix matrix = new Matrix();
        view.getLocationOnScreen(location);
        matrix.setTranslate(location[0], location[1]);
        // setMatrix replaces rather than concatenates, so the previous view's translation does not
        // build up.
        canvas.setMatrix(matrix);

        // Passes a null callback on to captureSurfaceHolder.
        RestoreList restorers = prepareMasks(view, filter, null);

        // The finally block undoes the masking even if draw throws, returning the live views to
        // their earlier state.
        try {
            view.draw(canvas);
        } finally {
            restoreAll(restorers);
        }
    }

	/**
	 * Holds the changes to undo, in the order prepareMasks made them.
	 */
	private static class RestoreList {
		public List<Restorable> restorers = new ArrayList<Restorable>();
	}

	/**
	 * Restores in insertion order.
	 */
	private void restoreAll(RestoreList all) {
		for (Restorable restorable : all.restorers) {
			restorable.restore();
		}
	}

	/**
	 * Changes the live hierarchy under rootView so view.draw renders surface, texture and web
	 * content and hides sensitive text, recording a Restorable for each change that must be
	 * undone. Filtered-out views are skipped only in the surface, texture and web view passes.
	 */
	private RestoreList prepareMasks(View rootView, ViewHider filter, ScreenshotCallbacks callback) {

		final RestoreList restorers = new RestoreList();

		ArrayList<SurfaceView> surfaceViews = ViewUtils.findAllByClass(rootView, SurfaceView.class);
		for (SurfaceView surface : surfaceViews) {

			if (filter.isHidden(surface)) {
				continue;
			}

			// A surface flagged not to draw would skip onDraw, so the flag is cleared for the
			// capture and recorded for restoring.
			if (surface.willNotDraw()) {
				surface.setWillNotDraw(false);
				DrawDisabler restorable = new DrawDisabler(surface);
				restorers.restorers.add(restorable);
			}

			ViewGroup parent = (ViewGroup) surface.getParent();

			// view.draw does not render a GL surface's pixels, so a snapshot view built from it is
			// inserted as the next sibling, stacked above it with the same bounds.
			if (surface instanceof GLSurfaceView) {
				int pos = ViewUtils.indexInParent(surface);
				GLSurfaceView newView = new GlSurfaceSnapshotView(surface.getContext(), (GLSurfaceView) surface);
				// Bounds are set by hand because the capture draws before any layout pass could
				// run.
				newView.layout(surface.getLeft(), surface.getTop(), surface.getRight(), surface.getBottom());
				newView.invalidate();
				newView.setWillNotDraw(false);
				parent.addView(newView, pos + 1);

				ViewRemover restorable = new ViewRemover(newView);
				restorers.restorers.add(restorable);
			}

			// Surfaces of the configured GL capture class get a snapshot sibling with no GL
			// surface attached.
			if (surface.getClass().getName().equals(Constants.GL_CAPTURE_SURFACE_CLASS)) {
				ViewGroup root = (ViewGroup) surface.getParent();
				int pos = ViewUtils.indexInParent(surface);
				GlSurfaceSnapshotView newView = new GlSurfaceSnapshotView(surface.getContext());
				newView.setGlSurface(null);
				newView.layout(surface.getLeft(), surface.getTop(), surface.getRight(), surface.getBottom());
				root.addView(newView, pos + 1);
				newView.invalidate();
				ViewRemover restorable = new ViewRemover(newView);
				restorers.restorers.add(restorable);
			}

			// For the holder-based surface class, the surface's holder is wrapped so a
			// MaskOverlayView above it can draw the captured content.
			if (surface.getClass().getName().equals(Constants.HOLDER_SURFACE_CLASS)) {
				SurfaceHolderCapture capture = captureSurfaceHolder(surface, callback);
				// If the wrapping fails, no overlay is added and the surface is drawn as it is.
				if (capture != null) {
					ViewGroup root = (ViewGroup) surface.getParent();
					int pos = ViewUtils.indexInParent(surface);
					MaskOverlayView newView = new MaskOverlayView(surface.getContext());
					newView.setOverlay(capture);
					newView.layout(surface.getLeft(), surface.getTop(), surface.getRight(), surface.getBottom());
					root.addView(newView, pos + 1);
					newView.invalidate();
					ViewRemover restorable = new ViewRemover(newView);
					restorers.restorers.add(restorable);
				}
			}
		}

		// TextureView
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// TextureView exists only from API 14, so this pass sits behind the version check.
			ArrayList<TextureView> textureViews = ViewUtils.findAllByClass(rootView, TextureView.class);
			for (TextureView textureView : textureViews) {

				if (filter.isHidden(textureView)) {
					continue;
				}

				// Each visible texture view gets a sibling above it that draws its current frame
				// as a bitmap.
				ViewGroup parent = (ViewGroup) textureView.getParent();
				int pos = ViewUtils.indexInParent(textureView);
				TextureSnapshotView textureSnapshotView = new TextureSnapshotView(textureView.getContext());
				textureSnapshotView.setTexture(textureView);
				textureSnapshotView.layout(textureView.getLeft(), textureView.getTop(), textureView.getRight(),
						textureView.getBottom());
				parent.addView(textureSnapshotView, pos + 1);
				textureSnapshotView.invalidate();
				ViewRemover restorable = new ViewRemover(textureSnapshotView);
				restorers.restorers.add(restorable);
			}
		}

		// Each web view gets a wrapper sibling above it with the same bounds.
		ArrayList<WebView> webViews = ViewUtils.findAllByClass(rootView, WebView.class);
		for (WebView view : webViews) {
			if (filter.isHidden(view)) {
				continue;
			}

			ViewGroup parent = (ViewGroup) view.getParent();
			int pos = ViewUtils.indexInParent(view);
			WebViewWrapper webViewWrapper = new WebViewWrapper(view.getContext());
			webViewWrapper.setWebView(view);
            // setScrollX and setScrollY need API 14, so on older versions the wrapper keeps a zero
            // scroll offset.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                webViewWrapper.setScrollX(view.getScrollX());
                webViewWrapper.setScrollY(view.getScrollY());
            }
            webViewWrapper.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
			parent.addView(webViewWrapper, pos + 1);

			webViewWrapper.invalidate();

			ViewRemover rearrange = new ViewRemover(webViewWrapper);
			restorers.restorers.add(rearrange);
		}

		// rendering issues
		if (options.refreshAppBarLayers) {
			// Switching to a hardware layer and straight back makes app bar layouts rebuild their
			// rendering; the old layer type is set again at once, so nothing is recorded.
			ArrayList<LinearLayout> layouts = ViewUtils.findAllByClass(rootView, LinearLayout.class);
			for (LinearLayout layout : layouts) {
				// Matched by exact class name, so subclasses are not included.
				if (layout.getClass().getName().compareTo("android.support.design.widget.AppBarLayout") == 0) {
					int layerType = layout.getLayerType();
					layout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
					layout.setLayerType(layerType, null);
				}
			}
		}

		// Without mask-all, a text view is blanked only if its input type holds every bit of a
		// password pattern. Example: TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD matches, while
		// plain TYPE_CLASS_TEXT does not.
		if (!options.maskAllEditTexts) {
			ArrayList<TextView> textViews = ViewUtils.findAllByClass(rootView, TextView.class);
			for (TextView textView : textViews) {
				if ((textView.getInputType() & PASSWORD_INPUT_TYPE) == PASSWORD_INPUT_TYPE
						|| (textView.getInputType() & NUMBER_PASSWORD_INPUT_TYPE) == NUMBER_PASSWORD_INPUT_TYPE) {
					// Only visible views are blanked, because invisible or gone views are not
					// drawn anyway.
					if (textView.getVisibility() == View.VISIBLE) {
						TextColorRestore restorable = new TextColorRestore(textView);
						// Transparent text keeps the view's size and background but leaves the
						// glyphs out of the capture.
						textView.setTextColor(Color.TRANSPARENT);
						restorers.restorers.add(restorable);
					}
				}
			}
		}

		// With mask-all, every visible EditText is blanked whatever its input type, and plain
		// TextViews are left alone.
		if (options.maskAllEditTexts) {
			final ArrayList<EditText> editTexts = ViewUtils.findAllByClass(rootView, EditText.class);
			for (EditText editText : editTexts) {
				if (editText.getVisibility() == View.VISIBLE) {
					TextColorRestore restorable = new TextColorRestore(editText);
					editText.setTextColor(Color.TRANSPARENT);
					restorers.restorers.add(restorable);
				}
			}
		}

		// Asks each group's background drawable to redraw; nothing needs undoing.
		if (options.invalidateBackgrounds) {
			final ArrayList<ViewGroup> viewGroups = ViewUtils.findAllByClass(rootView, ViewGroup.class);
			for (ViewGroup viewGroup : viewGroups) {
				Drawable background = viewGroup.getBackground();
				if (background != null) {
					background.invalidateSelf();
				}
			}
		}

		// Invalidates each view whose class is in the NativeScript widgets package so it redraws
		// for the capture.
		if (options.invalidateNativeScriptViews) {
			final ArrayList<View> allViews = ViewUtils.findAllByClass(rootView, View.class);
			for (View layout : allViews) {
				String className = layout.getClass().getName();
				if (className.startsWith("org.nativescript.widgets.")) {
					layout.invalidate();
				}
			}
		}

		// Views with ids that the filter lists are made fully transparent but keep their space in
		// the layout, and their old alpha is saved for restoring.
		Set<Integer> hiddenIds = filter.getHiddenIds();
		for (int id : hiddenIds) {
			List<View> views = ViewUtils.findById(rootView, id);
			for (View view : views) {
				AlphaRestore restorable = new AlphaRestore(view);
				view.setAlpha(0f);
				restorers.restorers.add(restorable);
			}
		}

		// The caller must restore this list; until then the live hierarchy keeps the inserted
		// views and the masking.
		return restorers;
	}


	// Swaps the surface's holder field for a capturing holder through reflection
	private SurfaceHolderCapture captureSurfaceHolder(SurfaceView surface, ScreenshotCallbacks callback) {
		// Reads the surface's private holder field by name and, unless it already holds a
		// SurfaceHolderCapture, swaps in one that wraps the original. The wrapper stays installed
		// and is not recorded, so a later capture reuses it through the instanceof check.
		SurfaceHolderCapture ret;
		try {
			Field holderField = surface.getClass().getDeclaredField(Constants.SURFACE_HOLDER_FIELD);
			holderField.setAccessible(true);
			Object surfaceHolder = holderField.get(surface);
			if (!(surfaceHolder instanceof SurfaceHolderCapture)) {
				Log.d(LogTags.TAG, Constants.WRAPPING_SURFACE_HOLDER_MESSAGE);
				ret = new SurfaceHolderCapture((SurfaceHolder) surfaceHolder);
				holderField.set(surface, ret);
				Log.d(LogTags.TAG, Constants.WRAPPED_SURFACE_HOLDER_MESSAGE + surfaceHolder);
			} else {
				ret = (SurfaceHolderCapture) surfaceHolder;
			}
			holderField.setAccessible(false);

			return ret;
		} catch (Throwable e) {
			// Any failure, such as a missing field or a holder of another type, yields null, so
			// the caller skips the overlay.
			ret = null;
		}
		return ret;
	}
}
