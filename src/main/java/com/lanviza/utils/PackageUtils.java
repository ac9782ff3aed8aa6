/*
 * Queries the PackageManager about this app or a named package, from labels and versions to
 * signatures and the launcher icon. Most methods catch failures and return a fallback such as
 * null, 0 or an empty list, so callers must treat those results as unknown rather than as real
 * values. Several methods first switch to the application context, so the package name is the
 * app's own whatever context is passed.
 */
package com.lanviza.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PackageUtils {
    public static String getAppLabel(PackageManager pm, String packageName) {
        String appLabel = null;
        try {
            // Null is returned when the package is unknown or the label lookup throws.
            appLabel = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0))
                    .toString();
        } catch (Throwable e) {
            // ignore
        }
        return appLabel;
    }

    public static int getTargetSdkVersion(PackageManager pm, String packageName) {
        int version = 0;
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
            if (applicationInfo != null) {
                // 0 is left in place when the application info cannot be read.
                version = applicationInfo.targetSdkVersion;
            }
        } catch (Throwable e) {
            // ignore
        }

        return version;
    }

    public static List<String> getRequestedPermissions(Context context) {
        String[] permissions = {};
        context = context.getApplicationContext();
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(getPackageName(context), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests none.
            if (info.requestedPermissions != null) {
                permissions = info.requestedPermissions;
            }
        } catch (Throwable e) {
            // ignore
        }

        // Arrays.asList gives a fixed-size list, so callers cannot add to the result; it is empty
        // on any failure.
        return Arrays.asList(permissions);
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public static String getInstallerPackage(Context context) {
        // can only be retrieved on SDK >=5
        String installerPackage = null;
        try {
            PackageManager pm = context.getPackageManager();
            // Uses the passed context's package name directly, unlike the methods that go through
            // getPackageName; the result is null if the lookup fails or returns null.
            installerPackage = pm.getInstallerPackageName(context.getPackageName());
        } catch (Throwable e) {
            // ignore
        }
        return installerPackage;
    }

    public static String getPackageName(Context context) {
        context = context.getApplicationContext();
        // Taken from the application context, so an activity context or a service context gives
        // the same name.
        return context.getPackageName();
    }

    public static String getSignatureHash(Context context) {
        try {
            context = context.getApplicationContext();
            int flags = PackageManager.GET_SIGNATURES;
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(getPackageName(context), flags);
            Signature[] signatures = packageInfo.signatures;
            // Only the first signature is hashed; an app with none gets null.
            if (signatures.length > 0) {
                Signature signature = signatures[0];
                // "SHA" selects SHA-1, so the digest is 20 bytes, which toHexWithColons then
                // formats.
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                return StringUtils.toHexWithColons(messageDigest.digest());
            }
        } catch (PackageManager.NameNotFoundException e) {
            // cannot find this app? Ignore
        } catch (NoSuchAlgorithmException e) {
            // can not find this algorithm. Should not happen. Ignore
        }
        // Reached on a missing package, a missing digest algorithm or an empty signature array;
        // other exceptions propagate.
        return null;
    }

    // Returns version code that is present in current project. Returns 0 on failure.
    public static int getVersionCode(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(context), 0);
            return info.versionCode;
        } catch (Throwable e) {
            return 0;
        }
    }

    // Returns version name that is present in current project. Returns null on failure.
    public static String getVersionName(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(context), 0);
            return info.versionName;
        } catch (Throwable e) {
            return null;
        }
    }

    public static List<String> getActivityNames(Context context) {
        List<String> activityNames = new ArrayList<String>();
        try {
            String packageName = getPackageName(context);

            ActivityInfo[] activities =
                    context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).activities;

            // If the lookup fails partway, the names gathered so far are returned. A package with
            // no activities can give a null array, and the catch absorbs that too.
            for (ActivityInfo activity : activities) {
                activityNames.add(activity.name);
            }

        } catch (Exception e) {
            // Do not continue if something goes wrong.
        }

        return activityNames;
    }


    // Retrieves the top level application icon.
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static android.graphics.drawable.Drawable getAppIconDrawable(Context ctxt) {
        PackageManager pm = ctxt.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(getPackageName(ctxt), 0);
            Resources resources = pm.getResourcesForApplication(info);

            Configuration originalConfiguration;
            DisplayMetrics originalDisplayMetrics;

            Configuration newConfiguration = resources.getConfiguration();
            // A snapshot taken before the density switch, so the restore call below can put the
            // configuration back.
            originalConfiguration = new Configuration(newConfiguration);

            DisplayMetrics newDisplayMetrics = resources.getDisplayMetrics();
            // A copy: getDisplayMetrics returns the object that the density change below alters.
            originalDisplayMetrics = new DisplayMetrics();
            originalDisplayMetrics.setTo(newDisplayMetrics);

            // Load the icon at xhdpi density
            newDisplayMetrics.densityDpi = DisplayMetrics.DENSITY_XHIGH;
            // Applying xhdpi makes getDrawable pick the extra-high-density icon variant when the
            // app provides one.
            resources.updateConfiguration(newConfiguration, newDisplayMetrics);
            Drawable drawable = resources.getDrawable(info.icon);

            // Restores the earlier configuration and metrics so these Resources are not left at
            // xhdpi afterwards.
            resources.updateConfiguration(originalConfiguration, originalDisplayMetrics);

            return drawable;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // Null only when the app's own package is not found; other exceptions propagate.
        return null;
    }

    public static boolean hasActivity(Context context, Class cls) {
        Intent intent = new Intent(context, cls);
        List<ResolveInfo> resolveInfo =
                context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // True when the class resolves as an activity, for example one declared in the manifest.
        return resolveInfo.size() > 0;
    }


    public static  boolean hasPermission(Context ctxt, String permission) {
        // Checks the manifest's requested list, not whether the permission is granted at runtime;
        // a failed lookup yields false.
        List<String> permissions = getRequestedPermissions(ctxt);
        return permissions.contains(permission);
    }
}
