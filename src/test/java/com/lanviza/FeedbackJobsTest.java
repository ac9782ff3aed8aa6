/*
 * Drives the SDK's feedback form, shake prompt, floating button, offline feedback store,
 * auto-update flow and distribution-status query against the harness's local server, then asserts
 * what each request carries. Most tests start a session with begin, which returns its token. They
 * reach the feedback screen through sendFromScreen, which takes the next activity the app started
 * and builds it with Robolectric. They then poll the server with awaitFeedback for the first
 * request of the method the feedback should use. The auto-update tests share listen, which records
 * listener callbacks in order, and acceptUpdate, which provokes the update offer and confirms it.
 */
package com.lanviza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.activities.feedback.FeedbackView;
import com.lanviza.activities.feedback.FeedbackScreen;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.library.http.HttpParams;
import com.lanviza.localization.TranslationFactory;
import com.lanviza.modules.feedback.FeedbackStore;
import com.lanviza.transport.api.ServerClient;
import com.lanviza.utils.Constants;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/** Jobs 9 (feedback), 10 (auto-update) and 11 (distribution). */
public class FeedbackJobsTest extends AppHarness {

    /** Waits for the feedback screen the SDK starts, opens it and sends the text from it. */
    private static ProvideFeedbackActivity sendFromScreen(String text) throws InterruptedException {
        // A one-slot array lets the await lambda keep the intent it polls for, since a lambda can
        // only capture effectively final locals; polling ends at the first non-null started
        // activity.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // setup() takes the activity through create, start and resume, so its content view exists
        // before it is searched.
        ProvideFeedbackActivity screen = Robolectric.buildActivity(ProvideFeedbackActivity.class, started[0]).setup().get();
        // The first child of the content frame is cast to FeedbackScreen; if the activity lays out
        // anything else first, the cast throws ClassCastException.
        FeedbackScreen view = (FeedbackScreen) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        view.getFeedbackField().setText(text);
        ArrayList<View> send = new ArrayList<>();
        // The send control is found by its content description rather than an id; get(0) throws if
        // no view carries that description, so a changed description fails the test here.
        view.findViewsWithText(send, FeedbackView.SEND_FEEDBACK_DESCRIPTION, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        send.get(0).performClick();
        // The activity is returned so callers can check whether sending finished it.
        return screen;
    }

    /**
     * Blocks until the server holds at least one request of the method for this token, then
     * returns the text field of the earliest one; later requests are ignored.
     */
    private String awaitFeedback(String sessionToken, String method) throws InterruptedException {
        await(() -> !server.getRequests(sessionToken, method).isEmpty());
        return server.getRequests(sessionToken, method).get(0).fields.get("text");
    }

    @Test
    public void feedbackFormSendsWhatTheAppsVerifierLetsThrough() throws Exception {
        String token = begin("");
        FeedbackOptions options = new FeedbackOptions.Builder().build();
        LanviZa.setFeedbackOptions(options);
        // The verifier returns a message to reject a submission and null to accept it, so "It
        // broke!" is refused and "It broke" passes.
        LanviZa.setFeedbackVerifier((email, text) -> text.contains("!") ? "No shouting" : null);
        LanviZa.showFeedbackForm(activity, APP_TOKEN, false);
        ProvideFeedbackActivity screen = sendFromScreen("It broke!");
        // The toast is posted through the main looper, which is drained before the latest toast is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No shouting", ShadowToast.getTextOfLatestToast());
        // A rejected send leaves the screen open.
        assertFalse(screen.isFinishing());
        // The options given to setFeedbackOptions reach the screen as a serializable intent extra
        // under this constant key.
        assertEquals(options, screen.getIntent().getSerializableExtra(Constants.ENCODED_20));

        // A second form is opened because the first one stayed on screen after the rejection.
        LanviZa.showFeedbackForm(activity, APP_TOKEN, false);
        sendFromScreen("It broke");
        assertEquals("It broke", awaitFeedback(token, Constants.FEEDBACK_METHOD));
        // Besides the text field, the accepted request carries a screenshot part.
        assertTrue(server.getRequests(token, Constants.FEEDBACK_METHOD).get(0).parts.containsKey("screenshot"));
    }

    @Test
    public void feedbackFormWithoutASessionIsSentAnonymously() throws Exception {
        // No begin here, so there is no session: the feedback goes out under the anonymous method
        // with an empty token.
        LanviZa.showFeedbackForm(activity, APP_TOKEN, false);
        sendFromScreen("No session");
        assertEquals("No session", awaitFeedback("", Constants.ANONYMOUS_FEEDBACK_METHOD));
    }

    @Test
    @Config(qualifiers = "pt")
    public void aShakeAsksInTheAppsLanguageThenOpensTheFeedbackScreen() throws Exception {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // move pushes one accelerometer reading, given as x, y and z, to every listener registered
        // on the fake sensor.
        Consumer<float[]> move = g -> shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, g).build(), accelerometer);
        String token = begin("shake");
        // Gravity alone on z is a device at rest and must not prompt; the next reading adds 30 on
        // x and 10 on y, which the test expects to count as a shake.
        move.accept(new float[]{0, 0, 9.8f});
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        move.accept(new float[]{30, 10, 9.8f});
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The pt qualifier sets Portuguese as the locale, so the translated question must differ
        // from the English source and must be the dialog's message.
        String english = "Would you like to provide feedback?", question = TranslationFactory.create(activity).translate(english);
        assertNotEquals(english, question);
        assertEquals(question, ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Confirming the prompt starts the feedback screen, which sendFromScreen then picks up.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        sendFromScreen("Shaken");
        assertEquals("Shaken", awaitFeedback(token, Constants.FEEDBACK_METHOD));
    }

