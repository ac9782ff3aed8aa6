/*
 * Tests Joystick, a container whose child view (the stick) is moved by touch. Touch events go to
 * the joystick, and the test reads the stick's translation and the listener's down, drag and up
 * calls. The attribute set tests check that square forcing, axis constraint, radius and
 * start-on-first-touch all change the geometry. A last test checks that the R constants resolve to
 * the expected resource names.
 */
package com.velderel.bugstick;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JoystickTest {
    private final List<String> events = new ArrayList<>();
    /**
     * One 20x20 stick, shared through the helper. Its translation is what the tests read as the
     * stick position.
     */
    private final View stick = new View(RuntimeEnvironment.getApplication());

    /**
     * Adds the stick centred and records every listener call as text, so a whole sequence can be
     * checked with one assertEquals.
     */
    private Joystick joystick(Activity context, AttributeSet attrs) {
        Joystick joystick = new Joystick(context, attrs);
        joystick.addView(stick, new FrameLayout.LayoutParams(20, 20, Gravity.CENTER));
        joystick.setJoystickListener(new JoystickListener() {
            public void onDown() { events.add("down"); }
            public void onDrag(float x, float y) { events.add("drag " + x + " " + y); }
            public void onUp() { events.add("up"); }
        });
        return joystick;
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void layoutHoldsJoystickWithAttributesAndItMovesTheStick() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Joystick joystick = joystick(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.force_square, "true")
                .addAttribute(R.attr.motion_constraint, "Horizontal")
                .addAttribute(R.attr.radius, "10px")
                .addAttribute(R.attr.start_on_first_touch, "true").build());
        activity.setContentView(joystick, new ViewGroup.LayoutParams(200, 100));
        // Running the main looper's pending work lets the layout pass finish before the sizes are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // With force_square the 200x100 layout becomes 100x100, taking the smaller side.
        assertEquals(100, joystick.getWidth());
        assertEquals(100, joystick.getHeight());

        touch(joystick, MotionEvent.ACTION_DOWN, 30, 40);
        // The stick jumps to the touch point: 30-50 = -20 and 40-50 = -10 from the centre (50,50)
        // of the square.
        assertEquals(-20f, stick.getTranslationX(), 0.001f);
        assertEquals(-10f, stick.getTranslationY(), 0.001f);
        touch(joystick, MotionEvent.ACTION_MOVE, 80, 90);
        // The numbers fit the down point (30,40) becoming the drag origin. The move of +50 is kept
        // only on the horizontal axis and capped at the 10px radius, so x is -20+10 = -10 and y
        // stays -10.
        assertEquals(-10f, stick.getTranslationX(), 0.001f);
        assertEquals(-10f, stick.getTranslationY(), 0.001f);
        touch(joystick, MotionEvent.ACTION_UP, 80, 90);
        // Only the move gives a drag, reported as 10/10 = 1.0 of the radius on x and 0 on y.
        assertEquals(Arrays.asList("down", "drag 1.0 0.0", "up"), events);
        assertEquals(0f, stick.getTranslationX(), 0f);
        assertEquals(0f, stick.getTranslationY(), 0f);
    }

    @Test
    public void verticalDragFromCentreReachesTheEdge() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Joystick joystick = joystick(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.motion_constraint, "Vertical").build());
        // Measuring and laying out by hand sets a fixed 200x100 size without attaching the view to
        // the activity.
        joystick.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        joystick.layout(0, 0, 200, 100);

        touch(joystick, MotionEvent.ACTION_DOWN, 150, 10);
        touch(joystick, MotionEvent.ACTION_MOVE, 0, -100);
        assertEquals(0f, stick.getTranslationX(), 0.001f);
        // Without start_on_first_touch the drag is taken from the centre (100,50), so the move to
        // y = -100 is -150 upward. The stick stops at -50, and x stays 0 under the vertical
        // constraint.
        assertEquals(-50f, stick.getTranslationY(), 0.001f);
        touch(joystick, MotionEvent.ACTION_CANCEL, 0, -100);
        // CANCEL ends the gesture as UP does: the listener gets up and the stick goes back to 0.
        assertEquals(Arrays.asList("down", "drag 0.0 -1.0", "up"), events);
        assertEquals(0f, stick.getTranslationY(), 0f);
    }

    @Test
    public void handWrittenIdsMatchTheResourceApk() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String p = "com.velderel.bugstick:";
        assertEquals(p + "attr/force_square", res.getResourceName(R.attr.force_square));
        assertEquals(p + "attr/motion_constraint", res.getResourceName(R.attr.motion_constraint));
        assertEquals(p + "attr/radius", res.getResourceName(R.attr.radius));
        assertEquals(p + "attr/start_on_first_touch", res.getResourceName(R.attr.start_on_first_touch));
        assertEquals(p + "id/Horizontal", res.getResourceName(R.id.Horizontal));
        assertEquals(p + "id/None", res.getResourceName(R.id.None));
        assertEquals(p + "id/Vertical", res.getResourceName(R.id.Vertical));
        assertEquals(p + "string/app_name", res.getResourceName(R.string.app_name));
    }
}
