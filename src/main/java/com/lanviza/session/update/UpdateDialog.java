package com.lanviza.session.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.localization.BaseTranslations;
import com.lanviza.localization.TranslationFactory;
import com.lanviza.utils.Constants;
import com.lanviza.utils.DialogUtils;

import org.json.JSONObject;

/**
 * Offers the build named in a code-101 reply. The offer stays pending until it is answered, so a
 * dismissed window is shown again on the next activity.
 */
public class UpdateDialog {

    /**
     * Result flags: 2 the user declined, 1 the download failed.
     */
    public interface Listener {
        void onResult(int flags);

        /**
         * Intent flags for the installer, or null to keep the default.
         */
        Integer getFlags();

        void onDownloadCompleted();

        void onDownloadStarted();
    }

    /**
     * AutoUpdateActivity reports through the listener of the last dialog made.
     */
    private static Listener activeListener;
    private final Listener listener;
    private JSONObject response;
    private AlertDialog dialog;
    private boolean showing = false;

    public UpdateDialog(Listener listener) {
        this.listener = listener;
        activeListener = listener;
    }

    public static Listener getListener() {
        return activeListener;
    }

    public void setResponse(JSONObject response) {
        this.response = response;
    }

    public JSONObject getUpdateInfo() {
        return response;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Closes the window only; the offer stays pending.
     */
    public void dismiss() {
        DialogUtils.dismissSafely(dialog);
        dialog = null;
    }

    /**
     * Without an activity or in the background the offer only waits for the next resume.
     */
    public void show(final Activity activity, boolean inBackground) {
        showing = true;
        dismiss();
        if (activity == null || inBackground) return;

        BaseTranslations $ = TranslationFactory.create(activity);
        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(activity)
                .setTitle($.translate("New version is available!"))
                .setMessage($.translate("Would you like to download and install version") + " " + response.optString(Constants.NEW_VERSION) + "?")
                .setCancelable(false)
                .setPositiveButton($.translate("Yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        showing = false;
                        activity.startActivity(new Intent(activity, AutoUpdateActivity.class)
                                .putExtra(Constants.DOWNLOAD_URL, response.optString(Constants.DOWNLOAD_URL)));
                    }
                });
        if (!response.optBoolean(Constants.IS_UPGRADE_MANDATORY)) {
            builder.setNegativeButton($.translate("No"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    showing = false;
                    listener.onResult(2);
                }
            });
        }
        dialog = builder.show();
    }
}
