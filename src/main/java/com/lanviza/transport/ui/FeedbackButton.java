package com.lanviza.transport.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanviza.activities.feedback.FeedbackView;
import com.lanviza.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Small floating button on an activity's decor view that opens the feedback form.
 */
public class FeedbackButton {

    private static final List<View> buttons = new ArrayList<View>();
    private static View.OnClickListener onClick;

    public static class Handle {
        private final View button;

        Handle(View button) {
            this.button = button;
        }

        public void show() {
            button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * What a press does; session.feedback.FeedbackForm sets it to open itself.
     */
    public static void setOnClickListener(View.OnClickListener listener) {
        onClick = listener;
    }

    /**
     * Adds the button hidden.
     */
    public static Handle attach(Activity activity, int viewId) {
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, activity.getResources().getDisplayMetrics());
        ImageView button = new ImageView(activity);
        button.setId(viewId);
        button.setImageDrawable(BitmapUtils.decodeBase64Drawable(activity.getResources(), FeedbackView.ICON_FEEDBACK));
        button.setBackgroundColor(Color.rgb(105, 168, 241));
        button.setVisibility(View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClick != null) {
                    onClick.onClick(v);
                }
            }
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.END);
        lp.setMargins(size / 2, size / 2, size / 2, size / 2);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(button, lp);
        buttons.add(button);
        return new Handle(button);
    }

    public static Handle update(Activity activity, int viewId) {
        Handle handle = attach(activity, viewId);
        handle.show();
        return handle;
    }

    /**
     * Takes every button off its activity; the next resume adds a fresh one. SessionManager also
     * calls this from its timer thread, so the views are removed on the main thread.
     */
    public static void hideAll() {
        final List<View> hidden = new ArrayList<View>(buttons);
        buttons.clear();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (View button : hidden) {
                    if (button.getParent() != null) {
                        ((ViewGroup) button.getParent()).removeView(button);
                    }
                }
            }
        });
    }
}
