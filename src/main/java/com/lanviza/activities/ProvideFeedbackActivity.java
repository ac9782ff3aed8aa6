/*
 * Runs the feedback screen. onCreate builds a FeedbackScreen from the starter's extras: the
 * options, a string passed as the form's email, an optional screenshot decoded from a file path,
 * an int count and the footer flag. It also keeps the app's FeedbackVerifier. onSendClick checks
 * the form, collects the text, the email and whatever extras are present, then posts them through
 * ServerClient. When no network is connected or the post fails, it hands them to FeedbackStore
 * instead; both outcomes end in close. The remaining callbacks switch FeedbackScreen between the
 * form and the screenshot editor.
 */
package com.lanviza.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.lanviza.FeedbackOptions;
import com.lanviza.FeedbackVerifier;
import com.lanviza.LogTags;
import com.lanviza.activities.feedback.FeedbackActionListener;
import com.lanviza.activities.feedback.FeedbackScreen;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.library.http.HttpParams;
import com.lanviza.localization.BaseTranslations;
import com.lanviza.localization.TranslationFactory;
import com.lanviza.modules.feedback.FeedbackStore;
import com.lanviza.transport.api.ServerClient;
import com.lanviza.utils.BitmapUtils;
import com.lanviza.utils.Constants;
import com.lanviza.utils.DialogUtils;
import com.lanviza.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The feedback screen. Everything it sends comes from the starter's Intent extras; the screenshot
 * comes as the path of a file in the app's files dir.
 */
public class ProvideFeedbackActivity extends Activity implements FeedbackActionListener {

