/*
 * Reaches framework internals through reflection to list every root view the window manager holds,
 * and to find the Window behind a view whose context is not an Activity. A static initializer
 * picks the window manager class and the name of its singleton field once per SDK level.
 * getRootViews then reads that singleton's mViews. getWindow tries the view's context first.
 * Before API 28 it next tries a hidden field, and from API 28 it tries the base context or the
 * first non-paused activity that getCurrentActivity reports. Reflection failures in these methods
 * end in an empty array or null.
 */
package com.lanviza.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.View;
import android.view.Window;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

/**
 * Finds the window manager's view container, which moved to WindowManagerGlobal in SDK version 17.
 */
public class WindowUtils {

    /**
     * Set once when the class loads. If a SecurityException stops that, the fields stay null, and
     * getRootViews fails inside its catch and returns an empty array.
     */
    private static Class windowManagerClass;
    private static String windowManagerFieldName;

    static {
        try {
            // SDK 17 (JELLY_BEAN_MR1) and later keep the views in WindowManagerGlobal. Earlier
            // versions keep them in WindowManagerImpl.
            windowManagerClass = Class.forName(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? "android.view.WindowManagerGlobal" : "android.view.WindowManagerImpl");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                windowManagerFieldName = "sDefaultWindowManager";
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                windowManagerFieldName = "sWindowManager";
            } else {
                windowManagerFieldName = "mWindowManager";
            }
        } catch (ClassNotFoundException e) {
            // Rethrowing makes class initialization fail, so every later use of WindowUtils throws
            // instead of running.
            throw new RuntimeException(e);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns all root views including popups, toasts and activities.
     */
    public static View[] getRootViews() {
        View[] views;
        try {
            Field viewsField = windowManagerClass.getDeclaredField("mViews");
            Field instanceField = windowManagerClass.getDeclaredField(windowManagerFieldName);
            viewsField.setAccessible(true);
            instanceField.setAccessible(true);
            // The field is static, so get takes null as its receiver.
            Object object = instanceField.get(null);
            Object result = viewsField.get(object);
            // mViews holds either an ArrayList or a View array. The list branch copies into a new
            // array, while the array branch returns the framework's own array.
            if (result instanceof ArrayList) {
                ArrayList<View> list = (ArrayList<View>) result;
                views = new View[list.size()];
                for (int i = 0; i < views.length; i++) {
                    views[i] = list.get(i);
                }
            } else {
                views = (View[]) viewsField.get(object);
            }
        } catch (Throwable ex) {
            // Any failure gives an empty array, so callers never receive null.
            views = new View[]{};
        }
        return views;
    }


    /**
     * Returns the first activity that is not paused, found through ActivityThread by reflection.
     */
    private static Activity getCurrentActivity() {
        // Walks ActivityThread's mActivities map and returns the activity of the first record
        // whose paused flag is false, in the map's iteration order. It returns null when the map
        // is missing, when no record matches, or when any reflective step fails.
        try {

            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Object thread = activityThread.getMethod("currentActivityThread").invoke(null);
            Field activitesField = activityThread.getDeclaredField("mActivities");
            activitesField.setAccessible(true);
            Map<Object, Object> activities = (Map<Object, Object>) activitesField.get(thread);

            if (activities == null) {
                return null;
            }
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * The view must not be null, since getContext is called on it before any check.
     */
    public static Window getWindow(View view) {
        Context context = view.getContext();
        if (context == null) {
            return null;
        }

        if (context instanceof Activity) {
            return ((Activity) context).getWindow();
        }

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                Class c = context.getClass();
                // getDeclaredField looks only at the context's own runtime class. If that class
                // lacks the field, the NoSuchFieldException is caught below and the method returns
                // null.
                Field field = c.getDeclaredField("mPhoneWindow");
                field.setAccessible(true);
                return (Window) field.get(context);
            } else {
                // From API 28, fall back to the base context or the current resumed activity
                if (context instanceof ContextWrapper) {
                    Context ctx = ((ContextWrapper) context).getBaseContext();
                    if (ctx instanceof Activity) {
                        return ((Activity) ctx).getWindow();
                    } else {
                        // The base context is not an Activity, so the method falls back to
                        // whichever unpaused activity getCurrentActivity finds.
                        Activity activity = getCurrentActivity();
                        if (activity != null) {
                            return activity.getWindow();
                        }
                    }
                } else {
                    Activity activity = getCurrentActivity();
                    if (activity != null) {
                        return activity.getWindow();
                    }
                }

            }

        } catch (Throwable ignored) {
        }

        return null;
    }
}