    @Test
    public void theServersBlinkingDotOptionAddsAFeedbackButton() throws Exception {
        String token = begin("blinking-dot");
        // The activity is cycled through pause and resume before the button is looked for; the
        // test expects it as the decor view's last child, shown and an ImageView.
        app.pause().resume();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View button = decor.getChildAt(decor.getChildCount() - 1);
        assertTrue(button instanceof ImageView && button.getVisibility() == View.VISIBLE);
        // Clicking the button opens the feedback screen in the same way the shake prompt does.
        button.performClick();
        sendFromScreen("From the button");
        assertEquals("From the button", awaitFeedback(token, Constants.FEEDBACK_METHOD));
    }

    @Test
    public void sendFeedbackPostsTheTextInTheSession() throws Exception {
        String token = begin("");
        // sendFeedback posts without any screen, so there is no started activity to wait for.
        LanviZa.sendFeedback("Plain text");
        assertEquals("Plain text", awaitFeedback(token, Constants.FEEDBACK_METHOD));
    }

    @Test
    public void feedbackStoredWhileTheServerIsDownIsSentLater() throws Exception {
        String token = begin("");
        // With the server stopped the send cannot be delivered, yet the screen still finishes and
        // one entry is counted in the files directory.
        server.stop();
        LanviZa.showFeedbackForm(activity, APP_TOKEN, false);
        ProvideFeedbackActivity screen = sendFromScreen("Offline");
        await(screen::isFinishing);
        String filesDir = activity.getFilesDir().getAbsolutePath();
        assertEquals(1, FeedbackStore.countStoredFeedback(filesDir));

        server.start();
        // Once the server is back, sendPendingFeedback delivers the stored text; the entry is
        // expected to be removed after delivery, so the count is polled until it reaches zero.
        LanviZa.sendPendingFeedback();
        assertEquals("Offline", awaitFeedback(token, Constants.FEEDBACK_METHOD));
        await(() -> FeedbackStore.countStoredFeedback(filesDir) == 0);
    }

    /** Records the listener's auto-update callbacks by name. */
    private static List<String> listen() {
        // Callbacks not overridden here add nothing, so the list holds only these five names, in
        // the order the SDK calls them.
        List<String> calls = new ArrayList<>();
        LanviZa.addSessionStateListener(new SessionStateListener() {
            @Override public void onSessionStarted(String url) { calls.add("started"); }
            @Override public void onAutoUpdateAvailable(JSONObject info) { calls.add("available"); }
            @Override public void onAutoUpdateDownloadStarted() { calls.add("downloading"); }
            @Override public void onAutoUpdateDownloadCompleted() { calls.add("downloaded"); }
            @Override public void onAutoUpdateDownloadFailed() { calls.add("download failed"); }
        });
        return calls;
    }

