/*
 * Static helpers that walk a view hierarchy recursively: collecting views by class, class-name
 * prefix or id, hit-testing a screen point, describing a tree as text, and building a ViewNode
 * JSON tree of what is on screen. Positions come from getLocationOnScreen and sizes from the
 * measured width and height, so everything is in screen coordinates. buildTree masks the text of
 * hidden or password TextViews and collects the visible text of the others into a set the caller
 * supplies.
 */
package com.lanviza.utils;

import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.InputType;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import com.lanviza.capture.ViewHider;

public class ViewUtils {

  /**
   * Both bits of either of these must be set for a TextView to be masked as a password field: a
   * text password, or a number password such as a PIN.
   */
  public static final int PASSWORD_INPUT_TYPE = EditorInfo.TYPE_CLASS_TEXT
      | InputType.TYPE_TEXT_VARIATION_PASSWORD;
  public static final int NUMBER_PASSWORD_INPUT_TYPE = InputType.TYPE_CLASS_NUMBER
      | InputType.TYPE_NUMBER_VARIATION_PASSWORD;

  /**
   * Next id for generateViewId below API 17; it starts at 1 and wraps back to 1, so 0 is never
   * handed out.
   */
  private static final AtomicInteger idCounter = new AtomicInteger(1);


  /**
   * Depth-first pre-order: a parent is added before its descendants, and the same sink list is
   * filled and returned.
   */
  private static List collectInstances(
      final View v, Class klass, List sink) {
    if (klass.isInstance(v)) {
      sink.add(v);
    }

    if (v instanceof ViewGroup) {
      ViewGroup vg = (ViewGroup) v;
      for (int i = 0, c = vg.getChildCount(); i < c; i++) {
        collectInstances(vg.getChildAt(i), klass, sink);
      }
    }
    return sink;
  }

