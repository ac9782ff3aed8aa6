/*
 * Wraps a Window's existing callback so that touch and key events the window dispatches are first
 * recorded into an EventQueue and then handed to the wrapped callback. install finds the view's
 * Window, swaps in the wrapper once per window, and posts start to the view's thread so the
 * GestureDetector is built there. Raw motion and key events become INPUT_TYPE events, with touch
 * coordinates scaled by the configured video scale. The gesture listener classifies completed taps
 * as short, long or double and adds a USER_INTERACTION event labelled with the hit view's text. A
 * shared suppressed flag, toggled through the returned TouchControl, stops recording without
 * stopping forwarding.
 */
package com.lanviza.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.lanviza.LogTags;
import com.lanviza.capture.ViewHider;
import com.lanviza.event.EventQueue;
import com.lanviza.events.Event;
import com.lanviza.options.Config;

/**
 * Class that intercepts touch events that occur in a given
 * android.view.Window's root view.
 */
public class TouchHelper implements Window.Callback {

  /**
   * Remember the Windows we've already hooked, with their controls, so
   * we never double-hook the same one in our long-lived lifetime.
   */
  private static final WeakHashMap<Window, TouchControl> HOOKED_WINDOWS
      = new WeakHashMap<Window, TouchControl>();

  /**
   * Tap classification passed to recordTouch; a null kind there means a raw event that produces no
   * label event.
   */
  private enum TouchKind {
    SHORT,
    LONG,
    DOUBLE;

    /**
     * Looks up a constant by its exact name; Enum.valueOf throws IllegalArgumentException for an
     * unknown name and NullPointerException for null.
     */
    public static TouchKind fromName(String name) {
      return Enum.valueOf(TouchKind.class, name);
    }

  }

  /**
   * Handle returned by install: suspend sets the wrapper's suppressed flag so nothing is recorded,
   * resume clears it, and isSuppressed reads it; events keep reaching the wrapped callback either
   * way.
   */
  public interface TouchControl {
    void resume();
    boolean isSuppressed();
    void suspend();
  }

  /**
   * Handed out when there is no window. resume and suspend do nothing, and
   * isSuppressed always reports true.
   */
  public static final TouchControl NO_OP_CONTROL = new TouchControl() {

    @Override
    public void resume() {}

    public boolean isSuppressed() {
      return true;
    }

    @Override
    public void suspend() {}
  };

  /**
   * Value of the "t" entry in INPUT_TYPE events: 0 marks a touch and 1 marks a key event.
   */
  private static final int TOUCH_INPUT = 0;
  private static final int KEY_INPUT = 1;
  /**
   * Values of the "kind" entry in USER_INTERACTION events; sendLabeledTap emits 1, 8 or 9.
   */
  private static final int KIND_ZERO_B = 0;
  private static final int SHORT_TAP_KIND = 1;
  private static final int KIND_TWO = 2;
  private static final int KIND_THREE = 3;
  private static final int KIND_FOUR = 4;
  private static final int KIND_FIVE = 5;
  private static final int KIND_SIX = 6;
  private static final int KIND_SEVEN = 7;
  private static final int LONG_PRESS_KIND = 8;
  private static final int DOUBLE_TAP_KIND = 9;

  /**
   * Receives each recorded event; both sendEvent and sendLabeledTap add to it.
   */
  private EventQueue eventSink;

  /**
   * Null until start runs from the posted Runnable, so the dispatch methods check it and skip
   * gesture detection for events that arrive earlier.
   */
  private GestureDetector gestureDetector;

  /**
   * The callback the window had before install replaced it; the Window.Callback methods delegate
   * here so the window keeps its behavior, some only on API levels that have the method.
   */
  private Window.Callback wrappedCallback;
  /**
   * Decides which touched views must not be recorded; recordTouch drops a touch whose hit view
   * lies in a hidden subtree.
   */
  private ViewHider viewFilter;

