/*
 * Runs the client side of a recording session. Public calls such as begin, stop, pause and the
 * feedback, metric and attribute setters land here, and a start request goes to the server
 * endpoint. The JSON reply then decides whether the session starts, an update dialog appears, the
 * endpoint moves or the start fails. After a start, installHooks puts the samplers, view scan,
 * timeout, crash report and screenshot tasks on the session's Timer, all feeding the shared
 * EventQueue, while activity lifecycle callbacks pause, resume and time out the session in the
 * background. The canStart flag blocks a second start until the request finishes, and stopSession
 * tears the recorders down and swaps in a fresh SessionState.
 */
package com.lanviza.session;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.lanviza.DistributionStatusListener;
import com.lanviza.FeedbackOptions;
import com.lanviza.FeedbackVerifier;
import com.lanviza.LogTags;
import com.lanviza.Options;
import com.lanviza.SessionStateListener;
import com.lanviza.LanviZa;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.buildinfo.BuildInfoHandler;
import com.lanviza.capture.CaptureListener;
import com.lanviza.capture.CaptureResult;
import com.lanviza.capture.ScreenshotTask;
import com.lanviza.capture.ViewHider;
import com.lanviza.crash.LastScreenshotSender;
import com.lanviza.crash.CrashHandler;
import com.lanviza.crash.CrashListener;
import com.lanviza.crash.CrashSender;
import com.lanviza.crash.CrashStateTracker;
import com.lanviza.modules.developer.DeveloperLogReporter;
import com.lanviza.modules.distribution.DistributionChecker;
import com.lanviza.modules.feedback.FeedbackStore;
import com.lanviza.logging.LogFileReader;
import com.lanviza.logging.LogFilter;
import com.lanviza.logging.LogListener;
import com.lanviza.logging.LogReader;
import com.lanviza.logging.LogcatReader;
import com.lanviza.device.LibraryDetector;
import com.lanviza.device.ManifestChecker;
import com.lanviza.device.BatteryMonitor;
import com.lanviza.device.PeriodicNotifier;
import com.lanviza.metrics.ConnectivitySampler;
import com.lanviza.metrics.CpuSampler;
import com.lanviza.metrics.DiskSampler;
import com.lanviza.metrics.LocationSampler;
import com.lanviza.metrics.MainThreadDelayMonitor;
import com.lanviza.metrics.MemorySampler;
import com.lanviza.metrics.SignalSampler;
import com.lanviza.metrics.TrafficSampler;
import com.lanviza.metrics.TaskSampler;
import com.lanviza.metrics.WifiSampler;
import com.lanviza.modules.upload.FileUploader;
import com.lanviza.user.UserAttributes;
import com.lanviza.core.ActivityTracker;
import com.lanviza.core.SessionInfo;
import com.lanviza.core.SessionListener;
import com.lanviza.events.EncryptedLogEvent;
import com.lanviza.events.Event;
import com.lanviza.events.LogEvent;
import com.lanviza.events.MetaEvent;
import com.lanviza.events.ReasonMetaEvent;
import com.lanviza.events.SessionStoppedInBackgroundMetaEvent;
import com.lanviza.events.UpdatedFromOlderBuildMetaEvent;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.library.http.HttpParams;
import com.lanviza.modules.audio.AudioSample;
import com.lanviza.modules.audio.AudioSender;
import com.lanviza.options.Config;
import com.lanviza.options.OptionsParser;
import com.lanviza.event.EventQueue;
import com.lanviza.session.feedback.FeedbackForm;
import com.lanviza.session.update.UpdateDialog;
import com.lanviza.transport.api.NetworkStatus;
import com.lanviza.transport.api.ServerClient;
import com.lanviza.transport.api.ServerClientFactory;
import com.lanviza.transport.ui.FeedbackButton;
import com.lanviza.utils.AesCipher;
import com.lanviza.utils.Comparisons;
import com.lanviza.utils.Constants;
import com.lanviza.utils.DeviceInfo;
import com.lanviza.utils.Encryptor;
import com.lanviza.utils.ListenerDispatcher;
import com.lanviza.utils.NullEncryptor;
import com.lanviza.utils.PackageUtils;
import com.lanviza.utils.ProcessUtils;
import com.lanviza.utils.RandomBytes;
import com.lanviza.utils.RsaCipher;
import com.lanviza.utils.StackTraces;
import com.lanviza.utils.StackTraceStore;
import com.lanviza.utils.TouchHelper;
import com.lanviza.utils.ViewUtils;
import com.lanviza.utils.WindowUtils;

import java.io.File;
import java.net.URI;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Serves as the crash listener given to CrashHandler.install, so both didCrash overloads run on
 * whichever thread reports the crash.
 */
public class SessionManager implements CrashListener {

    /**
     * Log entries with this tag are never recorded; LogEventReceiver parses their value as a view
     * id and passes it to the view hider.
     */
    private static final String SECURE_VIEW_ID_KEY = "lanviza-secure-viewid";

    /**
     * Starting value of serverUrl; begin and setServerEndpoint replace it, and resolveServerUrl
     * may swap in a saved endpoint.
     */
    private static final String DEFAULT_SERVER_URL = "https://api.lanviza.com/services/";

    /**
     * Only written to the verbose log when a session start begins.
     */
    private static final String SDK_VERSION = "1.9.29";

    /**
     * The pending background stop check and the timer that fires it; startBackgroundTimer replaces
     * both, and cancelBackgroundTimer cancels them but clears only the timer.
     */
    private TimerTask backgroundTask;
    private Timer backgroundTimer;
    /**
     * Parsed feature set, null until loadFeatures first runs, which is why code reachable before a
     * start tests it for null.
     */
    private Config sessionOptions;
    /**
     * Built from the server reply on a successful start or on a plain failed start; while null,
     * getLimit and getCachedOptions read saved values through the static SessionPreferences
     * helpers.
     */
    SessionPreferences preferences;
    FeedbackForm feedbackForm;
    private FeedbackVerifier feedbackVerifier;
    private FeedbackOptions feedbackOptions;
    /**
     * Set only when a resumed activity gets a new button while the dot feature is off;
     * installHooks shows it once the feature is on.
     */
    private FeedbackButton.Handle feedbackWidget;
    private ActivityTracker lifecycleTracker;
    /**
     * Built per session start and cached; restartSession uses it directly, so it depends on an
     * earlier start having set it.
     */
    private RequestParams requestParamsBuilder;
    private String appToken;
    private LogReader logReader;
    private CrashSender crashReporter;
    /**
     * Captured at stop and passed as the previous session url when resumeSession restarts a
     * session.
     */
    private String lastSessionUrl;
    private AudioSender audioSender;
    private Context appContext;
    private SystemServices systemServices;
    private TrafficSampler trafficSampler;
    private LocationSampler locationRecorder;
    /**
     * Holds a screenshot provider given before the screenshot task exists; installHooks hands it
     * to the new task once and clears it.
     */
    private Runnable pendingRunnable;
    private ScreenshotTask screenshotTask;
    /**
     * Created on each session start, filled with samplers in installHooks and nulled at stop; a
     * null or paused value also makes ViewScanTask suspend the touch controls it installs.
     */
    PeriodicNotifier metricsTask;
    /**
     * Enforces the configured session length limit; reschedule returns a replacement task, so
     * callers reassign the field from its result.
     */
    private SessionLengthTask sessionLengthTask;
    private TimeoutTask timeoutTask;
    private DeviceInfo deviceInfoHelper = new DeviceInfo();
    String serverUrl = DEFAULT_SERVER_URL;
    private ServerClientFactory serverClientFactory = new ServerClientFactory();
    /// Current endpoint
    ServerClient serverClient = serverClientFactory.createClient(serverUrl);
    /**
     * One queue for the whole manager, handed to every sampler, reader and task; stopSession stops
     * it and a successful reply restarts it.
     */
    final EventQueue eventQueue = new EventQueue();
    private Options userSettings = new Options();
    final LogListener logListener = new LogEventReceiver();
    /**
     * Rebuilt every second by ViewScanTask and used as the lock for each pass over it, so pausing,
     * resuming and the paused check never see a half-filled list.
     */
    private List<TouchHelper.TouchControl> viewScanResults = new ArrayList<TouchHelper.TouchControl>();
    /**
     * After the update dialog ends, flag 2 or 3 tells listeners it was dismissed, flag 0, 1, 5 or
     * 7 tells them the download failed, and any flag then restarts the session with that flag as
     * the reason.
     */
    private UpdateDialog updateDialog = new UpdateDialog(new UpdateDialog.Listener() {
        @Override
        public void onResult(int flags) {
            if (flags == 2 || flags == 3) {
                for (final SessionStateListener listener : sessionListeners) {
                    listener.onAutoUpdateDismissed();
                }
            }
            if (flags == 1 || flags == 5 || flags == 0 || flags == 7) {
                for (final SessionStateListener listener : sessionListeners) {
                    listener.onAutoUpdateDownloadFailed();
                }
            }
            restartSession(flags);
        }

        @Override
        public Integer getFlags() {
            // Reads an override from the user option x-auto-update-setflags; a missing or
            // non-numeric value yields null instead of an exception, so the text 3 gives 3 and abc
            // gives null.
            Integer flags = null;
            String flagsString = userSettings.getString("x-auto-update-setflags", null);
            if (flagsString != null) {
                try {
                    flags = Integer.valueOf(flagsString);
                } catch (NumberFormatException e) {
                }
            }
            return flags;
        }

        @Override
        public void onDownloadCompleted() {
            for (final SessionStateListener listener : sessionListeners) {
                listener.onAutoUpdateDownloadCompleted();
            }
        }

        @Override
        public void onDownloadStarted() {
            for (final SessionStateListener listener : sessionListeners) {
                listener.onAutoUpdateDownloadStarted();
            }
        }
    });
    private List<SessionStateListener> sessionListeners = new ArrayList<SessionStateListener>();
    /**
     * stopSession replaces this with a new SessionState, so code that synchronizes on it locks
     * whichever instance is current at that moment.
     */
    private SessionState session = new SessionState();
    /**
     * Last reported screen name; setCurrentScreen compares against it to skip repeats.
     */
    private String currentScreen = null;
    /**
     * Set by the lifecycle callbacks; while it or paused is true, resumeSession returns at once.
     */
    private boolean inBackground = false;
    /**
     * Set only by pause() and cleared by resume(), so a foreground event can't undo an explicit
     * pause.
     */
    private boolean paused = false;
    /**
     * False from the moment a start or restart request is sent until the endpoint callback
     * finishes or a fail reply arrives, which keeps two starts from running at once.
     */
    boolean canStart = true;
    /**
     * Optional user filter applied after the built-in LogFilter; null lets every entry that passes
     * LogFilter through.
     */
    private LanviZa.LogEventFilter logEventFilter = null;
    /**
     * Null means log events go unencrypted; setPublicKey leaves an AesCipher after a good key or a
     * NullEncryptor after a bad one, and either value blocks a second setPublicKey.
     */
    private Encryptor cipher = null;
    /**
     * Queues the encrypted key announcement; run at each start and restart so every new session
     * gets it.
     */
    private Runnable encryptionInitTask = null;
    /**
     * How long the app may stay in the background before the session is stopped: 300000 ms, five
     * minutes, until a server reply overrides it.
     */
    long backgroundTimeoutMs = 300000L;
    /**
     * Fans lifecycle, session, crash, file and message callbacks out to the modules added in the
     * constructor.
     */
    ListenerDispatcher moduleRegistry = new ListenerDispatcher();
    /**
     * Holds user ids set through setUserId; startSessionWithUrl gives it the event queue as its
     * sink.
     */
    private final MethodTracker userIdTracker = new MethodTracker();

