/*
 * Picks the views listener that turns the current root views into a screenshot, and calls it on
 * request. The constructor always builds a configured ViewCapturer. It then installs one of three
 * listeners: a Unity surface capture wrapping the ViewCapturer when the Unity player class loads,
 * a do-nothing listener when the Flutter plugin class loads, or the ViewCapturer itself.
 * takeScreenshots fetches the root views and hands them to whichever listener is installed.
 * setExternalProvider can later swap in an external task whose bitmaps come back through
 * deliverBitmap.
 */
package com.lanviza.capture;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.lanviza.LogTags;
import com.lanviza.core.ActivityTracker;
import com.lanviza.options.Config;
import com.lanviza.utils.Constants;
import com.lanviza.utils.ThreadChecker;
import com.lanviza.utils.WindowUtils;

/**
 * Chooses how screenshots are taken: through the Unity player's surface when Unity is present,
 * not at all when the Flutter plugin is present, otherwise by capturing the views directly.
 * An external provider can replace the chosen one.
 */
public class ScreenshotManager {

    /**
     * Shared do-nothing listener. It is also the starting value of provider before the constructor
     * chooses.
     */
    private static ViewsListener noOpProvider = new ViewsListener() {
        @Override
        public void onViewsReady(View[] mainViews) {
            // Do nothing
        }
    };

    public enum CaptureMode {
        SINGLE_USE, MULTIPLE_USE;

        /**
         * Enum.valueOf needs the exact constant name. "SINGLE_USE" works, "single_use" throws
         * IllegalArgumentException, and null throws NullPointerException.
         */
        public static CaptureMode fromString(String str) {
            return Enum.valueOf(CaptureMode.class, str);
        }
    }

    private final ViewsListener defaultProvider;
    private final ScreenshotCallbacks callbacks;
    private ViewsListener provider = noOpProvider;

    public ScreenshotManager(
            CaptureMode captureMode,
            Config config,
            ActivityTracker activityTracker,
            ViewHider viewHider,
            ScreenshotCallbacks callbacks) {
        // Always a ViewCapturer, which the casts in the switch below rely on.
        defaultProvider = new ViewCapturer(viewHider, callbacks);

        switch (captureMode) {
            // SINGLE_USE sets only edit-text masking, the view tree and text on screen; the other
            // options keep ViewCapturer's defaults.
            case SINGLE_USE:
                ((ViewCapturer) defaultProvider).setMaskAllEditTexts(config.isHideUserInput());
                ((ViewCapturer) defaultProvider).setIncludeViewTree(config.isRecordViewTree());
                ((ViewCapturer) defaultProvider).setIncludeTextOnScreen(config.isRecordTextOnScreen());
                break;

            // MULTIPLE_USE sets all six options, including the invalidation and app bar refresh
            // that SINGLE_USE leaves at their defaults.
            case MULTIPLE_USE:
                ((ViewCapturer) defaultProvider).setInvalidateBackgrounds(config.isInvalidateViewOnScreenshot());
                ((ViewCapturer) defaultProvider).setMaskAllEditTexts(config.isHideUserInput());
                ((ViewCapturer) defaultProvider).setRefreshAppBarLayers(config.isInvalidateAppBar());
                ((ViewCapturer) defaultProvider).setInvalidateNativeScriptViews(config.isInvalidateNativeScript());
                ((ViewCapturer) defaultProvider).setIncludeTextOnScreen(config.isRecordTextOnScreen());
                ((ViewCapturer) defaultProvider).setIncludeViewTree(config.isRecordViewTree());
                break;
        }

        // Unity is checked first, so when both Unity and the Flutter plugin are present, the Unity
        // capture wins.
        Class unityClass = findUnityPlayerClass();

        if (unityClass != null) {
            provider = new GlSurfaceCapture(unityClass, activityTracker, defaultProvider, callbacks);
        } else if (hasFlutterPlugin()) {
            provider = noOpProvider;
        } else {
            provider = defaultProvider;
        }

        // Only setExternalProvider reads this field.
        this.callbacks = callbacks;
    }

    private boolean hasFlutterPlugin() {
        boolean status = false;

        try {
            // Class.forName also initializes the class when found. A missing class just leaves
            // status false.
            Class.forName(Constants.FLUTTER_PLUGIN_CLASS_NAME);
            Log.d(LogTags.TAG, "lanvizaFlutterPluginClass was found.");
            status = true;
        } catch (ClassNotFoundException e) {
        }

        return status;
    }

    /**
     * Looks up the Unity player class.
     * @return the {@link Class} of the Unity player if it is found, otherwise {@code null}.
     */
    private Class findUnityPlayerClass() {
        Class unityPlayerClass = null;
        try {
            unityPlayerClass = Class.forName(Constants.UNITY_PLAYER_CLASS_NAME);
            Log.d(LogTags.TAG, "unityPlayerClass was found.");
        } catch (ClassNotFoundException e) {
            unityPlayerClass = null;
        }

        return unityPlayerClass;
    }

    /**
     * postOnMainThread matters only off the main thread. There the call is posted and runs later,
     * so this method returns before any capture starts. With false, the provider runs on the
     * calling thread.
     */
    public void takeScreenshots(boolean postOnMainThread) {
        final View[] views = WindowUtils.getRootViews();
        // With no root views, nothing is captured and the provider is not called.
        if (views == null || views.length == 0) {
            return;
        }

        if (postOnMainThread) {
            if (ThreadChecker.isMainThread()) {
                provider.onViewsReady(views);
            } else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        provider.onViewsReady(views);
                    }
                });
            }
        } else {
            provider.onViewsReady(views);
        }
    }

    /**
     * Replaces whichever listener is installed, the Unity or no-op one included. If the task
     * throws, the views go to the ViewCapturer, not to the listener it replaced.
     */
    public void setExternalProvider(Runnable r) {
        provider = new ExternalScreenshotTask(r, defaultProvider, callbacks);
    }

    /**
     * Returns true only when an external task is installed; otherwise the bitmap is not used.
     */
    public boolean deliverBitmap(Bitmap bitmap) {
        if (provider instanceof ExternalScreenshotTask) {
            ((ExternalScreenshotTask) provider).onBitmapReady(bitmap);
            return true;
        }

        return false;
    }
}
