package com.lanviza.capture;

import android.view.View;

/**
 * Simple, common {@code Restorable} that re-sets the visibility of a view.
 */
public class VisibilityRestorer implements Restorable {
    private View view;
    private int visibility;

    /**
     * Visibility is read at construction, so create this before changing the view. restore() puts
     * back that captured value.
     */
    public VisibilityRestorer(View view) {
        this.view = view;
        this.visibility = view.getVisibility();
    }

    @Override
    public void restore() {
        view.setVisibility(visibility);
    }
}
