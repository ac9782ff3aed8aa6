/*
 * Builds dialogs wrapped in a theme chosen by API level, and dismisses dialogs without letting
 * failures escape. Both factories use the same ladder: the device-default theme from API 14, Holo
 * from 11 to 13, and the base dialog theme below that.
 */
package com.lanviza.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.ContextThemeWrapper;

public class DialogUtils {
    public static void dismissSafely(DialogInterface dialog) {
        if (dialog != null) {
            try {
                // Any Throwable from dismiss is swallowed, so callers need no try block; a null
                // dialog is skipped.
                dialog.dismiss();
            } catch (Throwable ignored) {
                // Do nothing if dismissing throws anything.
            }
        }
    }

    public static ProgressDialog createProgressDialog(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Wrapping the context applies the theme to this dialog alone and leaves the caller's
            // context theme unchanged.
            return new ProgressDialog(new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Dialog));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new ProgressDialog(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog));
        } else {
            return new ProgressDialog(new ContextThemeWrapper(context, android.R.style.Theme_Dialog));
        }
    }

    /**
     * Same API ladder as createProgressDialog; the caller sets the content and calls create or
     * show.
     */
    public static AlertDialog.Builder createAlertDialogBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Dialog));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog));
        } else {
            return new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Dialog));
        }
    }
}
