/*
 * Exercises UpdateDialog, which builds an AlertDialog from a JSON reply that offers a newer
 * version. show gives it a reply with fail status, code 101, version 2.7, a download URL and the
 * mandatory flag, shows it on an activity and returns the latest Robolectric alert. The listener
 * collects the flags passed to onResult, so the tests can tell a started download from a
 * dismissal.
 */
package com.lanviza.session.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.utils.Constants;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The offer made from a code-101 reply. */
@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {

    private final List<Integer> results = new ArrayList<>();
    /**
     * Only onResult is recorded; getFlags returns null and the download callbacks do nothing.
     */
    private final UpdateDialog dialog = new UpdateDialog(new UpdateDialog.Listener() {
        @Override
        public void onResult(int flags) {
            results.add(flags);
        }

        @Override
        public Integer getFlags() {
            return null;
        }

        @Override
        public void onDownloadCompleted() {
        }

        @Override
        public void onDownloadStarted() {
        }
    });

    private AlertDialog show(Activity activity, boolean mandatory) throws Exception {
        dialog.setResponse(new JSONObject().put(Constants.STATUS, Constants.FAIL).put(Constants.CODE, 101)
                .put(Constants.NEW_VERSION, "2.7").put(Constants.DOWNLOAD_URL, "http://127.0.0.1:1/build")
                .put(Constants.IS_UPGRADE_MANDATORY, mandatory));
        dialog.show(activity, false);
        shadowOf(Looper.getMainLooper()).idle();
        // getLatestAlertDialog returns the most recently shown alert, so each call to show yields
        // the dialog it just opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void yesStartsTheDownloadAndNoReportsADismissal() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog alert = show(activity, false);
        // The message has to name the offered version.
        assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString().contains("2.7"));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts AutoUpdateActivity and reports no result.
        assertEquals(AutoUpdateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(results.isEmpty());

        show(activity, false).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button reports one result with the flag value 2, after which the dialog is
        // no longer showing.
        assertEquals(List.of(2), results);
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void aMandatoryUpdateOffersNoRefusal() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // getButton still returns the negative button for a mandatory update, so the refusal is
        // hidden rather than left out.
        assertTrue(show(activity, true).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() != android.view.View.VISIBLE);
    }
}