    /**
     * Receives activity callbacks from the ActivityTracker and routes them to the background
     * timer, the feedback form, the update dialog and the feedback button.
     */
    SessionListener lifecycleListener = new SessionListener() {
        @Override
        public void onAppBackground() {
            // The background marker is queued and flushed only for an active session, before
            // onBackgrounded starts the timer and pauses recorders.
            if (sessionContext.isSessionActive()) {
                eventQueue.addEventOfType(Event.APP_IN_BACKGROUND);
                eventQueue.flush();
            }
            onBackgrounded();
        }

        @Override
        public void onActivityResumed(Activity activity) {
            moduleRegistry.onActivityResumed(activity);
            if (feedbackForm != null) {
                feedbackForm.onActivityResumed();
            }
            // The dialog is dismissed on every pause, so it has to be shown again on the activity
            // that has just resumed.
            if (updateDialog.isShowing()) {
                logVerbose("Recreating NewVersionDialog onActivityResumed");
                updateDialog.show(activity, lifecycleTracker.isInBackground());
            }
            // Every other activity gets a feedback button with a fresh view id, and that id goes
            // to the view hider.
            if (!(activity instanceof ProvideFeedbackActivity)) {
                int viewId = ViewUtils.generateViewId();
                // With the dot feature on, the button is updated in place; otherwise the returned
                // handle is kept so installHooks can show it later.
                if (isFeedbackEnabled()) {
                    FeedbackButton.update(activity, viewId);
                } else {
                    feedbackWidget = FeedbackButton.attach(activity, viewId);
                }
                hideViewId(Integer.valueOf(viewId));
            }
        }

        @Override
        public void onAppForeground(Context context) {
            onForeground();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            moduleRegistry.onActivityPaused(activity);
            if (feedbackForm != null) {
                feedbackForm.onActivityPaused();
            }
            if (updateDialog.isShowing()) {
                updateDialog.dismiss();
            }
            // All feedback buttons are hidden on each pause; the next resume puts one back.
            FeedbackButton.hideAll();
        }

        @Override
        public void onScreenChanged(String name) {
            setCurrentScreen(name);
        }
    };

    /**
     * View of this manager's state handed to modules, samplers and tasks; most getters read the
     * live fields, so their values change as sessions start and stop.
     */
    final SessionInfo sessionContext = new SessionInfo() {
        @Override
        public long getSessionStartTime() {
            return getSession().getStartTime();
        }

        @Override
        public String getCurrentScreen() {
            return currentScreen;
        }

        @Override
        public String getAppToken() {
            return appToken;
        }

        @Override
        public String getPackageName() {
            return PackageUtils.getPackageName(appContext);
        }

        @Override
        public boolean isSessionActive() {
            // Active means started and, unless the limit is -1 for no cap, still under the length
            // limit; a session whose elapsed time equals the limit already counts as inactive.
            return getSession().isStarted() && (sessionOptions.getSessionLengthLimit() == -1L || session.getElapsedTime() < sessionOptions.getSessionLengthLimit());
        }

        @Override
        public String getServerUrl() {
            return serverUrl;
        }

        @Override
        public Config getConfig() {
            return sessionOptions;
        }

        @Override
        public SessionPreferences getPreferences() {
            return preferences;
        }

        @Override
        public String getUserId() {
            return attributeStore.getUserId();
        }

        @Override
        public SessionState getSession() {
            return session;
        }

        @Override
        public String getVersionCode() {
            return String.valueOf(PackageUtils.getVersionCode(appContext));
        }

        @Override
        public JSONObject getUserAttributes() {
            return attributeStore.getAttributes();
        }

        @Override
        public boolean isCrashHandlerInstalled() {
            return CrashHandler.isCrashing();
        }

        @Override
        public JSONObject getDeviceData() {
            return deviceInfoHelper.collect(appContext);
        }

        @Override
        public String getSessionLimit() {
            // Returns the tester id from getLimit as text when it is positive; zero or a negative
            // id gives null.
            int limit = getLimit(appContext);
            return limit > 0 ? String.valueOf(limit) : null;
        }

        @Override
        public String getSessionUrl() {
            return getSession().getSessionUrl();
        }

        @Override
        public ViewHider getViewHider() {
            return viewHider;
        }

        @Override
        public ServerClientFactory getServerClientFactory() {
            return serverClientFactory;
        }

        @Override
        public EventQueue getEventQueue() {
            return eventQueue;
        }

        @Override
        public String getVersionName() {
            return PackageUtils.getVersionName(appContext);
        }

        @Override
        public String getAppLabel() {
            String packageName = PackageUtils.getPackageName(appContext);
            return PackageUtils.getAppLabel(systemServices.packageManager, packageName);
        }

        @Override
        public String getFilesDirPath() {
            final File filesDir = appContext.getFilesDir();
            // A missing files directory gives null, and the crash, feedback and queue storage
            // paths are built from this value.
            return filesDir == null ? null : filesDir.getAbsolutePath();
        }

        @Override
        public Encryptor getEncryptor() {
            return cipher;
        }

        @Override
        public ServerClient getServerClient() {
            return serverClient;
        }

        @Override
        public String getBuildFlags() {
            return "0";
        }

        @Override
        public boolean isRecordingPaused() {
            return SessionManager.this.isRecordingPaused();
        }
    };

    /**
     * Shared by start and restart requests: onFinish reopens canStart, a reply goes to
     * handleSessionResponse, and a failed connection queues an event, switches the queue to
     * offline mode and tells the modules.
     */
    private HttpCallback endpointCallback = new HttpCallback() {
        @Override
        public void onFinish() {
            canStart = true;
        }

        @Override
        public void onSuccess(String s) {
            handleSessionResponse(s);
        }

        @Override
        public void onFailure(Throwable e, String message) {
            logVerbose("Could not connect to server endpoint " + serverUrl + ", setting event queue to offline mode");
            eventQueue.addEventOfType(1);
            eventQueue.enableOfflineMode();
            moduleRegistry.onOffline();
        }
    };

    private final LibraryDetector libraryDetector = new LibraryDetector();
    private final ManifestChecker manifestChecker = new ManifestChecker();
    private ViewHider viewHider = new ViewHider();
    private FileUploader fileUploader = new FileUploader(sessionContext);
    final UserAttributes attributeStore;
    private final CrashStateTracker appStatusChecker;

    /**
     * Registers the modules with the dispatcher; the attribute store and crash state tracker are
     * also kept in fields, since start and restart requests read them.
     */
    public SessionManager() {
        moduleRegistry.addListener(fileUploader);
        this.attributeStore = new UserAttributes(sessionContext);
        this.appStatusChecker = new CrashStateTracker();
        moduleRegistry.addListener(attributeStore);
        moduleRegistry.addListener(appStatusChecker);
        moduleRegistry.addListener(new DeveloperLogReporter(sessionContext));
        moduleRegistry.addListener(new LastScreenshotSender(sessionContext));
        moduleRegistry.addListener(new BatteryMonitor(sessionContext));
        moduleRegistry.addListener(new BuildInfoHandler(sessionContext));
    }