    private FeedbackScreen feedbackView;
    private FeedbackVerifier verifier;
    private ProgressDialog progressDialog;
    /**
     * Translations for this screen's own texts; a verifier's message is shown as the verifier
     * returns it.
     */
    private BaseTranslations $;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(LogTags.TAG, Constants.ENCODED_39);
        $ = TranslationFactory.create(this);
        Intent intent = getIntent();
        // Null when the starter set no verifier; then only the built-in checks run.
        verifier = (FeedbackVerifier) intent.getSerializableExtra(Constants.ENCODED_21);
        String screenshotPath = intent.getStringExtra(Constants.ENCODED_26);
        // No path means no screenshot; decodeFile also returns null for a file it cannot decode,
        // and the form is then built with a null bitmap.
        Bitmap screenshot = screenshotPath == null ? null : BitmapFactory.decodeFile(screenshotPath);
        // getBooleanExtra yields a primitive, so FeedbackScreen's Boolean footer parameter, which
        // it unboxes, is never null here.
        feedbackView = new FeedbackScreen(this, (FeedbackOptions) intent.getSerializableExtra(Constants.ENCODED_20),
                intent.getStringExtra(Constants.ENCODED_24), screenshot, this, intent.getIntExtra(Constants.FEEDBACK_FILE, 0),
                intent.getBooleanExtra(Constants.DISABLE_FOOTER_EXTRA, false));
        setContentView(feedbackView);
    }

    /**
     * The header's send icon.
     */
    @Override
    public void onSendClick(View view) {
        String email = feedbackView.getEmailField().getText().toString();
        String text = feedbackView.getFeedbackField().getText().toString();
        String error = null;
        // The built-in checks come first, and the verifier is asked only when they pass. For
        // example, text of "  " fails on trim, while a malformed email fails only when the
        // VERIFY_EMAIL extra is true.
        if (text.trim().isEmpty() || (getIntent().getBooleanExtra(Constants.VERIFY_EMAIL, false) && !StringUtils.isValidEmail(email))) {
            error = $.translate("Please fill in the form");
        } else if (verifier != null) {
            error = verifier.verify(email, text);
        }
        // On any error nothing is sent and the screen stays open for another try.
        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            feedbackView.resetHeader();
            return;
        }

        // Only extras present in the Intent become fields, so absent ones are left out rather than
        // sent as null.
        final Map<String, String> fields = new HashMap<String, String>();
        fields.put("text", text);
        fields.put("email", email);
        putExtra(fields, "timestamp", Constants.ENCODED_18);
        putExtra(fields, "sessionToken", Constants.ENCODED_23);
        putExtra(fields, "userId", Constants.ENCODED_24);
        putExtra(fields, "sessionAttributes", Constants.ENCODED_22);
        putExtra(fields, "deviceData", Constants.ENCODED_35);
        putExtra(fields, Constants.APP_TOKEN_KEY, Constants.ENCODED_29);
        // The JPEG is encoded once and the same bytes serve the upload and the stored copy. It is
        // null when the user hid the screenshot or there is none.
        final byte[] screenshot = feedbackView.isScreenshotHidden() || feedbackView.getScreenshot() == null
                ? null : BitmapUtils.toJpegBytes(feedbackView.getScreenshot(), BitmapUtils.JPEG_QUALITY);

        progressDialog = DialogUtils.createProgressDialog(this);
        progressDialog.setMessage($.translate("Sending feedback.."));
        progressDialog.show();

        // getActiveNetworkInfo returns null when no network is active; in that case, as when the
        // network is not connected, the feedback is stored instead of posted.
        NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            storeFeedback(fields, screenshot);
            return;
        }
        HttpParams params = new HttpParams(fields);
        if (screenshot != null) {
            params.put("screenshot", new ByteArrayInputStream(screenshot));
        }
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onSuccess(String body) {
                Log.v(LogTags.TAG, Constants.ENCODED_40);
                close();
            }

            @Override
            public void onFailure(Throwable error, String body) {
                // A failed post falls back to the same storage path, with the same fields and
                // screenshot bytes.
                storeFeedback(fields, screenshot);
            }
        };
        // As FeedbackStore does, feedback without a session goes to the anonymous method.
        ServerClient client = new ServerClient(getIntent().getStringExtra(Constants.ENCODED_28));
        // sessionToken is present only when putExtra found its extra, so this chooses between the
        // session and the anonymous request.
        if (fields.containsKey("sessionToken")) {
            client.sendFeedback(params, callback);
        } else {
            client.sendAnonymousReport(params, callback);
        }
    }

    /**
     * Copies one string extra under a field name, skipping it when the extra is missing.
     */
    private void putExtra(Map<String, String> fields, String name, String extraKey) {
        String value = getIntent().getStringExtra(extraKey);
        if (value != null) {
            fields.put(name, value);
        }
    }

    /**
     * Kept in the files dir until FeedbackStore sends it with a later session.
     */
    private void storeFeedback(Map<String, String> fields, byte[] screenshot) {
        Log.w(LogTags.TAG, Constants.ENCODED_42);
        // The third argument comes from another of the starter's extras, unchanged.
        FeedbackStore.saveFeedback(fields, screenshot, getIntent().getStringExtra(Constants.ENCODED_37));
        // Storing also ends in close, so the user sees the same thanks whether the feedback was
        // posted or kept.
        close();
    }

    private void close() {
        DialogUtils.dismissSafely(progressDialog);
        Toast.makeText(this, $.translate("Thank you for your feedback"), Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * The header's left icon.
     */
    @Override
    public void onPreviewClick(View view) {
        Log.v(LogTags.TAG, Constants.ENCODED_41);
        // Leaves without sending anything; onBackPressed reuses this when the form is showing.
        finish();
    }

    @Override
    public void onScreenshotClick(View view) {
        feedbackView.showDrawing();
    }

    @Override
    public void onSubmit() {
        // Confirming in the editor keeps the strokes in the screenshot that a later send uses.
        feedbackView.applyDrawing();
    }

    @Override
    public void onCancel() {
        // Discarding returns to the last applied screenshot and shows the form again.
        feedbackView.resetScreenshot();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves the editor; only from the form does it close the screen.
        if (feedbackView.isDrawingVisible()) {
            feedbackView.showForm();
        } else {
            onPreviewClick(null);
        }
    }
}
