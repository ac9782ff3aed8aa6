/*
 * Decides whether installing packages and writing external storage are allowed, treating older API
 * levels as always allowed.
 */
package com.lanviza.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.lanviza.LogTags;

public class PermissionUtils {

    public static boolean canInstallPackages(Activity activity) {
        // True at API 25 or below; above that it depends on the manifest requesting
        // REQUEST_INSTALL_PACKAGES.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1
                || PackageUtils.hasPermission(activity, "android.permission.REQUEST_INSTALL_PACKAGES");

    }

    public static boolean canWriteExternalStorage(Activity activity) {
        // API 22 and below grant manifest permissions at install time, so no runtime check is
        // made.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return  true;
        }

        int permissionCheck = activity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (PackageManager.PERMISSION_DENIED != permissionCheck) {
            return true;
        }

        Log.d(LogTags.TAG, "no write_external_storage");
        return false;
    }
}
