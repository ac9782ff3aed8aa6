/*
 * Records the views to hide by view ID, along with a set of tag strings whose single quotes are
 * escaped. hideView gives a generated ID to a view that has none, so the view can be matched.
 * isInHiddenSubtree then matches a view, or any of its ancestors, against the recorded IDs.
 */
package com.lanviza.capture;

import android.util.Log;
import android.view.View;
import android.view.ViewParent;

import com.lanviza.LogTags;
import com.lanviza.utils.ViewUtils;

import java.util.HashSet;
import java.util.Set;

public class ViewHider {

    /**
     * IDs of the views to hide. getHiddenIds returns this live set, so callers can change it.
     */
    private Set<Integer> hiddenIds = new HashSet<>();
    private Set<String> escapedStrings = new HashSet<>();

    public void hideView(View view) {
        if (view == null) {
            Log.d(LogTags.TAG, "View is null. Cannot hide null views.");
        } else {
            // A view without an ID is given a generated one so it can be tracked, which changes
            // the view's own ID.
            if (view.getId() == View.NO_ID) {
                view.setId(ViewUtils.generateViewId());
            }

            hideViewId(view.getId());
        }
    }

    public boolean isHidden(View view) {
        // Checks only the view's own ID; isInHiddenSubtree also checks ancestors.
        return hiddenIds.contains(view.getId());
    }

    public boolean hasNoHiddenIds() {
        return hiddenIds.isEmpty();
    }

    public Set<Integer> getHiddenIds() {
        return hiddenIds;
    }

    public boolean isInHiddenSubtree(View v) {
        if (hiddenIds.contains(v.getId())) {
            return true;
        }

        // Parents seen so far, so a cycle in the parent chain ends the walk instead of looping.
        Set<ViewParent> visited = new HashSet<>(16);
        ViewParent parent = v.getParent();
        while (parent != null) {
            visited.add(parent);

            if (parent instanceof View) {
                View parentView = (View) parent;
                if (hiddenIds.contains(parentView.getId())) {
                    return true;
                }
            }

            parent = parent.getParent();
            // At the root, parent becomes null, which the set never holds, so the loop ends on its
            // own condition.
            if (visited.contains(parent)) {
                break;
            }
        }

        return false;
    }

    public void hideViewId(final Integer id) {
        hiddenIds.add(id);
    }

    public void hideViewTag(final String string) {
        // Each single quote becomes two backslashes and a quote, so it's is stored as it\\'s. A
        // null string throws NullPointerException.
        escapedStrings.add(string.replace("'", "\\\\'"));
    }

    public Set<String> getEscapedStrings() {
        // Returns a copy, so callers cannot change the stored set.
        Set<String> set = new HashSet<>();
        for (String string : escapedStrings) {
            set.add(string);
        }
        return set;
    }
}
