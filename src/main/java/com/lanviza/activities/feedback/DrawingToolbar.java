package com.lanviza.activities.feedback;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Top row of the screenshot editor: a discard action, the colour swatches and a done action.
 */
public class DrawingToolbar extends LinearLayout {
    private static final int[] COLORS = {Color.BLACK, Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
    private CircleToggleButton current;

    public DrawingToolbar(Context context, final DrawingToolListener listener) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        ImageButton discard = new ImageButton(context);
        discard.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        discard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClearRequested();
            }
        });
        addView(discard);

        ColorSelectListener colorListener = new ColorSelectListener() {
            @Override
            public void onButtonPressed(View view, int color) {
                // The old swatch takes presses again and the pressed one becomes the marked one.
                current.toggle();
                current = (CircleToggleButton) view;
                current.toggle();
                listener.onColorChanged(color);
            }
        };
        // The swatch drawable is 500 px, so the swatches get a fixed 30dp square.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        for (int color : COLORS) {
            // The first colour is DrawingView's default, so it starts as the marked swatch.
            CircleToggleButton swatch = new CircleToggleButton(context, color, current == null, colorListener);
            if (current == null) current = swatch;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(10, 10, 10, 10);
            addView(swatch, lp);
        }

        ImageButton done = new ImageButton(context);
        done.setImageResource(android.R.drawable.ic_menu_save);
        done.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDone();
            }
        });
        addView(done);
    }
}
