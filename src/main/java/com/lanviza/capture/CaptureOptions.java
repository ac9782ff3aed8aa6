package com.lanviza.capture;

/**
 * What ViewCapturer passes on (view tree, on-screen texts) and how ViewMasker masks and redraws.
 */
class CaptureOptions {
    boolean includeViewTree;
    boolean includeTextOnScreen;
    boolean maskAllEditTexts;
    boolean refreshAppBarLayers;
    boolean invalidateBackgrounds;
    boolean invalidateNativeScriptViews;

    CaptureOptions maskOptions() {
        return this;
    }
}