    /**
     * inBackground is cleared first because resumeSession returns early while it is set; the
     * background task is cancelled but kept, so resumeSession can still run its check directly.
     */
    private void onForeground() {
        inBackground = false;
        cancelBackgroundTimer();
        resumeSession();
    }

    /**
     * Schedules a single check backgroundTimeoutMs after going to the background; the task
     * captures the session's elapsed time at scheduling and compares against it when it runs.
     */
    private void startBackgroundTimer() {
        logVerbose("backgroundTimer started " + backgroundTimeoutMs + " (ms)");
        backgroundTimer = new Timer("lanviza-background-timer");
        backgroundTask = new TimerTask() {
            private long backgroundStartTime = session.getElapsedTime();
            // Keeps the check to one run, whether the timer fires it or resumeSession calls run
            // directly.
            private boolean done = false;

            @Override
            public void run() {
                Log.d(LogTags.TAG, "Background task run");
                if (!done) {
                    done = true;
                    Log.d(LogTags.TAG, "Checking if session should be stopped " + (session.getElapsedTime() - backgroundStartTime) + " " + backgroundTimeoutMs);
                    // With the default 300000 and a start mark of 120000, a run at elapsed 430000
                    // passes (310000 is at least 300000) and the event carries (120000 + 300000) /
                    // 1000 = 420, the moment the limit was reached, not when the check ran.
                    if ((session.getElapsedTime() - backgroundStartTime) >= backgroundTimeoutMs) {
                        Log.d(LogTags.TAG, "Sending session background cap event");
                        eventQueue.addEvent(new SessionStoppedInBackgroundMetaEvent((backgroundStartTime + backgroundTimeoutMs) / 1000L));
                        // The length task is finished and dropped, so a later reschedule in
                        // resumeSession has nothing to revive.
                        if (sessionLengthTask != null) {
                            sessionLengthTask.finish();
                            sessionLengthTask = null;
                        }
                    } else if (!sessionContext.isSessionActive()) {
                        sessionLengthTask.expire();
                        sessionLengthTask = null;
                    }
                    // The timer is cancelled after its one check so its thread can end.
                    if (backgroundTimer != null) {
                        backgroundTimer.cancel();
                    }
                }
            }
        };
        backgroundTimer.schedule(backgroundTask, backgroundTimeoutMs);
    }

    /**
     * True only when options exist, the dot feature is on and the session has started.
     */
    private boolean isFeedbackEnabled() {
        return ((sessionOptions != null) && sessionOptions.isBlinkingDotEnabled() && session.isStarted());
    }

    /**
     * Locked on the current session so it can't interleave with the screenshot task setup or the
     * log reader fallback. The url is captured before stop for the next session's previous-url
     * field. Modules and buttons go first, then the session is stopped and replaced and the queue
     * stopped; the metrics, screenshot, timeout and log reader tasks are stopped and nulled so
     * later pause and resume calls skip them.
     */
    private void stopSession() {
        synchronized (session) {
            FeedbackButton.hideAll();
            moduleRegistry.onSessionStopped();
            lastSessionUrl = getSessionUrl();
            logVerbose("Stop session: " + lastSessionUrl);

            session.stop();
            // A new instance replaces the stopped one; the key announcement in setPublicKey
            // compares hash codes to notice this change.
            session = new SessionState(session);

            eventQueue.stop();

            if (metricsTask != null) {
                metricsTask.stop();
                // stop ends the samplers' work and cancel removes the TimerTask from the session
                // timer.
                metricsTask.cancel();
                metricsTask = null;
            }

            if (screenshotTask != null) {
                screenshotTask.stop();
                screenshotTask = null;
            }

            if (timeoutTask != null) {
                timeoutTask.stop();
                timeoutTask = null;
            }

            if (logReader != null) {
                logReader.stopReading();
                logReader = null;
            }

            manifestChecker.reset();

            cancelBackgroundTimer();
            backgroundTask = null;
            for (final SessionStateListener listener : sessionListeners) {
                listener.onSessionStopped();
            }
        }
    }

    /**
     * Counterpart of pauseScreenshots; does nothing until installHooks has created a screenshot
     * task.
     */
    private void resumeScreenshots() {
        if (screenshotTask != null) {
            screenshotTask.setPaused(false);
        }
    }

    /**
     * Counterpart of pauseRecording; each recorder is resumed only if it exists, and the touch
     * controls are walked under the same lock ViewScanTask uses.
     */
    private void resumeRecording() {
        if (logReader != null) {
            logReader.resumeReading();
        }

        if (timeoutTask != null) {
            timeoutTask.resume();
        }

        if (metricsTask != null) {
            metricsTask.resume();
        }

        synchronized (viewScanResults) {
            for (TouchHelper.TouchControl control : viewScanResults) {
                control.resume();
            }
        }
    }

    /**
     * Only switches off shake detection; the form itself stays.
     */
    private void pauseFeedbackForm() {
        if (feedbackForm != null) {
            feedbackForm.disableShake();
        }
    }

    /**
     * Builds and sends the crash report. The listener runs at most once per path here: as the
     * screenshot callback when a capture is attempted, or directly with a null screenshot
     * otherwise.
     */
    @Override
    public void didCrash(final String message, final String stackTrace) {
        final CountDownLatch reported = new CountDownLatch(1);
        final CaptureListener screenshotListener = new CaptureListener() {
            @Override
            public void onCaptured(CaptureResult screenshot) {
                // The cached request params are copied into a map and extended with device data,
                // user id, attributes, the current time in seconds and the crash text.
                Map<String, String> params = getRequestParams();
                params.put("deviceData", sessionContext.getDeviceData().toString());
                params.put("userId", sessionContext.getUserId());
                params.put("sessionAttributes", sessionContext.getUserAttributes().toString());
                params.put("timestamp", now());
                params.put("message", message);
                params.put("stackTrace", stackTrace);

                // Sent under the current session token, which can be null if no session has
                // started.
                crashReporter.sendCrash(session.getSessionToken(), params);
                moduleRegistry.onCrash(appContext, screenshot);
                reported.countDown();
            }
        };

        // A screenshot is tried only for an active session with video enabled; any other case
        // sends the report straight away with no screenshot.
        if (sessionContext.isSessionActive()) {
            eventQueue.onCrash();
            if (sessionOptions != null && sessionOptions.isVideoEnabled()) {
                ScreenshotTask.scheduleOnce(sessionContext, lifecycleTracker, screenshotListener);
                // The process ends when the crash handler returns, so the crashing thread waits
                // for the report; a capture that can't finish meanwhile (it may need this very
                // thread) leaves the report to be sent without a screenshot below.
                try {
                    // Returns early only when the capture path has already sent the report; a
                    // timeout or an interrupt falls through to the direct send.
                    if (reported.await(4, TimeUnit.SECONDS)) {
                        return;
                    }
                } catch (InterruptedException ignored) {
                }
            }
        }

        screenshotListener.onCaptured(null);
    }

    /**
     * Wall-clock seconds, truncated; for example 12345678 ms gives 12345.
     */
    private static String now() {
        return String.valueOf(System.currentTimeMillis() / 1000L);
    }

    /**
     * Reports only the change from available to unavailable, so repeated losses add a single event
     * until onDataNetworkRestored flips the flag back.
     */
    private void onDataNetworkLost() {
        if (sessionContext.isSessionActive() && session.isNetworkAvailable()) {
            session.setNetworkAvailable(false);

            Map<String, Object> map = new HashMap<String, Object>(2);
            map.put("data", "false");

            Event event = new Event(Event.NETWORK_AVAILABILITY_TYPE, map);
            eventQueue.addEvent(event);
            Log.d(LogTags.TAG, "Data network is unavailable");
        }
    }

    /**
     * The stop timer starts only for an active session, and recorders pause only when options say
     * not to record in the background; shake, screenshots and the length task pause in every case
     * through pauseSession.
     */
    private void onBackgrounded() {
        inBackground = true;

        if (sessionContext.isSessionActive()) {
            // Schedule a background timer to stop the current session when the application
            // stays in the background for too long
            startBackgroundTimer();
        }
        if (sessionOptions != null && !sessionOptions.isRecordOnBackground()) {
            pauseRecording();
        }
        pauseSession();
    }

    /**
     * A user value for enableFeedbackForm decides on its own: shake is turned on when the
     * pipe-separated list contains shake, so button|shake enables it and button does not, and
     * nothing here turns it off. With no user value the server option isShakeForFeedback decides.
     */
    private void enableFeedbackShake() {
        if (feedbackForm == null) return;

        if (sessionOptions == null) return;

        String feedbackOption = userSettings.getString("enableFeedbackForm", null);
        if (feedbackOption == null) {
            if (sessionOptions.isShakeForFeedback()) {
                feedbackForm.enableShake();
            }
            return;
        }
        List<String> feedbackOptionList = Arrays.asList(feedbackOption.trim().split("\\|"));
        if (feedbackOptionList.contains("shake")) {
            feedbackForm.enableShake();
        }
    }

    private static void logVerbose(String message) {
        Log.v(LogTags.TAG, message);
    }

    /**
     * The task is cancelled but not cleared; TimerTask.cancel only keeps the timer from firing it,
     * so resumeSession can still call its run method.
     */
    private void cancelBackgroundTimer() {
        if (backgroundTask != null) {
            backgroundTask.cancel();
        }
        if (backgroundTimer != null) {
            backgroundTimer.cancel();
            backgroundTimer = null;
        }
    }

