/*
 * Turns the feedback button, shakes and direct calls into a launch of ProvideFeedbackActivity.
 * Shake detection is an accelerometer listener, registered by enableShake and again on each resume
 * while enabled, and removed on pause or disableShake. onSensorChanged converts readings to g,
 * ignores weak or too-close readings and calls show(true), which first asks in a dialog; the
 * button calls show(false), which skips the question. Both paths end in captureAndStart, which
 * asks ScreenshotTask for one capture and then start, which saves it as a PNG and packs it with
 * session data into the intent.
 */
package com.lanviza.session.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.View;

import com.lanviza.FeedbackOptions;
import com.lanviza.FeedbackVerifier;
import com.lanviza.LogTags;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.capture.CaptureListener;
import com.lanviza.capture.CaptureResult;
import com.lanviza.capture.ScreenshotTask;
import com.lanviza.core.ActivityTracker;
import com.lanviza.core.SessionInfo;
import com.lanviza.localization.BaseTranslations;
import com.lanviza.localization.TranslationFactory;
import com.lanviza.modules.feedback.FeedbackStore;
import com.lanviza.options.Config;
import com.lanviza.transport.ui.FeedbackButton;
import com.lanviza.utils.BitmapUtils;
import com.lanviza.utils.Constants;
import com.lanviza.utils.DialogUtils;
import com.lanviza.utils.FileUtils;

import java.io.File;

/**
 * Opens the feedback screen for the running session: on request, from the feedback button, or
 * when the device is shaken. Not the form view of activities.feedback, which that screen shows.
 */
public class FeedbackForm implements SensorEventListener {

    /**
     * Acceleration, in g, that counts as a shake.
     */
    private static final float SHAKE_THRESHOLD = 2.7f;
    /**
     * Readings this close to the last shake belong to it.
     */
    private static final long SHAKE_INTERVAL_MS = 1000;
    /**
     * A fixed name, so each capture overwrites the last one.
     */
    private static final String SCREENSHOT_FILE = "lanviza-screenshot.png";

    private final ActivityTracker activityTracker;
    private final SessionInfo sessionInfo;
    private final Context context;
    private final SensorManager sensorManager;
    /**
     * Options and verifier go into the intent as set; they are null if their setters were never
     * called.
     */
    private FeedbackOptions options;
    private FeedbackVerifier verifier;
    /**
     * Lets onActivityResumed tell whether to register the accelerometer again.
     */
    private boolean shakeEnabled = false;
    /**
     * Shakes that reached show(true); never reset, so the limit covers this instance's whole life.
     */
    private int shakes = 0;
    /**
     * Time of the last accepted shake, used to drop readings less than a second after it.
     */
    private long lastShakeTime = 0;
    /**
     * The stored-feedback count from the last refresh, handed to the screen.
     */
    private int unsentCount = 0;
    /**
     * Non-null while a shake prompt is open, which blocks a second prompt.
     */
    private DialogInterface dialog;

