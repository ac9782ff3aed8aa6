package com.lanviza.capture;

import android.view.View;

/**
 * Subroutine class handling disabling of the draw cycle for particularly
 * miss-behaved views.
 */
public class DrawDisabler implements Restorable {
    private View view;

    public DrawDisabler(View view) {
        this.view = view;
    }

    /**
     * After restoring, the view skips its own drawing; nothing here turns drawing back on.
     */
    @Override
    public void restore() {
        view.setWillNotDraw(true);
    }
}