  /**
   * A Runnable that can be disarmed after posting; the Handler still runs it, but a cancelled task
   * does nothing.
   */
  private interface CancelableTask extends Runnable {
    public void cancel();
  }

  /**
   * Set by the control's suspend and cleared by resume; while true, nothing is recorded, but the
   * detector still sees touches and long-press state is still reset.
   */
  private boolean suppressed = false;
  private Config config;

  /**
   * Turns detector callbacks into tap classifications. Long presses are timed here instead of by
   * the detector, whose own long press start turns off: onDown schedules a task that sets
   * longPressed after the system long-press timeout, and later gesture callbacks cancel it and
   * clear the flag.
   */
  private GestureDetector.SimpleOnGestureListener gestureListener
      = new GestureDetector.SimpleOnGestureListener() {

    // System long-press delay in milliseconds, read once when the listener is created.
    private final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    private boolean longPressed = false;
    // Most recently scheduled task, or null once cancelled; only this one can be disarmed, so
    // cancelLongPress must run before a new task is scheduled.
    private CancelableTask longPressTask;

    private void scheduleLongPress() {
      longPressTask = new CancelableTask() {
        private boolean cancelled = false;
        @Override
        public void cancel() {
          cancelled = true;
        }

        @Override
        public void run() {
          if (!cancelled) {
            longPressed = true;
          }
        }
      };

      // The Handler binds to the calling thread's Looper; onDown runs on the thread that delivers
      // touches, so the task later runs there too.
      Handler handler = new Handler();
      // The task is not removed from the Handler; cancel only makes its run do nothing, so a
      // cancelled task still fires after the timeout.
      handler.postDelayed(longPressTask, longPressTimeout);
    }

    // Records a DOUBLE tap unless suppressed; either way clears any pending long press so the next
    // tap starts fresh.
    @Override
    public boolean onDoubleTap(MotionEvent e) {
      if (!suppressed) {
        recordTouch(e, TouchHelper.TouchKind.DOUBLE);
        cancelLongPress();
      } else {
        cancelLongPress();
      }
      return true;
    }

    // Receives the down, move and up of the second tap; cancelling on each clears the task that
    // onDown schedules for that press.
    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
      cancelLongPress();
      return true;
    }

    // Each press first drops any earlier pending task; a new one is scheduled only when not
    // suppressed, so suppressed gestures never become long presses.
    @Override
    public boolean onDown(MotionEvent e) {
      if (suppressed) {
        cancelLongPress();
      } else {
        cancelLongPress();
        scheduleLongPress();
      }

      // Must return true so the containing view will know this gesture is interesting
      // and continue generating callbacks.
      return true;
    }

    // A fling or scroll means the finger moved, so neither can end as a recorded tap; both
    // handlers just cancel the long-press timer whether or not recording is suppressed.
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
      if (suppressed) {
        cancelLongPress();
      } else {
        cancelLongPress();
      }

