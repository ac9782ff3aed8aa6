package com.lanviza.capture;

import android.view.View;
import android.view.ViewGroup;

/**
 * Removes the view from its parent when restored.
 */
public class ViewRemover implements Restorable {

    private View view;

    public ViewRemover(View view) {
        this.view = view;
    }

    @Override
    public void restore() {
        // The view must still be attached to a ViewGroup when restored.
        final ViewGroup parent = (ViewGroup) this.view.getParent();
        parent.removeView(view);
    }
}
