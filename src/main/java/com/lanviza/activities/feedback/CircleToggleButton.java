/*
 * Draws a round colour swatch button with a green ring, where the ring's visibility follows a
 * selected flag. It reports its own colour to a ColorSelectListener when pressed while that flag
 * is true. On platforms before Jelly Bean, no background is built and toggle does nothing.
 */
package com.lanviza.activities.feedback;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.Button;

public class CircleToggleButton extends Button {
    private static final int STROKE_THIN = 4;
    private static final int STROKE_THICK = 8;
    private final ColorSelectListener listener;
    private final int color;
    private boolean selected;
    private GradientDrawable background = null;

    public CircleToggleButton(Context context, int color, boolean selected, ColorSelectListener listener) {
        super(context);
        this.listener = listener;
        this.selected = selected;
        this.color = color;

        // Before Jelly Bean, background stays null and the flag keeps the value passed in, because
        // toggle also returns early.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return;

        background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        // A radius this large rounds the rectangle fully into a circle or pill.
        background.setCornerRadius(500);
        background.setColor(color);
        background.setSize(500, 500);
        background.setStroke(STROKE_THICK, Color.GREEN);
        setBackground(background);
        // This flips the flag just set, so a button built with selected true ends unselected with
        // the thick ring, and one built with false ends selected with no ring.
        toggle();
    }

    private boolean isToggled() {
        return selected;
    }

    public void toggle() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return;

        if (isToggled()) {
            selected = false;
            background.setStroke(STROKE_THICK, Color.GREEN);
        } else {
            selected = true;
            background.setStroke(0, Color.GREEN);
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);

        // The listener fires on press-down rather than release, and only while the flag is true,
        // that is, while the ring is hidden.
        if (pressed) {
            if (selected)
                listener.onButtonPressed(this, color);
        }
    }
}