      return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
      if (suppressed) {
        cancelLongPress();
      } else {
        cancelLongPress();
      }
      return true;
    }


    // Fires only once the detector rules out a second tap, so a double tap never also yields a
    // single tap. Example: with a 500 ms timeout, a press held 600 ms before release already has
    // longPressed true and is recorded as LONG; one released after 200 ms is SHORT.
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      if (!suppressed) {
        // Only take discrete taps, not drags and flings.
        recordTouch(e, longPressed ? TouchKind.LONG : TouchKind.SHORT);
        cancelLongPress();
      } else {
        cancelLongPress();
      }
      return true;
    }

    // Resets both the pending task and the flag, so a tap is LONG only if its own press outlasted
    // the timeout.
    private void cancelLongPress() {
      if (longPressTask != null) {
        longPressTask.cancel();
        longPressTask = null;
      }
      longPressed = false;
    }
  }; // class SimpleOnGestureListener

  /**
   * Only stores its collaborators; the GestureDetector is created later by start, and callback
   * must be non-null because the dispatch methods call it without a null check.
   */
  public TouchHelper(EventQueue eventSink, Config config, Window.Callback callback,
                     ViewHider viewFilter) {
    this.eventSink = eventSink;
    this.config = config;
    this.wrappedCallback = callback;
    this.viewFilter = viewFilter;
  }

  /**
   * Generic motion, such as mouse or joystick input, is fed to the detector only on API 23 and
   * later, where GestureDetector.onGenericMotionEvent exists; it is never recorded.
   */
  @TargetApi(Build.VERSION_CODES.M)
  @Override
  public boolean dispatchGenericMotionEvent(MotionEvent event) {
    if (gestureDetector != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      gestureDetector.onGenericMotionEvent(event);
    }

    return wrappedCallback.dispatchGenericMotionEvent(event);
  }

  /**
   * Key events are recorded as "t" = KEY_INPUT with the action and key code. Recording errors are
   * swallowed, so the wrapped callback always receives the event.
   */
  @Override
  public boolean dispatchKeyEvent(final KeyEvent event) {
    boolean handled;
    if (suppressed) {
      handled = wrappedCallback.dispatchKeyEvent(event);
    } else {
      try {
        // Example: pressing Back sends "t"=1, "act"=0 (ACTION_DOWN), "kc"=4 (KEYCODE_BACK), then a
        // second event with "act"=1 on release.
        final Map<String, Integer> keyEventData = new HashMap<String, Integer>(4);
        keyEventData.put("t", KEY_INPUT);
        keyEventData.put("act", event.getAction());
        keyEventData.put("kc", event.getKeyCode());
        sendEvent(keyEventData);
      } catch (Exception ignore) {
      }
      handled = wrappedCallback.dispatchKeyEvent(event);
    }
    return handled;
  }

  /**
   * Pass-through; shortcut, accessibility and trackball events are neither recorded nor given to
   * the gesture detector.
   */
  @Override
  public boolean dispatchKeyShortcutEvent(KeyEvent event) {
    return wrappedCallback.dispatchKeyShortcutEvent(event);
  }

  @Override
  public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
    return wrappedCallback.dispatchPopulateAccessibilityEvent(event);
  }

  /**
   * Every raw motion event is recorded, unless suppressed, before gesture detection, with no kind,
   * so it never yields a label event. Any failure is logged, and the event is still forwarded.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    try {
      if (!suppressed) {
        recordTouch(event, null);
      }
      // Recording runs before detection, so on a second down the raw INPUT_TYPE event is queued
      // ahead of the DOUBLE tap event the detector reports while handling it.
      if (gestureDetector != null) {
        gestureDetector.onTouchEvent(event);
      }
    } catch (Throwable t) {
      Log.e(LogTags.TAG, "Exception during TouchHelper dispatch", t);
    }

    // Forwarding sits outside the try, so the app's own dispatch runs and its result is returned
    // even when recording or detection throws.
    return wrappedCallback.dispatchTouchEvent(event);
  }

  @Override
  public boolean dispatchTrackballEvent(MotionEvent event) {
    return wrappedCallback.dispatchTrackballEvent(event);
  }

  /**
   * The version checks in these overrides skip delegation on API levels where the wrapped callback
   * lacks the method; there, action-mode and pointer-capture notifications are dropped.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public void onActionModeFinished(ActionMode mode) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      wrappedCallback.onActionModeFinished(mode);
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public void onActionModeStarted(ActionMode mode) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      wrappedCallback.onActionModeStarted(mode);
    }
  }

  @Override
  public void onAttachedToWindow() {
    wrappedCallback.onAttachedToWindow();
  }

  @Override
  public void onContentChanged() {
    wrappedCallback.onContentChanged();
  }

  @Override
  public boolean onCreatePanelMenu(int featureId, Menu menu) {
    return wrappedCallback.onCreatePanelMenu(featureId, menu);
  }

  @Override
  public View onCreatePanelView(int featureId) {
    return wrappedCallback.onCreatePanelView(featureId);
  }

  @Override
  public void onDetachedFromWindow() {
    wrappedCallback.onDetachedFromWindow();
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    return wrappedCallback.onMenuItemSelected(featureId, item);
  }

  @Override
  public boolean onMenuOpened(int featureId, Menu menu) {
    return wrappedCallback.onMenuOpened(featureId, menu);
  }

  @Override
  public void onPanelClosed(int featureId, Menu menu) {
    wrappedCallback.onPanelClosed(featureId, menu);
  }

  @TargetApi(Build.VERSION_CODES.O)
  @Override
  public void onPointerCaptureChanged(boolean hasCapture) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      wrappedCallback.onPointerCaptureChanged(hasCapture);
    }
  }

  @Override
  public boolean onPreparePanel(int featureId, View view, Menu menu) {
    return wrappedCallback.onPreparePanel(featureId, view, menu);
  }

  @TargetApi(Build.VERSION_CODES.N)
  @Override
  public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      wrappedCallback.onProvideKeyboardShortcuts(data, menu, deviceId);
    }
  }

  @Override
  public boolean onSearchRequested() {
    return wrappedCallback.onSearchRequested();
  }

  @Override
  public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
    wrappedCallback.onWindowAttributesChanged(attrs);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    wrappedCallback.onWindowFocusChanged(hasFocus);
  }

  /**
   * Below API 23 this returns null instead of delegating, as the SearchEvent variant returns
   * false.
   */
  @TargetApi(Build.VERSION_CODES.M)
  @Override
  public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        ? wrappedCallback.onWindowStartingActionMode(callback, type)
        : null;
  }

  /**
   * Called from the TouchControl built in install.
   */
  private void suppress() {
    suppressed = true;
  }

  private void unsuppress() {
    suppressed = false;
  }

  @TargetApi(Build.VERSION_CODES.M)
  @Override
  public boolean onSearchRequested(SearchEvent searchEvent) {
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        ? wrappedCallback.onSearchRequested(searchEvent)
        : false;
  }

  private boolean isSuppressed() {
    return suppressed;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        ? wrappedCallback.onWindowStartingActionMode(callback)
        : null;
  }

  /**
   * Wraps a raw touch or key map as an INPUT_TYPE event and queues it.
   */
  private void sendEvent(Map<String, Integer> valueMap) {
    final Event touchEvent = new Event(Event.INPUT_TYPE, valueMap);
    eventSink.addEvent(touchEvent);
  }

  /**
   * Returns NO_OP_CONTROL when the view has no window, the stored control when the window is
   * already hooked, and otherwise a control for a newly installed wrapper.
   */
  public static TouchControl install(View view, EventQueue eventSink,
                                     Config config, ViewHider viewFilter) {
    TouchControl returnValue;
    final Window window = WindowUtils.getWindow(view);

    if (window == null) {
      returnValue = NO_OP_CONTROL;
    } else if (HOOKED_WINDOWS.containsKey(window)) {
      returnValue = HOOKED_WINDOWS.get(window);
    } else {
      // window.getCallback() is read before setCallback replaces it, so the wrapper delegates to
      // whatever callback the window used before.
      final TouchHelper touchHelper = new TouchHelper(eventSink,
          config,
          window.getCallback(),
          viewFilter);
      window.setCallback(touchHelper);

      // Only create the GestureDetector when we are in the main thread.
      view.post(new Runnable() {
        @Override
        public void run() {
          // Receives the application context; until this runs, touches pass through and are
          // recorded raw but produce no tap events.
          touchHelper.start(window.getContext().getApplicationContext());
        }
      });

      // Each control closes over its own wrapper, so suspending one window does not affect
      // another.
      returnValue = new TouchControl() {

        @Override
        public void resume() {
          touchHelper.unsuppress();
        }

        public boolean isSuppressed() {
          return touchHelper.isSuppressed();
        }

        @Override
        public void suspend() {
          touchHelper.suppress();
        }
      };
      // A later call for the same window gets the same control and does not wrap the wrapper.
      HOOKED_WINDOWS.put(window, returnValue);

    }

    return returnValue;
  }

  /**
   * Builds the detector and registers the listener for both single-tap and double-tap callbacks.
   * The detector's own long press is turned off because the listener times long presses itself.
   */
  public void start(Context context) {
    gestureDetector = new GestureDetector(
        context.getApplicationContext(), gestureListener);
    gestureDetector.setOnDoubleTapListener(gestureListener);
    gestureDetector.setIsLongpressEnabled(false);
  }

  /**
   * The MotionEvent is not used; the label is the view's text, its content description, or an
   * empty string.
   */
  private void sendTapOnView(final MotionEvent e, View view, TouchKind kind) {
    String label = ViewUtils.getTextOf(view);
    sendLabeledTap(label, kind);
  }

  /**
   * Mapping: LONG gives LONG_PRESS_KIND (8), DOUBLE gives DOUBLE_TAP_KIND (9), and SHORT gives
   * SHORT_TAP_KIND (1).
   */
  private void sendLabeledTap(String label, TouchKind kind) {
    Map<String, Object> touchEventData = new HashMap<String, Object>(2);
    switch (kind) {
      case LONG:
        touchEventData.put("kind", LONG_PRESS_KIND);
        break;
      case DOUBLE:
        touchEventData.put("kind", DOUBLE_TAP_KIND);
        break;
      case SHORT:
      default:
        touchEventData.put("kind", SHORT_TAP_KIND);
        break;
    }
    // The label may be empty but is not null here, since recordTouch only calls with a non-null
    // hit view.
    touchEventData.put("label", label);

    Event touchEvent = new Event(Event.USER_INTERACTION, touchEventData);
    eventSink.addEvent(touchEvent);
  }

  /**
   * Scans root views from the last to the first and returns the deepest view under the point in
   * the first root that has one. Example: with getRootViews returning [A, B] and both containing
   * the point, the hit comes from B.
   */
  private View findViewAt(MotionEvent e) {
    // Raw coordinates are screen-based, matching the getLocationOnScreen bounds that
    // ViewUtils.findViewAt tests.
    int touchX = (int) e.getRawX();
    int touchY = (int) e.getRawY();
    View found = null;

    View[] rootViews = WindowUtils.getRootViews();
    for (int i = 0; i < rootViews.length; i++) {
      found = ViewUtils.findViewAt(rootViews[rootViews.length - 1 - i], touchX, touchY);

      if (found != null) {
        break;
      }
    }
    return found;
  }

  /**
   * Each touch yields at most one INPUT_TYPE event and, when kind is non-null and user interaction
   * is enabled, one labelled tap event. A touch on no view or on a hidden subtree yields nothing.
   */
  private void recordTouch(final MotionEvent e, TouchKind kind) {
    try {
      View hitView = findViewAt(e);
      if (hitView == null
          || viewFilter.isInHiddenSubtree(hitView)) {
        return;
      }

      float rawX = e.getRawX();
      float rawY = e.getRawY();
      // Coordinates are scaled after hit testing, which uses the unscaled values. Example: raw
      // (540.7, 960.2) with a scale of 0.5 gives x=270 and y=480, since the cast truncates toward
      // zero.
      int touchX = (int) (rawX * config.getVideoScale());
      int touchY = (int) (rawY * config.getVideoScale());
      final Map<String, Integer> touchEventData = new HashMap<String, Integer>(4);
      touchEventData.put("t", TOUCH_INPUT);
      // getAction includes the pointer index bits for multi-touch actions, so "act" is not just
      // the masked action.
      touchEventData.put("act", e.getAction());
      touchEventData.put("x", touchX);
      touchEventData.put("y", touchY);

      sendEvent(touchEventData);
      if (kind != null && config.isUserInteractionEnabled()) {
        sendTapOnView(e, hitView, kind);
      }
    } catch (Throwable t) {
      // Failures are logged at debug level and the event is skipped, so dispatch continues
      // normally.
      Log.d(LogTags.TAG, "TouchHelper Exception: ", t);
    }
  }
}
