/*
 * Moves its first child as a stick under a drag and reports the offset to a listener. Attributes
 * read once at construction choose a square size, an axis lock, a radius and whether the drag
 * centre is the first touch or the view's centre. A down sets that centre and puts the stick on
 * it. Each move clamps the offset to the radius, and up or cancel returns the stick to its layout
 * position.
 */
package com.velderel.bugstick;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A joystick whose first child is the stick it moves. The layout gives its look (a background and
 * a stick child); drags are reported to a {@link JoystickListener} as fractions of the radius.
 */
public class Joystick extends FrameLayout {
    /**
     * Values of the motion_constraint attribute: 1 zeroes the vertical offset and 2 the
     * horizontal; any other value, the default 0 among them, leaves both axes free.
     */
    private static final int HORIZONTAL = 1;
    private static final int VERTICAL = 2;

    private final boolean forceSquare;
    private final int motionConstraint;
    /**
     * Zero, the default, means each move uses half the smaller side instead.
     */
    private final float radius;
    private final boolean startOnFirstTouch;
    private JoystickListener listener;
    private float centerX;
    private float centerY;

    public Joystick(Context context) {
        this(context, null);
    }

    public Joystick(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Joystick);
        forceSquare = a.getBoolean(R.styleable.Joystick_force_square, false);
        motionConstraint = a.getInt(R.styleable.Joystick_motion_constraint, 0);
        radius = a.getDimension(R.styleable.Joystick_radius, 0);
        startOnFirstTouch = a.getBoolean(R.styleable.Joystick_start_on_first_touch, false);
        a.recycle();
    }

    public void setJoystickListener(JoystickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measures twice: the second pass pins both sides to the smaller first result, so 300 by
        // 200 becomes 200 by 200.
        if (forceSquare) {
            int size = MeasureSpec.makeMeasureSpec(Math.min(getMeasuredWidth(), getMeasuredHeight()), MeasureSpec.EXACTLY);
            super.onMeasure(size, size);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Claims every touch, so children never receive them.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                centerX = startOnFirstTouch ? event.getX() : getWidth() / 2f;
                centerY = startOnFirstTouch ? event.getY() : getHeight() / 2f;
                moveStick(0, 0);
                if (listener != null) listener.onDown();
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = motionConstraint == VERTICAL ? 0 : event.getX() - centerX;
                float dy = motionConstraint == HORIZONTAL ? 0 : event.getY() - centerY;
                // Example with radius 100: a drag of 120, 160 is 200 away, so it is scaled by 0.5
                // to 60, 80 and the listener gets 0.6, 0.8.
                float r = radius > 0 ? radius : Math.min(getWidth(), getHeight()) / 2f;
                float distance = (float) Math.hypot(dx, dy);
                if (distance > r) {
                    dx *= r / distance;
                    dy *= r / distance;
                }
                moveStick(dx, dy);
                if (listener != null) listener.onDrag(dx / r, dy / r);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                View stick = getChildAt(0);
                if (stick != null) {
                    stick.setTranslationX(0);
                    stick.setTranslationY(0);
                }
                if (listener != null) listener.onUp();
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** Puts the stick's centre at the drag offset from the touch centre. */
    private void moveStick(float dx, float dy) {
        View stick = getChildAt(0);
        if (stick != null) {
            // The translation moves the child's layout centre onto the target: a child laid out
            // from 40 to 60 (centre 50), with centerX 80 and dx 0, gets a translation of 30.
            stick.setTranslationX(centerX + dx - (stick.getLeft() + stick.getRight()) / 2f);
            stick.setTranslationY(centerY + dy - (stick.getTop() + stick.getBottom()) / 2f);
        }
    }
}
