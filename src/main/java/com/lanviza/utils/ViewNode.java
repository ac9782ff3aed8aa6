/*
 * A JSON object describing one view in a serialized view tree: setters store each property under a
 * fixed key, and children are appended to a "children" array created in the constructor. JSON
 * errors from setters are logged and otherwise ignored. isVisible and overlaps read the stored
 * values back so ViewUtils can decide whether a node belongs in the tree; a node missing those
 * values counts as visible and overlapping.
 */
package com.lanviza.utils;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lanviza.LogTags;

public class ViewNode extends JSONObject {

  private static final String KEY_TEXT = "text";
  private static final String KEY_CHILDREN = "children";
  private static final String KEY_NAME = "name";
  private static final String KEY_X = "x";
  private static final String KEY_Y = "y";
  private static final String KEY_WIDTH = "width";
  private static final String KEY_HEIGHT = "height";
  private static final String KEY_VISIBILITY = "visibility";
  private static final String KEY_ENABLED = "enabled";
  private static final String KEY_FOCUSABLE = "focusable";
  private static final String KEY_ALPHA = "alpha";
  private static final String KEY_ID = "id";
  private static final String KEY_CONTENT_DESCRIPTION = "contentDescription";

  /**
   * Maps View visibility constants to names; an unknown value maps to null, and JSONObject.put
   * with a null value removes the key, so isVisible then treats the node as visible.
   */
  HashMap<Integer, String> visibilityNames = new HashMap<Integer, String>() {
    { put(View.VISIBLE, "VISIBLE");
      put(View.GONE, "GONE");
      put(View.INVISIBLE, "INVISIBLE"); }
  };


  /**
   * Starting with an empty children array lets addChild append without checking for it.
   */
  public ViewNode() {
    try {
      put(KEY_CHILDREN, new JSONArray());
    } catch (JSONException e) {
      Log.d(LogTags.TAG,"ViewNode error",e);
    }
  }

  public void setHeight(int height) {
    try {
      put(KEY_HEIGHT, height);
    } catch (JSONException e) {
      Log.d(LogTags.TAG,"ViewNode error",e);
    }
  }

  public void setName(String name) {
    try {
      put(KEY_NAME, name);
    } catch (JSONException e) {
      Log.d(LogTags.TAG,"ViewNode error",e);
    }
  }

  public void setVisibility(int visibility) {
    try {
      put(KEY_VISIBILITY, visibilityNames.get(visibility));
    } catch (JSONException e) {
      Log.d(LogTags.TAG,"ViewNode error",e);
    }
  }

  public void setWidth(int width) {
    try {
      put(KEY_WIDTH, width);
    } catch (JSONException e) {
      Log.d(LogTags.TAG,"ViewNode error",e);
    }
  }

  public void setX(int x) {
    try {
      put(KEY_X, x);
    } catch (JSONException e) {
      Log.d(LogTags.TAG,"ViewNode error",e);
    }
  }

  public void setY(int y) {
    try {
      put(KEY_Y, y);
    } catch (JSONException e) {
      Log.d(LogTags.TAG,"ViewNode error",e);
    }
  }

  public boolean isVisible() {
    // A node without a visibility entry counts as visible.
    boolean visible = true;
    try {
      // getString converts any stored value to text, so once the key exists only the name VISIBLE,
      // in any letter case, counts as visible.
      String output = getString(KEY_VISIBILITY);
      visible = output != null && output.equalsIgnoreCase("VISIBLE");
    } catch (JSONException ignore) {
    }

    return visible;
  }

  public void setId(int id) {
    try {
      put(KEY_ID, id);
    } catch (JSONException e) {
      Log.d(LogTags.TAG,"ViewNode error",e);
    }
  }

  public void setText(String text) {
    try {
      put(KEY_TEXT, text);
    } catch (JSONException e) {
      Log.d(LogTags.TAG,"ViewNode error",e);
    }
  }

  /**
   * Builds a rectangle from the stored screen position and size. Example: on a 1080x1920 display,
   * a node at x=1100 with width 200 has its left edge at or past the bounds' right edge, so it
   * does not overlap and is dropped.
   */
  public boolean overlaps(Rect other) {
    boolean overlaps = true;

    try {
      if (!has(KEY_X) ||
          !has(KEY_Y) ||
          !has(KEY_WIDTH) ||
          !has(KEY_HEIGHT)) {
        // Missing geometry counts as overlapping, so such nodes are kept; a value that cannot be
        // read as an int leaves the initial true in place as well.
        overlaps = true;
      } else {
        int extractX = getInt(KEY_X);
        int extractY = getInt(KEY_Y);
        int extractHeight = getInt(KEY_HEIGHT);
        int extractWidth = getInt(KEY_WIDTH);

        // Right and bottom are x+width and y+height, exclusive edges as Rect uses them.
        Rect myNew = new Rect(extractX, extractY, extractX + extractWidth, extractY + extractHeight);
        overlaps = other.contains(myNew)
            || Rect.intersects(other, myNew)
            || myNew.contains(other);
      }
    } catch (JSONException ignored) {
    }

    return overlaps;
  }

  public void setFocusable(boolean focusable) {
    try {
      put(KEY_FOCUSABLE, focusable);
    } catch (JSONException e) {
      Log.d(LogTags.TAG,"ViewNode error",e);
    }
  }

  /**
   * getJSONArray returns the stored array itself, so putting it back stores the same object; a
   * missing or non-array children entry is logged and the child is dropped.
   */
  public void addChild(JSONObject child) {
    try {
      JSONArray children = getJSONArray(KEY_CHILDREN);
      children.put(child);
      put(KEY_CHILDREN, children);
    } catch (JSONException e) {
      Log.d(LogTags.TAG,"ViewNode error",e);
    }
  }

  public void setContentDescription(String contentDescription) {
    try {
      put(KEY_CONTENT_DESCRIPTION, contentDescription);
    } catch (JSONException e) {
      Log.d(LogTags.TAG,"ViewNode error",e);
    }
  }

  /**
   * Stored as a double because JSONObject.put has no float overload; a NaN or infinite alpha
   * throws and is only logged.
   */
  public void setAlpha(float alpha) {
    try {
      put(KEY_ALPHA, (double) alpha);
    } catch (JSONException e) {
      Log.d(LogTags.TAG,"ViewNode error",e);
    }
  }

  public void setEnabled(boolean enabled) {
    try {
      put(KEY_ENABLED, enabled);
    } catch (JSONException e) {
      Log.d(LogTags.TAG,"ViewNode error",e);
    }
  }

}