  /**
   * Each nesting level indents four more spaces and the root has none; a grandchild's line starts
   * with eight spaces.
   */
  private static String describeTree(final View v, final int level) {
    StringBuilder sb = new StringBuilder(32);
    while (sb.length() < level) {
      sb.append(' ');
    }
    sb.append(v.getClass().toString());
    sb.append(" #");
    sb.append(v.getId());
    sb.append(' ');

    final int[] location = new int[2];
    v.getLocationOnScreen(location);
    String extra = "";
    if (v instanceof TextView) {
      extra += " TextView.text='" + ((TextView) v).getText() + "'";
    }

    if (v.willNotCacheDrawing()) {
      extra += " willNotCacheDrawing";
    }
    if (v.willNotDraw()) {
      extra += " willNotDraw";
    }
    if (v.getVisibility() != View.VISIBLE) {
      extra += " visibility=" + v.getVisibility();
    }
    if (!v.isShown()) {
      extra += " !isShown";
    }

    if (v instanceof GLSurfaceView) {
      sb.append(" GLSurfaceView");
    }

    if (v instanceof SurfaceView) {
      sb.append(" SurfaceView");
      if (v.getClass().getName().startsWith("maps.")) {
        sb.append(" GoogleMaps");
      }
    }

    // TextureView exists only from API 14, so the instanceof check is guarded.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      if (v instanceof TextureView) {
        sb.append(" TextureView");
      }
    }

    sb.append(" (" + location[0] + "," + location[1]
        + " " + v.getMeasuredWidth() + "x" + v.getMeasuredHeight() + ")" + extra);

    if (v instanceof WebView) {
      WebView wv = (WebView) v;
      sb.append(" url: ").append(wv.getUrl());
    }
    sb.append("\n");

    if (v instanceof ViewGroup) {
      ViewGroup vg = (ViewGroup) v;
      for (int i = 0, c = vg.getChildCount(); i < c; i++) {
        sb.append(describeTree(vg.getChildAt(i), level + 4));
      }
    }
    return sb.toString();
  }

  /**
   * Prefers a TextView's non-empty text, then a non-empty content description; returns an empty
   * string when neither exists and null only for a null view. Example: a TextView with empty text
   * and description "Close" yields "Close".
   */
  public static String getTextOf(View v) {
    String returnValue;

    if (v == null) {
      returnValue = null;
    } else {
      CharSequence text = null;
      if (v instanceof TextView) {
        text = ((TextView) v).getText();
        if (text != null
            && text.length() == 0) {
          text = null;
        }
      }
      text = (text != null)
          ? text
          : v.getContentDescription();

      if (text != null && text.length() == 0) {
        text = null;
      }
      returnValue = (text != null)
          ? text.toString()
          : "";
    }

    return returnValue;
  }

  /**
   * Produce a string representation of the hierarchy of views
   * under a given root view.
   *
   * @param root        View to generate a description for
   */
  public static String describe(final View root) {
    return describeTree(root, 0);
  }

  /**
   * For a shown ViewGroup returns [class name, list], where each shown child appears as its class
   * name, or as its full describe text when it is itself a group; a shown leaf gives just [class
   * name], and a view that is not shown gives an empty list.
   */
  public static List describeVisible(View v) {
    List sink = new ArrayList();
    if (v.isShown()) {
      sink.add(v.getClass().getName());
      if (v instanceof ViewGroup) {
        ViewGroup vg = (ViewGroup) v;
        List list = new ArrayList();
        for (int i = 0; i < vg.getChildCount(); i++) {
          View c = vg.getChildAt(i);
          if (c.isShown()) {
            if (c instanceof ViewGroup) {
              String description = describe(c);
              list.add(description);
            } else {
              list.add(c.getClass().getName());
            }
          }
        }
        sink.add(list);
      }
    }
    return sink;
  }

  /**
   * Matches subclasses too, since isInstance is used.
   */
  public static <T> ArrayList<T> findAllByClass(View v, Class<T> klass) {
    ArrayList<T> sink = new ArrayList<T>();
    collectInstances(v, klass, sink);
    return sink;
  }

  private static List collectByClassPrefix(
      final View v, final String classNamePrefix,
      List outputList) {

    if (v.getClass().getName().startsWith(classNamePrefix)) {
      outputList.add(v);
    }

    if (v instanceof ViewGroup) {
      ViewGroup vg = (ViewGroup) v;
      for (int i = 0, c = vg.getChildCount(); i < c; i++) {
        collectByClassPrefix(vg.getChildAt(i), classNamePrefix, outputList);
      }
    }
    return outputList;
  }

  /**
   * Matches on the fully qualified class name, so the prefix must include the package; the
   * elements are not checked against T.
   */
  public static <T> List<T> findByClassPrefix(final View root, String prefix) {
    final List<T> outputList = new ArrayList<T>();
    return collectByClassPrefix(root, prefix, outputList);
  }

  /**
   * Requires a ViewGroup parent for the cast; returns 0 both for the first child and when v is not
   * found among its parent's children.
   */
  public static int indexInParent(View v) {
    int returnValue = 0;
    ViewGroup parent = (ViewGroup) v.getParent();
    int childCount = parent.getChildCount();

    for(int i = 0; i < childCount; i++) {
      View child = parent.getChildAt(i);
      if (child == v) {
        returnValue = i;
        break;
      }
    }
    return returnValue;
  }

  /**
   * A view counts as containing itself; otherwise the subtree is searched depth-first and stops at
   * the first match.
   */
  public static boolean containsView(final View container, final View child) {
    boolean returnValue;
    if (container == child) {
      returnValue = true;
    } else if (!(container instanceof ViewGroup)) {
      returnValue = false;
    } else {
      boolean contained = false;
      ViewGroup parent = (ViewGroup) container;
      int childCount = parent.getChildCount();
      for(int i = 0; i < childCount; i++) {
        contained = containsView(parent.getChildAt(i), child);
        if (contained) {
          break;
        }
      }

      returnValue = contained;
    }

    return returnValue;
  }

  /**
   * Collects every view in the subtree with that id, root included, in pre-order; more than one
   * view can match.
   */
  public static List<View> findById(final View root, final int id) {
    final List<View> outputList = new ArrayList<View>();
    collectById(root, id, outputList);

    return outputList;
  }

  private static List<View> collectById(final View current, final int id, final List<View> output) {
    if (current.getId() == id) {
      output.add(current);
    }

    if (current instanceof ViewGroup) {
      final ViewGroup currentGroup = ((ViewGroup) current);
      for (int i = 0, c = currentGroup.getChildCount(); i < c; i++) {
        collectById(currentGroup.getChildAt(i), id, output);
      }
    }

    return output;
  }

  /**
   * The root node "app" carries the display size; each root view's subtree is built and kept only
   * if visible and overlapping the display rectangle. A root view that throws while being built is
   * skipped alone without stopping the rest.
   */
  public static ViewNode buildTree(List<View> rootViews, ViewHider viewHiderInstance, int width, int height, Set<String> texts) {
    Rect displaySize = new Rect(0, 0, width, height);
    ViewNode jsonOutput = new ViewNode();
    jsonOutput.setName("app");
    jsonOutput.setWidth(width);
    jsonOutput.setHeight(height);

    for (View rootView : rootViews) {
      try {
        ViewNode currentNode = buildNode(rootView, viewHiderInstance, displaySize, texts);
        if (isVisibleIn(currentNode, displaySize)) {
          jsonOutput.addChild(currentNode);
        }
      } catch (Exception ignored) {
      } // ignored
    }

    return jsonOutput;
  }

  /**
   * Children marked hidden are omitted along with their subtrees; a view passed in as a root is
   * never omitted this way, and if it is a hidden TextView only its text is masked.
   */
  private static ViewNode buildNode(View rootView, ViewHider viewHiderInstance, Rect displaySize, Set<String> texts) {
    ViewNode jsonNode = new ViewNode();

    jsonNode.setName(rootView.getClass().toString());
    jsonNode.setVisibility(rootView.getVisibility());

    int[] location = new int[2];
    rootView.getLocationOnScreen(location);

    jsonNode.setX(location [0]);
    jsonNode.setY(location[1]);

    jsonNode.setWidth(rootView.getMeasuredWidth());
    jsonNode.setHeight(rootView.getMeasuredHeight());
    jsonNode.setContentDescription(rootView.getContentDescription() == null ? "" : rootView.getContentDescription().toString());
    jsonNode.setId(rootView.getId());
    jsonNode.setAlpha(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? rootView.getAlpha() : 1f);
    jsonNode.setFocusable(rootView.isFocusable());
    jsonNode.setEnabled(rootView.isEnabled());
    if (rootView instanceof TextView) {
      TextView textView = (TextView) rootView;
      // Example: inputType 0x81, text class 0x1 with password variation 0x80, matches
      // PASSWORD_INPUT_TYPE and is masked; plain text 0x1 is not.
      if (viewHiderInstance.isHidden(rootView) || (textView.getInputType() & PASSWORD_INPUT_TYPE) == PASSWORD_INPUT_TYPE
          || (textView.getInputType() & NUMBER_PASSWORD_INPUT_TYPE) == NUMBER_PASSWORD_INPUT_TYPE) {
        jsonNode.setText("*****");
      } else {
        jsonNode.setText(textView.getText() == null ? "" : textView.getText().toString());
        // The node already has its visibility, position and size, so only text on a VISIBLE view
        // that overlaps the display enters the set; the visibility of ancestors is not considered.
        if (textView.getText() != null && isVisibleIn(jsonNode, displaySize)) {
          texts.add(textView.getText().toString());
        }
      }
    }

    if (rootView instanceof ViewGroup) {
      ViewGroup parent = (ViewGroup) rootView;
      for(int i = 0; i < parent.getChildCount(); i++) {
        View child = parent.getChildAt(i);

        if (!viewHiderInstance.isHidden(child)) {
          ViewNode childNode = buildNode(child, viewHiderInstance, displaySize, texts);
          if (isVisibleIn(childNode, displaySize)) {
            jsonNode.addChild(childNode);
          }
        }
      }
    }

    return jsonNode;
  }

  /**
   * Follows getRootView until it returns the view itself or null; usually one step, since
   * View.getRootView already climbs to the top.
   */
  public static View getRootView(View v) {
    while (v.getRootView() != null
        && v != v.getRootView()) {
      v = v.getRootView();
    }

    return v;
  }

  /**
   * Half-open test: the left and top edges are inside, the right and bottom edges outside.
   * Example: a view at (100,200) measuring 50x40 contains x from 100 to 149 and y from 200 to 239.
   */
  private static boolean containsPoint(View v, int x, int y) {
    boolean returnValue;
    int[] location = new int[2];
    v.getLocationOnScreen(location);

    if (x < location[0]
        || y < location[1]
        || x >= (v.getMeasuredWidth() + location[0])
        || y >= (location[1] + v.getMeasuredHeight())) {
      returnValue = false;
    } else {
      returnValue = true;
    }

    return returnValue;

  }

  /**
   * Applied to each node before it is attached and before its text is collected.
   */
  private static boolean isVisibleIn(ViewNode viewNode, Rect bounds) {
    return viewNode.isVisible()
        && viewNode.overlaps(bounds);
  }

  /**
   * Descends into the first child, in index order, whose bounds contain the point, and never
   * backtracks: if that child is a group whose own children all miss the point, the child itself
   * is returned.
   */
  public static View findViewAt(View v, int x, int y) {
    View returnValue = null;

    if (!containsPoint(v, x, y)) {
      returnValue = null;
    } else if (v instanceof ViewGroup) {
      // The group itself is the hit when none of its children contains the point.
      returnValue = v;
      ViewGroup vg = (ViewGroup) v;
      for (int i = 0, c = vg.getChildCount(); i < c; i++) {
        View child = vg.getChildAt(i);
        if (containsPoint(child, x, y)) {
          returnValue = findViewAt(child, x, y);
          break;
        }
      }
    } else {
      returnValue = v;
    }

    return returnValue;
  }

  /**
   * From API 17 the platform method is used; below that, a compare-and-set loop hands out ids from
   * 1 to 0x00FFFFFF, wraps to 1, and retries when another thread moved the counter first. Example:
   * a counter at 0x00FFFFFF returns that value and resets the counter to 1.
   */
  public static int generateViewId() {
    int newId;

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
      for (;;) {
        int currentId = idCounter.get();
        int nextId = currentId + 1;
        if (nextId > 0x00FFFFFF) {
          nextId = 1;
        }

        if (idCounter.compareAndSet(currentId, nextId)) {
          newId = currentId;
          break;
        }
      }
    } else {
      newId = View.generateViewId();
    }

    return newId;
  }

}