    /**
     * Built lazily on first use, for example a crash before any session start; startSessionWithUrl
     * rebuilds it for every start.
     */
    private Map<String, String> getRequestParams() {
        // Request params are constant, so save them for later
        if (requestParamsBuilder == null) {
            // Either value may be null here and is passed to RequestParams.create as is.
            PackageManager packageManager = (systemServices != null) ? systemServices.packageManager : null;
            Set detectedLibraries = (libraryDetector != null) ? libraryDetector.getDetectedLibraries() : null;
            requestParamsBuilder = RequestParams.create(appContext, appToken, sessionContext, packageManager, detectedLibraries);
        }

        return requestParamsBuilder.toMap();
    }

    /**
     * Looks up an optional monitoring class by name and, when it exists, passes the session url to
     * its static two-string method; any failure, including the class being absent, is ignored so
     * session setup goes on.
     */
    private void reportToNewRelic() {
        try {
            String CLASSNAME = "com.newrelic.agent.android.NewRelic";
            Class<?> cl = Class.forName(CLASSNAME);

            String METHODNAME = "setAttribute";
            java.lang.reflect.Method m = cl.getMethod(METHODNAME, new Class[] {String.class, String.class});

            m.invoke(null, new Object[] { "LanviZa URL", getSessionUrl() });
        } catch (Throwable e) {
        }
    }

    /**
     * Pauses shake, screenshots and the length task; recorders are paused separately by
     * pauseRecording.
     */
    private void pauseSession() {
        pauseFeedbackForm();
        pauseScreenshots();
        if (sessionLengthTask != null) {
            sessionLengthTask.invalidate();
        }
    }

    /**
     * Runs on foreground and on resume(). It handles the background check that may be due, keeps
     * the length cap scheduled, restarts a stopped session when allowed, and turns shake,
     * recorders and screenshots back on.
     */
    private void resumeSession() {
        if (paused || inBackground) {
            return;
        }
        // An active session whose elapsed time is at most backgroundTimeoutMs only gets its length
        // task rescheduled.
        if (sessionContext.isSessionActive() && session.getElapsedTime() <= backgroundTimeoutMs) {
            if (sessionLengthTask != null) {
                sessionLengthTask = sessionLengthTask.reschedule();
            }
        } else {
            // Otherwise the pending background check runs now on this thread and may stop the
            // session before the restart test below.
            if (backgroundTask != null) {
                backgroundTask.run();
                backgroundTask = null;
            }
            // A session that neither check stopped keeps its length cap.
            if (sessionContext.isSessionActive() && sessionLengthTask != null) {
                sessionLengthTask = sessionLengthTask.reschedule();
            }
        }

        // Start a new session only if needed.
        if (!sessionContext.isSessionActive() && appToken != null && appContext != null && !updateDialog.isShowing() && !isAutoUpdateActivity(lifecycleTracker.getCurrentActivity()) && session.getStartTime() != 0L) {
            startSessionWithUrl(appContext, lastSessionUrl);
        }
        enableFeedbackShake();
        resumeRecording();
        resumeScreenshots();
        // Queued on every resume that passes the paused and background test, whether or not a
        // session is active.
        eventQueue.addEventOfType(5);
    }

    /**
     * The old form's shake is disabled before its reference is dropped; the new form takes the
     * current options and verifier and gets shake per the current settings.
     */
    private void refreshFeedbackForm() {
        if (feedbackForm != null) {
            pauseFeedbackForm();
            feedbackForm = null;
        }
        feedbackForm = createFeedbackForm(appContext);
        enableFeedbackShake();
    }

    /**
     * Called after a successful start reply. It needs the session's Timer, plus the metricsTask
     * and systemServices set by startSessionWithUrl. Each enabled feature adds a sampler or
     * reader, and a missing permission queues an event instead.
     */
    private void installHooks() {
        logVerbose("Installing hooks");

        final Timer t = session.getTimer();
        if (t == null) {
            logVerbose("Can't install hooks, there is no valid session");
            return;
        }

        // Points the crash file at a path keyed by the session token, replacing the token-less
        // path given at install.
        CrashHandler.setCrashFile(StackTraceStore.buildFilePath(sessionContext.getFilesDirPath(), session.getSessionToken()), session.getSessionToken());

        if (sessionOptions.isLogcatEnabled()) {
            // The log device file is read directly when it exists, otherwise logcat is used;
            // onReaderStopped can later move from the first reader to the second.
            if (hasLogFile()) {
                logReader = new LogFileReader(this.logListener);
            } else {
                logReader = new LogcatReader(this.logListener);
            }
            logReader.start();
        }

        if (sessionOptions.isCpuEnabled()) {
            CpuSampler cpuRecorder = new CpuSampler(eventQueue);
            metricsTask.addSampler(cpuRecorder);
        }

        if (sessionOptions.isNetworkEnabled()) {
            trafficSampler = new TrafficSampler(eventQueue);
            metricsTask.addSampler(trafficSampler);
        }

        if (sessionOptions.isMemoryEnabled()) {
            // memory sampler
            MemorySampler memRecorder = new MemorySampler(eventQueue, systemServices.activityManager);
            metricsTask.addSampler(memRecorder);
        }

        if (sessionOptions.isPhoneSignalEnabled()) {
            if (hasPermission(appContext, "android.permission.READ_PHONE_STATE")) {
                SignalSampler signalRecorder = new SignalSampler(eventQueue, systemServices.telephonyManager);
                metricsTask.addSampler(signalRecorder);
            } else {
                // Without READ_PHONE_STATE no signal sampler is added and an event of type 10 is
                // queued in its place.
                eventQueue.addEventOfType(10);
            }
        }

        // Rebuilt here so the form uses the options just loaded from the server reply.
        refreshFeedbackForm();

        if (sessionOptions.isWifiEnabled()) {
            if (hasPermission(appContext, "android.permission.ACCESS_WIFI_STATE")) {
                WifiSampler wifiRecorder = new WifiSampler(eventQueue, NetworkStatus.getWifiManager());
                metricsTask.addSampler(wifiRecorder);
            } else {
                // Without ACCESS_WIFI_STATE no wifi sampler is added and an event of type 9 is
                // queued in its place.
                eventQueue.addEventOfType(9);
            }
        }

        if (sessionOptions.isAnrEnabled()) {
            MainThreadDelayMonitor delayMonitor = new MainThreadDelayMonitor(eventQueue, sessionContext);
            metricsTask.addSampler(delayMonitor);
        }

        // Disk, connectivity and task samplers are added whatever the options say.
        metricsTask.addSampler(new DiskSampler(eventQueue));

        metricsTask.addSampler(new ConnectivitySampler(eventQueue, systemServices.connectivityManager));
        metricsTask.addSampler(new TaskSampler(eventQueue, systemServices.activityManager, systemServices.packageManager));

        // All these tasks share one java.util.Timer and therefore one thread. Metrics and view
        // scans run every 1000 ms, the timeout task every 60000 ms, the crash handler task once after
        // 5000 ms, and screenshots every 250 ms. A slow task delays the others.
        t.schedule(metricsTask, 0L, 1000L);

        t.schedule(new ViewScanTask(), 0L, 1000L);

        timeoutTask = new TimeoutTask(eventQueue);
        t.schedule(timeoutTask, 0L, 60000L);

        // Read at hook time, so disableCrashReporter before begin also keeps the delayed report
        // task off the timer.
        boolean shouldSendCrashLog = userSettings.getBoolean("enableCrashReporter", true);
        if (shouldSendCrashLog) {
            t.schedule(new ReportTask(this, sessionContext), 5000L);
        }

        if (sessionOptions.isVideoEnabled()) {
            // Locked on the session so stopSession can't run between stopping an old screenshot
            // task and storing the new one.
            synchronized (session) {
                if (screenshotTask != null) screenshotTask.stop();
                screenshotTask = new ScreenshotTask(eventQueue, sessionOptions, sessionContext, lifecycleTracker, new ScreenshotTask.ScreenshotListener() {
                    @Override
                    public void onNetworkLost() {
                        onDataNetworkLost();
                    }

                    @Override
                    public void onSlowCapture(long durationMillis) {
                        Log.d(LogTags.TAG, "Screenshot took " + durationMillis + " Millis, ScreenshotTask is aborted!");
                        // Cancelling the TimerTask stops the timer from running further captures;
                        // an event of type 11 is queued and the other recorders continue.
                        screenshotTask.cancel();
                        eventQueue.addEventOfType(11);
                    }

                    @Override
                    public void onBytesSent(int offset) {
                        if (trafficSampler != null) {
                            // Bytes sent by the screenshot task are added to the traffic sampler's
                            // count when that sampler exists.
                            trafficSampler.addOffset(0L, offset);
                        }
                        // A successful send also marks the network as available again.
                        onDataNetworkRestored();
                    }
                });
                screenshotTask.setEncryptor(cipher);
                screenshotTask.setRestClient(session.getApiClient());
                if (pendingRunnable != null) {
                    screenshotTask.setExternalProvider(pendingRunnable);
                    pendingRunnable = null;
                }
                t.schedule(screenshotTask, 0L, 250L);
            }
        }
        manifestChecker.checkActivities(appContext, eventQueue);
        manifestChecker.checkPermissions(appContext, eventQueue);

        // Shows the button kept by onActivityResumed when the dot feature turned on after the
        // activity resumed.
        if (isFeedbackEnabled() && feedbackWidget != null) {
            feedbackWidget.show();
        }
        // Comes last, after the other tasks are on the timer, and only adds a length task when a
        // limit is configured.
        scheduleSessionLengthCap(t);
    }

