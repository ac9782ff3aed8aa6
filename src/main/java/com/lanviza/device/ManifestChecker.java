/*
 * Checks the app's own manifest for the auto-update and feedback activities and the network-state
 * permission, queuing a meta event and logging a warning for each one that is missing. Activity
 * and permission names are read from the PackageManager and cached in sets; each check method runs
 * at most once until reset clears its done flag.
 */
package com.lanviza.device;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.event.EventQueue;
import com.lanviza.events.AutoUpdateNotInManifestMetaEvent;
import com.lanviza.events.FeedbackNotInManifestMetaEvent;
import com.lanviza.events.MissingPermissionMetaEvent;

import java.util.HashSet;
import java.util.Set;

public class ManifestChecker {

    /**
     * Caches filled lazily by the getters; an empty set is treated as not yet loaded.
     */
    private final Set<String> activityNames = new HashSet<String>();
    private final Set<String> permissionNames = new HashSet<String>();
    private boolean activitiesChecked = false;
    private boolean permissionsChecked = false;




    /**
     * The cache is filled only while it is empty, so an app whose manifest yields no activities
     * queries the PackageManager on every call; a NameNotFoundException leaves the set empty.
     */
    Set<String> getActivities(Context context) {
        if (activityNames.size() == 0) {
            PackageInfo pinfo = null;
            try {
                // info.name holds the fully qualified class name, which is why checkActivities
                // compares against getCanonicalName.
                pinfo = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_ACTIVITIES);
                // activities is null when the manifest declares none.
                if (pinfo.activities != null) {
                    for (ActivityInfo info : pinfo.activities) {
                        activityNames.add(info.name);
                    }
                }
            } catch (PackageManager.NameNotFoundException ignored) {

            }
        }

        return activityNames;
    }

    Set<String> getRequestedPermissions(Context context) {
        if (permissionNames.size() == 0) {
            PackageInfo pinfo = null;
            try {
                // requestedPermissionsFlags is parallel to requestedPermissions, so index i in
                // both refers to the same permission.
                pinfo = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_PERMISSIONS);
                // requestedPermissions is null when the manifest requests none.
                for (int i = 0; pinfo.requestedPermissions != null && i < pinfo.requestedPermissions.length; ++i) {
                    // only granted permissions are collected, and only on api lvl 16 or greater
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                            && (pinfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                        // Below API 16 nothing is added, so the set stays empty and
                        // checkPermissions reports the network-state permission as missing.
                        permissionNames.add(pinfo.requestedPermissions[i]);
                    }
                }
            } catch (PackageManager.NameNotFoundException ignored) {

            }
        }

        return permissionNames;
    }

    public void checkActivities(Context context, EventQueue eventQueue) {
        // After one run, later calls return at once until reset, so each missing activity is
        // reported once per reset rather than on every call.
        if (activitiesChecked) {
            return;
        }

        Set<String> activities = getActivities(context);
        // Each activity is checked on its own, so an app lacking both gets two events and two
        // warnings.
        if (!activities.contains(AutoUpdateActivity.class.getCanonicalName())) {
            eventQueue.addEvent(new AutoUpdateNotInManifestMetaEvent());
            Log.w(LogTags.TAG, "You must add " +
                    "<activity android:name=\"com.lanviza.activities.AutoUpdateActivity\" android:configChanges=\"orientation|screenSize\"/> " +
                    "to your AndroidManifest.xml in order to enable auto updates. See: https://docs.sdk.example/Android/Manual_integration_with_Eclipse_and_Ant.html"
            );
        }

        if (!activities.contains(ProvideFeedbackActivity.class.getCanonicalName())) {
            eventQueue.addEvent(new FeedbackNotInManifestMetaEvent());
            Log.w(LogTags.TAG, "You must add " +
                    "<activity android:name=\"com.lanviza.activities.ProvideFeedbackActivity\" android:configChanges=\"orientation|screenSize\"/> " +
                    "to your AndroidManifest.xml in order to enable auto updates. See: https://docs.sdk.example/Android/Manual_integration_with_Eclipse_and_Ant.html"
            );
        }

        activitiesChecked = true;
    }

    public void checkPermissions(Context context, EventQueue eventQueue) {
        if (permissionsChecked) {
            return;
        }

        Set<String> permissions = getRequestedPermissions(context);
        // A permission that is requested but not granted counts as missing here, because the
        // getter keeps granted ones only.
        if (!permissions.contains("android.permission.ACCESS_NETWORK_STATE")) {
            eventQueue.addEvent(new MissingPermissionMetaEvent());
            Log.w(LogTags.TAG, "You must add " +
                    "<uses-permission android:name=\"" + "android.permission.ACCESS_NETWORK_STATE" + "\" /> " +
                    "to your AndroidManifest.xml in order to enable auto updates. See: https://docs.sdk.example/Android/Manual_integration_with_Eclipse_and_Ant.html"
            );
        }

        permissionsChecked = true;
    }

    /**
     * Clears only the done flags, not the cached name sets, so checks after a reset reuse the
     * names already loaded instead of reading the manifest again.
     */
    public void reset() {
        activitiesChecked = false;
        permissionsChecked = false;
    }
}