    /** Begins against a 101 reply, answers Yes and runs the AutoUpdateActivity it starts. */
    private AutoUpdateActivity acceptUpdate() throws InterruptedException {
        // The next session-start request is answered with code 101, which these tests expect to
        // bring up the update offer as an alert dialog.
        server.failNext(Constants.TIMEOUT_REQUEST_METHOD, 101);
        LanviZa.begin(activity, APP_TOKEN);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Yes starts AutoUpdateActivity; the main looper is drained so that start is recorded
        // before it is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The intent the dialog started is built and set up, so the activity runs its create,
        // start and resume steps.
        return Robolectric.buildActivity(AutoUpdateActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    @Test
    public void anUpdateOfferDownloadsTheBuildAndHandsItToTheInstaller() throws Exception {
        // The stand-in serves the build as a file uploaded to it earlier.
        byte[] build = {1, 2, 3};
        String[] reply = {null};
        HttpParams upload = new HttpParams();
        upload.put("sessionToken", "earlier");
        upload.put("file", new ByteArrayInputStream(build), "app.apk", "application/octet-stream");
        // The upload response is JSON whose url field becomes the update's download address, so
        // the download returns exactly these three bytes.
        new ServerClient(server.getBaseUrl()).sendFile(upload, new HttpCallback() {
            @Override public void onSuccess(String body) { reply[0] = body; }
        });
        await(() -> reply[0] != null);
        server.setUpdate("2.0", new JSONObject(reply[0]).getString("url"), false);
        PackageInfo app = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        // REQUEST_INSTALL_PACKAGES is appended to the requested permissions, and the parallel
        // flags array grows by one with it; copyOf leaves the new flag 0.
        int n = app.requestedPermissions.length;
        app.requestedPermissions = Arrays.copyOf(app.requestedPermissions, n + 1);
        app.requestedPermissions[n] = "android.permission.REQUEST_INSTALL_PACKAGES";
        app.requestedPermissionsFlags = Arrays.copyOf(app.requestedPermissionsFlags, n + 1);
        // The listener is added before acceptUpdate, so its first entry is the offer.
        List<String> calls = listen();

        AutoUpdateActivity update = acceptUpdate();
        await(update::isFinishing);
        // No "started" entry appears, because the 101 reply meant the first start produced no
        // session.
        assertEquals(Arrays.asList("available", "downloading", "downloaded"), calls);
        Intent installer = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The installer gets a VIEW intent on a file whose bytes must equal the uploaded build, so
        // the download wrote it unchanged.
        assertArrayEquals(build, Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
    }

    @Test
    public void withoutTheInstallPermissionTheUpdateFailsAndTheSessionRestarts() throws Exception {
        List<String> calls = listen();
        // Here the package does not request the install permission, so the download fails; the
        // listener then sees a session start, and exactly one session token reaches the server.
        acceptUpdate();
        await(() -> calls.contains("started"));
        assertEquals(Arrays.asList("available", "download failed", "started"), calls);
        assertEquals(1, server.getSessionTokens().size());
    }

    @Test
    public void distributionStatusComesFromTheServer() throws Exception {
        // The server reports the app's distribution as enabled, with a download url under its own
        // base url.
        server.setDistribution(APP_TOKEN, true, server.getBaseUrl() + "build");
        List<DistributionStatus> answers = new ArrayList<>();
        // The status arrives through a callback, so the list is polled until one answer is added.
        LanviZa.getDistributionStatus(activity, APP_TOKEN, answers::add);
        await(() -> !answers.isEmpty());
        assertTrue(answers.get(0).isEnabled());
        assertEquals(server.getBaseUrl() + "build", answers.get(0).getAutoUpdateDownloadUrl());
    }

    @Test
    public void distributionStatusWithoutAContextIsOnlyLogged() {
        // With a null context the callback must never run, so it throws if called; no log request
        // reaches the server under an empty token either.
        LanviZa.getDistributionStatus(null, APP_TOKEN, status -> { throw new AssertionError(); });
        assertTrue(server.getRequests("", Constants.LOGS_METHOD).isEmpty());
    }
}