    /**
     * Tests for the log device file that LogFileReader reads.
     */
    private static boolean hasLogFile() {
        File file = new File("/dev/log/main");
        return file.exists();
    }

    private void pauseScreenshots() {
        if (screenshotTask != null) {
            screenshotTask.setPaused(true);
        }
    }

    /**
     * Pauses the log reader, timeout and metrics tasks, and suspends the current touch controls
     * under the list lock.
     */
    private void pauseRecording() {
        if (logReader != null) {
            logReader.pauseReading();
        }

        if (timeoutTask != null) {
            timeoutTask.pause();
        }

        if (metricsTask != null) {
            metricsTask.pause();
        }

        synchronized (viewScanResults) {
            for (TouchHelper.TouchControl control : viewScanResults) {
                control.suspend();
            }
        }
    }

    /**
     * Reports only the change from unavailable to available, then flushes so events held during
     * the outage are sent.
     */
    private void onDataNetworkRestored() {
        if (sessionContext.isSessionActive() && !session.isNetworkAvailable()) {
            session.setNetworkAvailable(true);

            Map<String, Object> map = new HashMap<String, Object>(2);
            map.put("data", "true");

            Event event = new Event(Event.NETWORK_AVAILABILITY_TYPE, map);
            eventQueue.addEvent(event);
            Log.d(LogTags.TAG, "Data network is available again");
            eventQueue.flush();
        }
    }

    /**
     * Stored in the user options; enableFeedbackShake reads it as a pipe-separated list.
     */
    public void enableFeedbackForm(String method) {
        userSettings.enableFeedbackForm(method);
    }

    public void disableFeedbackForm() {
        userSettings.disableFeedbackForm();
    }

    /**
     * Sets the token, lifecycle tracking and system services without starting a session, then
     * retries stored feedback with the current client.
     */
    public void prepare(Context context, String token) {
        appToken = token;
        registerLifecycleTracker(context);
        appContext = context.getApplicationContext();
        if (systemServices == null) {
            systemServices = new SystemServices(appContext);
        }
        FeedbackStore.sendPending(sessionContext.getFilesDirPath(), serverClient);
    }

    public void hideViewTag(String tag) {
        viewHider.hideViewTag(tag);
    }

    /**
     * Read at each session start and hook install; a handler installed earlier is uninstalled at
     * the next start.
     */
    public void disableCrashReporter() {
        userSettings.disableCrashReporter();
    }

    /**
     * Sends text with the session token and the seconds since session start; for example 90500 ms
     * after the start gives 90.5.
     */
    public void sendFeedback(String text) {
        long timestamp = System.currentTimeMillis();
        long elapsedTime = timestamp - session.getStartTime();
        float elapsedSeconds = elapsedTime / 1000f;
        Map<String, String> params = getRequestParams();
        HttpParams httpParams = new HttpParams(params);
        httpParams.put("sessionToken", session.getSessionToken());
        httpParams.put("text", text);
        httpParams.put("timestamp", String.valueOf(elapsedSeconds));
        serverClient.sendFeedback(httpParams, new HttpCallback() {
            @Override
            public void onSuccess(String s) {
                Log.v(LogTags.TAG, "Nice! Feedback sent " + s);
            }

            @Override
            public void onFailure(Throwable e, String message) {
                Log.e(LogTags.TAG, "Failed to send user feedback: " + message, e);
            }
        });

        // check for unsent feedback messages in cache dir
        String directoryPath = sessionContext.getFilesDirPath();
        // Feedback left in the files directory by earlier attempts is retried after each send.
        FeedbackStore.sendPending(directoryPath, serverClient);
    }

    /**
     * Unlike backgrounding, always pauses recorders, and the paused flag keeps foreground events
     * from resuming until resume() is called.
     */
    public void pause() {
        paused = true;
        pauseRecording();
        pauseSession();
    }

    public void resume() {
        paused = false;
        resumeSession();
    }

    /**
     * Queues an event only when the name changes; while the stored name is null, every call queues
     * one, and a null name after a non-null one counts as a change.
     */
    public void setCurrentScreen(String screenName) {
        if (currentScreen == null || !currentScreen.equals(screenName)) {
            currentScreen = screenName;

            Map<String, Object> map = new HashMap<String, Object>(2);

            map.put("name", screenName);

            Event event = new Event(Event.FOREGROUND_ACTIVITY_TYPE, map);
            eventQueue.addEvent(event);
        }
    }

    public void identify(String userId) {
        attributeStore.setUserId(userId);
    }

    public void sendPendingFeedback() {
        // check for unsent feedback messages in cache dir
        String directoryPath = sessionContext.getFilesDirPath();
        FeedbackStore.sendPending(directoryPath, serverClient);

        if (feedbackForm != null) {
            feedbackForm.refresh();
        }
    }

    /**
     * Runs one capture on the caller's thread without waiting for the next timer tick; does
     * nothing before installHooks creates the task.
     */
    public void takeScreenshot() {
        if (screenshotTask != null) {
            screenshotTask.run();
        }
    }

    /**
     * Creates the tracker once. On API 14 and above it is registered for activity callbacks on the
     * application; below that it is built but not registered here.
     */
    private void registerLifecycleTracker(Context context) {
        if (lifecycleTracker != null) {
            return;
        }

        lifecycleTracker = new ActivityTracker(context, lifecycleListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Application app = (Application) context.getApplicationContext();
            app.registerActivityLifecycleCallbacks(lifecycleTracker);
        }
    }

    public void enableCrashReporter() {
        userSettings.enableCrashReporter();
    }

    public void enableMetric(String metric) {
        userSettings.enableMetric(metric);
    }

    public void disableVideo() {
        userSettings.disableVideo();
    }

    public String getSessionUrl() {
        return sessionContext.getSessionUrl();
    }

    /**
     * The stop marker is queued only for an active session, but teardown runs either way.
     */
    public void stop() {
        if (sessionContext.isSessionActive()) {
            eventQueue.addEventOfType(19);
        }
        stopSession();
    }

    /**
     * Undoes the registration made in registerLifecycleTracker; does nothing while appContext is
     * null.
     */
    void unregisterLifecycleCallbacks() {
        if (appContext != null) {
            Application app = (Application) appContext.getApplicationContext();
            app.unregisterActivityLifecycleCallbacks(lifecycleTracker);
        }
    }

    /**
     * Default options are built once and kept in feedbackOptions so later forms share them;
     * systemServices must already be set.
     */
    private FeedbackForm createFeedbackForm(Context context) {
        FeedbackForm form = new FeedbackForm(lifecycleTracker, sessionContext, context, systemServices.sensorManager);
        if (feedbackOptions == null) {
            feedbackOptions = new FeedbackOptions.Builder().build();
        }
        form.setOptions(feedbackOptions);
        form.setVerifier(feedbackVerifier);
        return form;
    }

    /**
     * Prefers the tester id from the live preferences, falling back to the saved one.
     */
    private int getLimit(Context context) {
        if (preferences != null) {
            return preferences.getTesterId();
        } else {
            return SessionPreferences.loadTesterId(context);
        }
    }

    private String normalizeServerUrl(String serverUrl) {
        // ensure https
        if (serverUrl.contains("http://")) {
            serverUrl = serverUrl.replace("http", "https");
        } else if (!serverUrl.contains("https")) {
            serverUrl = "https://" + serverUrl;
        }

        // ensure trailing slash
        if (!serverUrl.endsWith("/")) {
            serverUrl += "/";
        }

        // ensure services suffix
        if (!serverUrl.contains("services")) {
            serverUrl += "services/";
        }
        return serverUrl;
    }

    /**
     * Swaps the factory but keeps the current serverClient; the next begin, setServerEndpoint or
     * start reply builds clients from the new factory.
     */
    public void setServerClientFactoryKeepClient(ServerClientFactory serverClientFactory) {
        this.serverClientFactory = serverClientFactory;
    }