    public FeedbackForm(ActivityTracker activityTracker, SessionInfo sessionInfo, Context context, SensorManager sensorManager) {
        this.activityTracker = activityTracker;
        this.sessionInfo = sessionInfo;
        this.context = context;
        this.sensorManager = sensorManager;
        // The button skips the question and goes straight to capture.
        FeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(false);
            }
        });
        // Counted up front; start counts again before each launch.
        refresh();
    }

    public void setOptions(FeedbackOptions options) {
        this.options = options;
    }

    public void setVerifier(FeedbackVerifier verifier) {
        this.verifier = verifier;
    }

    public void enableShake() {
        shakeEnabled = true;
        // Registers right away too, not only on the next resume.
        registerShake();
    }

    public void disableShake() {
        shakeEnabled = false;
        // Unregistering with only the listener removes it from every sensor.
        sensorManager.unregisterListener(this);
    }

    public void onActivityResumed() {
        if (shakeEnabled) {
            registerShake();
        }
    }

    public void onActivityPaused() {
        // Stops the sensor while in the background; a resume registers it again only if shake is
        // enabled.
        sensorManager.unregisterListener(this);
    }

    private void registerShake() {
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Recounts the feedback stored for a later send; the screen shows the count.
     */
    public void refresh() {
        unsentCount = FeedbackStore.countStoredFeedback(sessionInfo.getFilesDirPath());
    }

    public void dismiss() {
        DialogUtils.dismissSafely(dialog);
        dialog = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Dividing by standard gravity gives g, so a device at rest reads about 1.
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        long now = System.currentTimeMillis();
        // (0, 0, 9.81) is about 1 g and is ignored; (20, 15, 10) is about 2.75 g and counts when a
        // second has passed since the last shake. Ignored readings do not move the window.
        if (Math.sqrt(gX * gX + gY * gY + gZ * gZ) < SHAKE_THRESHOLD || now - lastShakeTime < SHAKE_INTERVAL_MS) {
            return;
        }
        lastShakeTime = now;
        // Each shake asks once; after max-shakes-allowed of them shaking asks no more.
        if (shakes < sessionInfo.getConfig().getMaxShakesAllowed()) {
            shakes++;
            // The shake is counted even when show returns early because no activity is current or
            // a prompt is already open.
            show(true);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * A shake first asks whether to give feedback; then one screenshot is taken and the feedback
     * screen opens with it.
     */
    public void show(boolean shake) {
        Activity activity = activityTracker.getCurrentActivity();
        if (!shake) {
            captureAndStart();
            return;
        }
        // A dialog needs an activity to host it, and an open prompt must not be doubled.
        if (activity == null || dialog != null) return;
        Log.v(LogTags.TAG, Constants.ENCODED_38);
        BaseTranslations $ = TranslationFactory.create(activity);
        dialog = DialogUtils.createAlertDialogBuilder(activity)
                .setMessage($.translate("Would you like to provide feedback?"))
                .setPositiveButton($.translate("Yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Cleared before capturing so a later shake can prompt again.
                        dialog = null;
                        captureAndStart();
                    }
                })
                .setNegativeButton($.translate("No"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Declining only closes the prompt; the shake still counts toward the
                        // limit.
                        dialog = null;
                    }
                })
                .show();
    }

    private void captureAndStart() {
        ScreenshotTask.scheduleOnce(sessionInfo, activityTracker, new CaptureListener() {
            @Override
            public void onCaptured(CaptureResult result) {
                // A null result or a null bitmap both open the screen with no screenshot.
                start(result == null ? null : result.getBitmap());
            }
        });
    }

    /**
     * The screenshot is too large for an Intent extra, so it goes through a file in the files
     * dir.
     */
    private void start(Bitmap screenshot) {
        // Counts again so feedback stored since the last count is included.
        refresh();
        Config config = sessionInfo.getConfig();
        // NEW_TASK is required to start an activity from a context that may not be an activity.
        Intent intent = new Intent(context, ProvideFeedbackActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (screenshot != null) {
            File file = new File(context.getFilesDir(), SCREENSHOT_FILE);
            FileUtils.trySaveBytes(file, BitmapUtils.toPngBytes(screenshot));
            intent.putExtra(Constants.ENCODED_26, file.getAbsolutePath());
        }
        intent.putExtra(Constants.ENCODED_20, options);
        intent.putExtra(Constants.ENCODED_21, verifier);
        intent.putExtra(Constants.VERIFY_EMAIL, config.isVerifyEmail());
        intent.putExtra(Constants.DISABLE_FOOTER_EXTRA, config.isDisableFeedbackFooter());
        intent.putExtra(Constants.FEEDBACK_FILE, unsentCount);
        // Seconds since the session started, as SessionManager.sendFeedback sends it.
        intent.putExtra(Constants.ENCODED_18, String.valueOf((System.currentTimeMillis() - sessionInfo.getSessionStartTime()) / 1000f));
        // The session token is added only while a session is active, so the extra is missing
        // otherwise.
        if (sessionInfo.isSessionActive()) {
            intent.putExtra(Constants.ENCODED_23, sessionInfo.getSession().getSessionToken());
        }
        intent.putExtra(Constants.ENCODED_24, sessionInfo.getUserId());
        // User attributes and device data travel as strings built with toString.
        intent.putExtra(Constants.ENCODED_22, sessionInfo.getUserAttributes().toString());
        intent.putExtra(Constants.ENCODED_35, sessionInfo.getDeviceData().toString());
        intent.putExtra(Constants.ENCODED_29, sessionInfo.getAppToken());
        intent.putExtra(Constants.ENCODED_28, sessionInfo.getServerClient().getServerUrl());
        intent.putExtra(Constants.ENCODED_37, sessionInfo.getFilesDirPath());
        context.startActivity(intent);
    }
}
