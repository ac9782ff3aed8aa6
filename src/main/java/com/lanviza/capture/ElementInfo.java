/*
 * Holds a name, a view and a bounds rectangle; ViewCapturer hands a list of these to the
 * screenshot callback as its regions.
 */
package com.lanviza.capture;

import android.graphics.Rect;
import android.view.View;

public class ElementInfo {
    private final String name;
    private final Rect bounds;
    private final View view;

    public ElementInfo(String name, View view, Rect bounds) {
        this.bounds = bounds;
        this.name = name;
        this.view = view;
    }

    public String getName() {
        return name;
    }

    public Rect getBounds() {
        return bounds;
    }

    public View getView() {
        return view;
    }
}