    /**
     * Sets up encryption once: a random AES key and IV are RSA-encrypted with the given key and
     * queued as a meta event, then used locally for log and screenshot encryption.
     */
    public void setPublicKey(String pem) {
        if (cipher != null) {
            addLogEvent(LogTags.TAG, "Cannot setPublicKey twice. Request ignored.");
            Log.e(LogTags.TAG, "Cannot setPublicKey twice. Request ignored.");
            return;
        }

        final RandomBytes rb = new RandomBytes();
        // A fresh 32-byte key and 16-byte IV are drawn on each accepted call.
        final byte[] aesKey = rb.randomBytes(32);
        final byte[] aesIv = rb.randomBytes(16);

        try {
            final RsaCipher rsa = new RsaCipher(pem);

            // announces the RSA-encrypted AES key once per session
            encryptionInitTask = new Runnable() {
                private int lastKeyHash = 0;

                @Override
                public void run() {
                    try {
                        // Announces when no session has started yet or when the session object's
                        // hash differs from the last one announced; stopSession replaces the
                        // object, so a later start announces again.
                        if (session.getStartTime() == 0L || lastKeyHash != session.hashCode()) {
                            lastKeyHash = session.hashCode();

                            Map<String, Object> eventData = new HashMap<String, Object>(4);
                            eventData.put("type", Event.AES_KEY);
                            eventData.put("version", 1);
                            // Each value is Base64 text encoded as UTF-8 and then RSA-encrypted to
                            // Base64.
                            eventData.put("aesKey", rsa.encryptToBase64(Base64.encodeToString(aesKey, Base64.NO_WRAP).getBytes("UTF-8")));
                            eventData.put("aesIv", rsa.encryptToBase64(Base64.encodeToString(aesIv, Base64.NO_WRAP).getBytes("UTF-8")));

                            eventQueue.addEvent(new Event(Event.META_TYPE, eventData));
                        }
                    } catch (Exception e) {
                        addLogEvent(LogTags.TAG, "Could not initialize encryption. Public key is invalid. Please refer to documentation.");
                        Log.e(LogTags.TAG, "Could not initialize encryption. Public key is invalid. Please refer to documentation.");
                        eventQueue.addEvent(new MetaEvent(Event.BAD_ENCRYPTION_KEY));
                        // stop encrypting events
                        cipher = new NullEncryptor();
                    }
                }
            };
            // Queues the key announcement before the AES cipher is assigned, so it sits ahead of
            // any event encrypted with that key. A failed announcement leaves its NullEncryptor.
            encryptionInitTask.run();
            // Set only when the first announcement succeeded; a failure has already left a
            // NullEncryptor.
            if (cipher == null) {
                cipher = new AesCipher(aesKey, aesIv, false);
            }

        } catch (Exception e) {
            addLogEvent(LogTags.TAG, "Could not initialize encryption. Public key is invalid. Please refer to documentation.");
            Log.e(LogTags.TAG, "Could not initialize encryption. Public key is invalid. Please refer to documentation.");
            eventQueue.addEvent(new MetaEvent(Event.BAD_ENCRYPTION_KEY));
            // stop encrypting events
            cipher = new NullEncryptor();
        }
    }

    void startSession(Context context) {
        startSessionWithUrl(context, null);
    }

    /**
     * Normalizes and stores the url, then builds a new client for it from the current factory.
     */
    public void setServerEndpoint(String serverUrl) {
        String normalizedUrl = this.serverUrl = normalizeServerUrl(serverUrl);
        serverClient = serverClientFactory.createClient(normalizedUrl);
    }

    /**
     * Goes through the same receiver as captured log lines with level V, so filters, encryption
     * and timestamps apply; any failure is swallowed.
     */
    public void addLogEvent(String tag, String message) {
        try {
            logListener.onLogEntry(System.currentTimeMillis(), "V", tag, message);
        } catch (Throwable t) {
        }
    }

    /**
     * The id is held by the tracker until a session start connects it to the event queue.
     */
    public void setUserId(String userId) {
        userIdTracker.queueMethod(userId);
    }

    /**
     * A saved endpoint may take the place of the given url, and the result is normalized.
     */
    String resolveServerUrl(Context context, String serverUrl) {
        return normalizeServerUrl(SessionPreferences.loadEndpoint(context, serverUrl));
    }

    /**
     * Sets up one session start. It marks the start, installs or removes the crash handler, sends
     * stored crash reports and feedback, rebuilds services and samplers, applies cached options,
     * then sends the start request, whose reply goes to handleSessionResponse.
     */
    void startSessionWithUrl(Context context, String urlSuffix) {
        if (!canStart) {
            logVerbose("Can't call more than 1 startSession in parallel");
            return;
        }

        logVerbose("Using LanviZa server endpoint: " + serverUrl);

        // Cleared before any work; only the endpoint callback or a fail reply sets it back.
        canStart = false;

        logVerbose("Starting new session, " + this + ", previous session url = " + urlSuffix + ". " + SDK_VERSION);
        session.markStart();

        // From this point the user id tracker writes to the event queue.
        userIdTracker.setSink(eventQueue);

        appContext = context.getApplicationContext();
        moduleRegistry.onAppStart(appContext);

        if (urlSuffix != null) {
            // An event of type 18 carries the previous session url when resumeSession restarts a
            // session.
            eventQueue.addEventWithField(18, "previousSessionUrl", urlSuffix);
        }

        String activityName = context.getClass().getName();
        setCurrentScreen(activityName);

        boolean shouldSendCrashLog = userSettings.getBoolean("enableCrashReporter", true);
        if (shouldSendCrashLog) {
            // The handler is installed with a token-less crash file path; installHooks switches it
            // to a path keyed by the session token.
            CrashHandler.install(this, StackTraceStore.buildFilePath(sessionContext.getFilesDirPath(), null));
        } else {
            CrashHandler.uninstall();
        }

        // Start a crash sender service.
        crashReporter = new CrashSender(serverClient, sessionContext.getFilesDirPath());
        crashReporter.sendStoredReports();

        FeedbackStore.sendPending(sessionContext.getFilesDirPath(), serverClient);

        audioSender = new AudioSender(sessionContext);
        // System services are rebuilt on every start and NetworkStatus is initialized with them.
        systemServices = new SystemServices(appContext);
        NetworkStatus.init(systemServices.connectivityManager, systemServices.wifiManager);

        metricsTask = new PeriodicNotifier();
        locationRecorder = new LocationSampler(eventQueue, systemServices.locationManager);

        eventQueue.setStoragePath(sessionContext.getFilesDirPath());

        // Options from the last reply, or saved ones, configure the session until the new reply
        // arrives.
        String cachedOptions = getCachedOptions(appContext);
        if (cachedOptions != null) {
            Log.d(LogTags.TAG, "Cached options was found '" + cachedOptions + "'");
        }

        loadFeatures(cachedOptions);
        refreshFeedbackForm();

        PackageManager packageManager = (systemServices != null) ? systemServices.packageManager : null;
        Set detectedLibraries = (this.libraryDetector != null) ? this.libraryDetector.getDetectedLibraries() : null;
        this.requestParamsBuilder = RequestParams.create(appContext, this.appToken, this.sessionContext, packageManager, detectedLibraries);

        // The key announcement is queued before the start request, so it comes ahead of this
        // session's events.
        if (encryptionInitTask != null) {
            encryptionInitTask.run();
        }
        // The last argument is false here and true in restartSession.
        serverClient.sendWithTimeout(requestParamsBuilder.buildEventParams(appContext, userSettings, session, attributeStore, appStatusChecker, cipher, false), endpointCallback);
    }

    public void addMessage(String message) {
        moduleRegistry.onMessage(message);
    }

    /// Returns true if all event recorders are paused
    boolean isRecordingPaused() {
        // A recorder that doesn't exist counts as paused, so with none created the result is true,
        // while a paused log reader next to a running metrics task gives false.
        boolean result = true;
        if (logReader != null) {
            result = logReader.isPaused();
        }
        if (timeoutTask != null) {
            result = result && timeoutTask.isPaused();
        }
        if (metricsTask != null) {
            result = result && metricsTask.isPaused();
        }

        synchronized (viewScanResults) {
            for (TouchHelper.TouchControl control : viewScanResults) {
                result = result && control.isSuppressed();
            }
        }

        return result;
    }

    /**
     * Matches on the simple class name only.
     */
    private boolean isAutoUpdateActivity(Activity activity) {
        return activity != null && activity.getClass().getSimpleName().contentEquals("AutoUpdateActivity");
    }

