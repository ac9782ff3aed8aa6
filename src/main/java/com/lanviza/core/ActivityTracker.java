package com.lanviza.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.lanviza.LogTags;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * An ActivityLifecycleCallbacks implementation that reports the live current activity
 * (the one the user is looking at right now), not just the last activity that called onCreate.
 */
@SuppressWarnings("WeakerAccess")
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    private final SessionListener listener;

    private String currentActivityName;
    private String lastActivityName;
    /**
     * Held weakly so the tracker never keeps a finished activity in memory. It is null from a
     * pause until the next resume.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Starts false, so the first resume after construction does not fire onAppForeground.
     */
    private boolean inBackground = false;

    public ActivityTracker(Context context, SessionListener listener) {
        this.listener = listener;

        // Only an Activity context seeds the reference. Any other context leaves it null until a
        // resume arrives.
        if (context instanceof Activity) {
            setActivity((Activity) context);
        }
    }

    /**
     * Fires onAppForeground only on the background-to-foreground transition, not on every resume.
     */
    private void onForegroundRestored(Activity activity) {
        if (inBackground) {
            listener.onAppForeground(activity);
        }

        inBackground = false;
    }

    /**
     * Reads ActivityThread internals by reflection and returns the first record whose paused flag
     * is false. Any failure, such as a renamed field, yields null. With several unpaused records,
     * map iteration order picks one.
     */
    private static Activity findResumedActivity() {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);

            Map<?, ?> activities = (Map<?, ?>) activitiesField.get(activityThread);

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
        } catch (Exception ignored) {

        }

        return null;
    }

    /**
     * Fires onAppBackground once per entry into the background. Further stops while already
     * backgrounded do not repeat it.
     */
    private void onBackgrounded() {
        if (!inBackground) {
            listener.onAppBackground();
        }

        inBackground = true;
    }

    /**
     * Reports only when the resumed class differs from the last reported one, so resuming the same
     * activity again is silent.
     */
    private void notifyActivityChanged() {
        if (currentActivityName == null) {
            return;
        }

        if (!currentActivityName.equals(lastActivityName)) {
            lastActivityName = currentActivityName;
            listener.onScreenChanged(lastActivityName);
        }
    }

    /**
     * This method gives you the most recently "resumed" activity.
     * Note that there can be multiple resumed activities but the framework starts/resumes one last.
     *
     * @return current resumed (active) activity instance that can be used as a Context instance.
     */
    public Activity getCurrentActivity() {
        // A reference that is set but already cleared returns null here, without falling back to
        // reflection.
        return activityRef != null ? activityRef.get() : findResumedActivity();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared so onActivityStopped can tell whether another activity has resumed since this
        // pause.
        activityRef = null;
        listener.onActivityPaused(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Order matters: the name change is reported before the reference is stored and before
        // onAppForeground fires.
        currentActivityName = activity.getClass().getName();
        notifyActivityChanged();

        setActivity(activity);
        onForegroundRestored(activity);
        Log.d(LogTags.TAG, "onActivityResumed " + currentActivityName);
        listener.onActivityResumed(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // When switching activities, the next one resumes before this one stops, so the reference
        // is set and no background is reported.
        if (getCurrentActivity() == null) {
            onBackgrounded();
        }
    }

    public boolean isInBackground() {
        return inBackground;
    }

    void setActivity(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }
}