    /**
     * A null context counts as no permission.
     */
    private boolean hasPermission(Context context, String permission) {
        if (context == null) {
            SessionManager.logVerbose("Can't check if " + permission + " exist, context is null");
            return false;
        }
        int p = context.checkCallingOrSelfPermission(permission);
        return (p == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Handles the start reply. An ok status starts the session and installs hooks, a fail status
     * notifies listeners and handles code 101 (update dialog) and 122 (endpoint change), and
     * anything else is logged. Exceptions are logged and the reply is dropped.
     */
    private void handleSessionResponse(String s) {
        logVerbose("Received session response");
        try {
            final JSONObject result = new JSONObject(s);
            // getString throws when status is missing; the outer catch logs it and canStart is
            // left for onFinish to reset.
            String status = result.getString("status");
            // Code 107 under a fail status is only logged; no listener is told and no options are
            // loaded.
            if (status != null && status.equals("fail") && result.optInt("code", 0) == 107) {
                Log.e(LogTags.TAG, "Failed to initialize LanviZa, this is probably the wrong SDK App Token. Please use the token from https://app.lanviza.com/settings/#app-token and referer to the documentation for more information");
            } else if (status != null && status.equals("ok")) {
                String sessionToken = result.getString("sessionToken");
                String endpointAddress = result.getString("endpointAddress");
                // The session is started before anything reads its token or API client below.
                session.start(sessionToken, serverClientFactory, endpointAddress);
                preferences = new SessionPreferences(appContext, result, serverUrl);

                // Server options replace the cached ones applied at start.
                loadFeatures(preferences.getOptions());

                if (result.has("credentials")) {
                    JSONObject credentials = result.getJSONObject("credentials");
                    int testerId = credentials.getInt("testerId");
                    String secret = credentials.getString("secret");
                    preferences.saveCredentials(testerId, secret);
                }

                // The queue is wired to the session and its API client only now and flushed at
                // once, so events queued during startup go out first.
                eventQueue.setSession(session);
                eventQueue.setTransport(session.getApiClient());
                eventQueue.start();

                eventQueue.flush(); // send initial events right away

                Long lastAutoUpdateVersion = SessionPreferences.loadAutoUpdateVersionCode(appContext);
                // An event is queued when the current version code is greater than the one saved
                // when an update was offered; the saved info is cleared either way.
                if (lastAutoUpdateVersion != null && Comparisons.isGreaterThan(Long.valueOf(PackageUtils.getVersionCode(appContext)), lastAutoUpdateVersion)) {
                    eventQueue.addEvent(new UpdatedFromOlderBuildMetaEvent());
                }
                SessionPreferences.clearAutoUpdateInfo(appContext);

                String serviceName = ProcessUtils.getCurrentServiceName(appContext);
                // Each service name keeps its own previous token; the previous session is ended
                // before this session's token takes its place.
                String previousToken = preferences.loadPreviousSessionToken(serviceName);
                if (previousToken != null) {
                    preferences.sendSessionEnd(previousToken);
                }

                preferences.savePreviousSessionToken(session.getSessionToken(), serviceName);

                if (result.has("sessionUrl"))
                    session.setSessionUrl(result.getString("sessionUrl"));

                if (result.has("backgroundTimeUntilStopSession"))
                    backgroundTimeoutMs = result.getInt("backgroundTimeUntilStopSession");

                moduleRegistry.onSessionData(appContext, result);

                // Hooks need the started session's timer and the options just loaded, so they run
                // after both.
                installHooks();

                for (final SessionStateListener listener : sessionListeners) {
                    listener.onSessionStarted(getSessionUrl());
                    listener.onNoAutoUpdateAvailable();
                }

                // Runs last, once listeners have the session url.
                reportToNewRelic();
            } else if (status != null && status.equals("fail")) {
                // Allow new session calls
                canStart = true;

                // Any fail reply notifies listeners; those told no update is available are skipped
                // only for code 101.
                int code = result.getInt("code");
                for (final SessionStateListener listener : sessionListeners) {
                    listener.onSessionFailed();
                }
                if (code != 101) {
                    for (final SessionStateListener listener : sessionListeners) {
                        listener.onNoAutoUpdateAvailable();
                    }
                }
                if (code == 101) {
                    // a newer build is available
                    updateDialog.setResponse(result);
                    // Shown on the current activity, and saved version info lets a later start
                    // detect that the build has changed.
                    updateDialog.show(lifecycleTracker.getCurrentActivity(), lifecycleTracker.isInBackground());

                    SessionPreferences.saveAutoUpdateInfo(appContext, PackageUtils.getVersionCode(appContext));
                    for (final SessionStateListener listener : sessionListeners) {
                        listener.onAutoUpdateAvailable(updateDialog.getUpdateInfo());
                    }
                } else if (code == 122) {
                    // update endpoint, start session
                    String serverEndpoint = result.getString(Constants.SERVER_ENDPOINT_KEY);
                    String expiryDate = result.optString(Constants.SERVER_OPTIONS_KEY, null);
                    // The endpoint and its expiry are persisted first, so resolveServerUrl picks up
                    // the new endpoint for the restarted session.
                    saveEndpoint(appContext, serverEndpoint, expiryDate);
                    // setServerEndpoint reads the saved value through resolveServerUrl, and
                    // startSession can run because canStart was reset above.
                    setServerEndpoint(resolveServerUrl(appContext, serverUrl));
                    startSession(appContext);
                } else {
                    // Other codes still load the reply's options and rebuild the feedback form, so
                    // both reflect the reply even without a session.
                    preferences = new SessionPreferences(appContext, result, serverUrl);
                    loadFeatures(preferences.getOptions());
                    refreshFeedbackForm();

                    logVerbose("Start session fail (code: " + code + ")");
                }
            } else {
                logVerbose("Can't start session");
            }
        } catch (Throwable e) {
            logError("Throwable", e);
        }
    }

    public void hideView(View v) {
        viewHider.hideView(v);
    }

    public void hideViewId(Integer viewId) {
        viewHider.hideViewId(viewId);
    }

    /**
     * Queues an event of type 24 only for an active session. The response time is timeDone minus
     * timeStarted, and the timestamp is whole seconds since session start; for example a start at
     * 1000000 and a request at 1004500 give 4, since integer division drops the rest.
     */
    public void addNetworkEvent(URI uri, String method, int responseCode, long timeStarted, long timeDone, long writtenBytes, long readBytes, String error) {
        if (!sessionContext.isSessionActive()) {
            Log.d(LogTags.TAG, "networkEvent can't be added, try to call LanviZa.begin() before");
            return;
        }

        Map<String, Object> eventData = new HashMap<String, Object>(2);
        eventData.put("errorCode", "-1");
        eventData.put("errorMessage", error);
        eventData.put("host", uri.getHost());
        eventData.put("method", method);
        eventData.put("received", String.valueOf(readBytes));
        eventData.put("responseCode", String.valueOf(responseCode));
        eventData.put("responseTime", String.valueOf(timeDone - timeStarted));
        eventData.put("sent", String.valueOf(writtenBytes));
        eventData.put("url", uri.toString());

        Event event = new Event(24, eventData);
        event.setTimestamp((timeStarted - session.getStartTime()) / 1000L);

        eventQueue.addEvent(event);
    }

    public void disableMetric(String metric) {
        userSettings.disableMetric(metric);
    }

    /**
     * Installs the crash handler without a session, checking that the context and token are
     * present and that the token matches any earlier one.
     */
    public void installCrashHandler(Context context, String token) {
        if (context == null) {
            throw new NullPointerException("Context cannot be null.");
        }

        if (token == null) {
            throw new NullPointerException("App token cannot be null.");
        }

        if (appToken != null && !token.equals(appToken)) {
            throw new InvalidParameterException("Given app token conflicts with previously provided one.");
        }

        appContext = context.getApplicationContext();
        appToken = token;

        // Without a session token, system services and the crash sender are set up here, since no
        // start has done so.
        if (session.getSessionToken() == null) {
            if (systemServices == null) {
                systemServices = new SystemServices(appContext);
            }

            if (crashReporter == null) {
                crashReporter = new CrashSender(serverClient, sessionContext.getFilesDirPath());
                crashReporter.sendStoredReports();
            }
        }

        CrashHandler.install(this, StackTraceStore.buildFilePath(sessionContext.getFilesDirPath(), null));
    }

    public void disableAutoUpdate() {
        userSettings.disableAutoUpdate();
    }

    /**
     * Prefers options from the live preferences, falling back to the saved ones.
     */
    private String getCachedOptions(Context context) {
        if (preferences != null) {
            return preferences.getOptions();
        } else {
            return SessionPreferences.loadSavedOptions(context);
        }
    }

    /**
     * Splits the comma-separated string and parses it together with the user settings; null gives
     * an empty list. The queue gets the same Config.
     */
    private void loadFeatures(String options) {
        String[] features = new String[0];
        if (options != null) {
            features = options.split(",");
        }

        OptionsParser optionsParser = new OptionsParser(appContext, userSettings);
        sessionOptions = optionsParser.parseOptions(features);

        eventQueue.setConfig(sessionOptions);
    }

    boolean canStartSession() {
        return canStart;
    }

    @Override
    public void didCrash(final Thread t, final Throwable e) {
        // Converts the throwable to a message and stack trace string and reports them through the
        // other overload.
        String message = e.getMessage();
        String stackTrace = StackTraces.getStackTraceString(e);
        didCrash(message, stackTrace);
    }

    /**
     * Works without a session: it sets the token, tracker and services, builds a form that is not
     * kept in feedbackForm, retries pending feedback and loads options if none exist before
     * showing.
     */
    public void showFeedbackForm(final Context context, final String token, boolean shake) {
        appToken = token;
        registerLifecycleTracker(context);

        appContext = context.getApplicationContext();
        systemServices = new SystemServices(appContext);

        FeedbackForm form = createFeedbackForm(appContext);
        String directoryPath = sessionContext.getFilesDirPath();
        FeedbackStore.sendPending(directoryPath, serverClient);

        if (sessionOptions == null) {
            loadFeatures("");
        }

        form.show(shake);
    }

    public boolean hasCrashed(Context context) {
        return appStatusChecker.didLastSessionCrash(context);
    }

    public void enableVideo(String policy, String quality, float framesPerSecond) {
        userSettings.enableVideo(policy, quality, framesPerSecond);
    }

    public void setMaxSessionLength(float duration) {
        userSettings.setMaxSessionLength(duration);
    }

    /**
     * Uses its own client for the resolved url; the serverUrl and serverClient fields stay as they
     * are.
     */
    public void getDistributionStatus(final Context context, final String token, final DistributionStatusListener listener) {
        if (context == null) {
            Log.e(LogTags.TAG, "Context cannot be null");
            return;
        }

        appContext = context.getApplicationContext();
        systemServices = new SystemServices(appContext);

        String serverEndpoint = resolveServerUrl(context, serverUrl);
        ServerClient serverClient = serverClientFactory.createClient(serverEndpoint);

        DistributionChecker distributionChecker = new DistributionChecker(sessionContext, serverClient);
        distributionChecker.check(token, listener);
    }

    public void setLogEventFilter(LanviZa.LogEventFilter filter) {
        logEventFilter = filter;
    }

    /**
     * Unlike setServerClientFactoryKeepClient, the client is rebuilt right away for the current
     * url.
     */
    public void setServerClientFactory(ServerClientFactory factory) {
        serverClientFactory = factory;
        serverClient = serverClientFactory.createClient(serverUrl);
    }

    public void begin(final Context context, final String token) {
        begin(context, token, null);
    }

    public void begin(Context context, String token, Map<String, String> options) {
        // Refused only when a session is active and no start is in progress.
        if (sessionContext.isSessionActive() && canStart) {
            logVerbose("Can't call begin, try calling LanviZa.stop() before");
            return;
        }

        // Without INTERNET permission nothing is stored and no session starts.
        if (context.checkCallingOrSelfPermission("android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) {
            Log.e(LogTags.TAG, "INTERNET permission is not granted, cannot use SDK");
            return;
        }

        userSettings.setOptions(options);

        // The resolved url is stored so later restarts and endpoint moves start from it.
        serverUrl = resolveServerUrl(context, serverUrl);
        serverClient = serverClientFactory.createClient(serverUrl);
        appToken = token;
        registerLifecycleTracker(context);

        startSessionWithUrl(context, null);
    }

    /**
     * Needs a request params builder from an earlier start. Unlike startSessionWithUrl, it sends
     * the request first with the last argument true, then queues the key announcement and the
     * flags as a reason event.
     */
    private void restartSession(int flags) {
        if (!canStart) {
            logVerbose("Can't call more than 1 startSession in parallel");
            return;
        }
        canStart = false;

        logVerbose("Restarting Session With No Upgrade");

        serverClient.sendWithTimeout(requestParamsBuilder.buildEventParams(appContext, userSettings, session, attributeStore, appStatusChecker, cipher, true), endpointCallback);

        if (encryptionInitTask != null) {
            encryptionInitTask.run();
        }
        eventQueue.addEvent(new ReasonMetaEvent(flags));
    }

    /**
     * Samples only when options exist, a location sampler was created at start and GPS is enabled.
     */
    public void updateLocation(final Location location) {
        if (sessionOptions != null && locationRecorder != null && sessionOptions.isGpsEnabled()) {
            locationRecorder.updateLocation(location);
            locationRecorder.sample();
        }
    }

    /**
     * Dropped until a session start creates the audio sender.
     */
    public void addAudioSample(final AudioSample sample) {
        if (audioSender != null) {
            audioSender.sendSample(sample);
        }
    }

    /**
     * Queued whether or not a session is active.
     */
    public void addNamedEvent(String name) {
        HashMap<String, Object> map = new HashMap<String, Object>(1);
        map.put("name", name);
        Event event = new Event(Event.CHECKPOINT, map);
        eventQueue.addEvent(event);
    }

    public boolean setAttribute(String attributeName, String attributeValue) {
        return attributeStore.setAttribute(attributeName, attributeValue);
    }

    public void identify(String userId, Map<String, Object> attributes) {
        attributeStore.setCorrelationId(userId, attributes);
    }

    public void logThrowable(final Throwable e) {
        moduleRegistry.onError(e);
    }

    /**
     * Dropped until installHooks creates the screenshot task.
     */
    public void addScreenshot(final Bitmap bmp) {
        if (screenshotTask != null) {
            screenshotTask.onScreenshot(bmp);
        }
    }

    /**
     * Before the screenshot task exists, the callback is held and handed over by installHooks.
     */
    public void setScreenshotCallback(Runnable callback) {
        if (screenshotTask != null) {
            screenshotTask.setExternalProvider(callback);
        } else {
            this.pendingRunnable = callback;
        }
    }

    /**
     * A limit of -1 means no cap and no task. Otherwise an existing task is invalidated first so
     * two caps never run, and expiry stops the session.
     */
    private void scheduleSessionLengthCap(Timer t) {
        if (sessionOptions.getSessionLengthLimit() != -1L) {
            if (sessionLengthTask != null) {
                sessionLengthTask.invalidate();
            }
            sessionLengthTask = new SessionLengthTask(eventQueue, sessionOptions, t, sessionListeners, new SessionLengthTask.LengthCallback() {
                @Override
                public void onExpire() {
                    stopSession();
                }
            });
            sessionLengthTask.schedule();
        }
    }

    private static void logError(String message, Throwable e) {
        Log.e(LogTags.TAG, message, e);
    }

    /**
     * Also applied to the live form, and kept for forms created later.
     */
    public void setFeedbackOptions(FeedbackOptions fo) {
        feedbackOptions = fo;
        if (feedbackForm != null) {
            feedbackForm.setOptions(feedbackOptions);
        }
    }

    /**
     * Also applied to the live form, and kept for forms created later.
     */
    public void setFeedbackVerifier(FeedbackVerifier verifier) {
        feedbackVerifier = verifier;
        if (feedbackForm != null) {
            feedbackForm.setVerifier(verifier);
        }
    }

    public void attachFile(final File f) {
        moduleRegistry.onFile(f);
    }

    void saveEndpoint(Context context, String serverEndpoint, String expiryDate) {
        SessionPreferences.saveEndpoint(context, serverEndpoint, expiryDate);
    }

    /**
     * A listener already present is not added again.
     */
    public void addSessionStateListener(SessionStateListener listener) {
        if (!sessionListeners.contains(listener)) {
            sessionListeners.add(listener);
        }
    }

    void dismissFeedbackForm() {
        if (feedbackForm != null) {
            feedbackForm.dismiss();
        }
    }

    /**
     * Every second, replaces the list with fresh touch controls for the current root windows; a
     * pass that finds no roots keeps the old list.
     */
    private class ViewScanTask extends TimerTask {
        @Override
        public void run() {
            View[] views = WindowUtils.getRootViews();
            if (views == null) return;
            synchronized (viewScanResults) {
                viewScanResults.clear();
                for (View view : views) {
                    TouchHelper.TouchControl control = TouchHelper.install(view, eventQueue, sessionOptions, viewHider);
                    // Controls are suspended at install while metrics are missing or paused,
                    // matching the state pauseRecording leaves the others in.
                    if (metricsTask == null || metricsTask.isPaused())
                        control.suspend();
                    viewScanResults.add(control);
                }
            }
        }
    }

    /**
     * Turns log lines, from a reader or addLogEvent, into queue events; lastEventTime and delta
     * keep entries that share one timestamp in order.
     */
    class LogEventReceiver implements LogListener {
        long lastEventTime = 0L;
        int delta = 0;
        LogFilter logFilter = new LogFilter();

        @Override
        public void onLogEntry(long timeInMillis, String level, String tag, String value) {
            try {
                // A non-numeric value throws here and the outer catch drops the entry.
                if (SECURE_VIEW_ID_KEY.equals(tag)) {
                    Integer secureViewId = Integer.valueOf(value);
                    viewHider.hideViewId(secureViewId);
                } else if (logFilter.accept(level, tag, value)) {
                    LanviZa.LogEventFilter filter = logEventFilter;
                    // While a session is active, entries older than its start are dropped; with
                    // none active every entry passing the filters is kept.
                    if ((filter == null || filter.accept(level, tag, value)) && (timeInMillis >= sessionContext.getSessionStartTime() || !sessionContext.isSessionActive())) {
                        // While no session is active, the session start is passed as the entry
                        // time, so the entry is stamped at the session start (0) and not at when
                        // it was logged.
                        double secondsSinceStart = computeTimestamp(!sessionContext.isSessionActive() ? sessionContext.getSessionStartTime() : timeInMillis, sessionContext.getSessionStartTime());
                        // With a cipher the text is UTF-8 encoded and encrypted; otherwise it is
                        // queued as plain text.
                        if (cipher != null) {
                            eventQueue.addEvent(new EncryptedLogEvent(secondsSinceStart, level, tag, cipher.encryptToString(value.getBytes("UTF-8"))));
                        } else {
                            eventQueue.addEvent(new LogEvent(secondsSinceStart, level, tag, value));
                        }
                    }
                }
            } catch (Throwable e) {
            }
        }

        /**
         * Converts milliseconds since the base to seconds at microsecond resolution; entries at
         * the same millisecond are moved up by one microsecond each. For example, three entries
         * 2500 ms after the base give 2.5, 2.500001 and 2.500002.
         */
        double computeTimestamp(long eventTimeInMillis, long baseTimeInMillis) {
            long micros = (eventTimeInMillis - baseTimeInMillis) * 1000L;
            if (lastEventTime == micros) {
                // shift entries with identical timestamps by one unit each so their order stays stable
                delta++;
                micros += delta;
            } else {
                delta = 0;
                lastEventTime = micros;
            }
            return micros / 1E06;
        }

        /**
         * Runs when the reader stops. For a logcat reader it queues an event and flushes; for a
         * file reader it starts a logcat reader in its place under the session lock.
         */
        @Override
        public void onReaderStopped() {
            // The /dev/log reader failed, fall back to the logcat reader
            synchronized (session) {
                if (!(logReader instanceof LogFileReader)) {
                    eventQueue.addEventOfType(3);
                    eventQueue.flush();
                    return;
                }

                if (session == null) {
                    SessionManager.logVerbose("Don't start LogcatReader, there is no session!");
                    return;
                }

                SessionManager.logVerbose("LogFileReader fail, start LogcatReader");
                logReader.stopReading();
                logReader = new LogcatReader(this);
                logReader.start();
                SessionManager.logVerbose("Started a new log reader " + String.valueOf(logReader));
            }
        }
    }
}
