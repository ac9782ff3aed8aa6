package com.lanviza.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lanviza.AppHarness;
import com.lanviza.stub.StandInServer;
import com.lanviza.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/**
 * Runs the example app under Robolectric against the stand-in server and prints what the server
 * received, per session: mvn -B test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void runTheExampleApp() throws Exception {
        AppHarness.prepareDevice();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> System.out.println("The app's process ends: " + error));
        StandInServer server = new StandInServer().start();
        server.setOptions("video");
        Intent intent = new Intent().putExtra(ExampleActivity.EXTRA_SERVER, server.getHost());
        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        idle(3000);
        app.get().sendFeedback("The example app works");
        idle(3000);
        // A worker thread of the app fails; the SDK reports the crash, then hands it to the
        // runtime's handler, which would end the process (here it only says so).
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("example crash");
        });
        worker.start();
        worker.join();
        idle(3000);
        app.pause().stop().destroy();
        idle(2000);
        for (String token : server.getSessionTokens()) {
            System.out.println("Session " + token + " of app " + server.getAppToken(token));
            for (StandInServer.Request request : server.getRequests(token, null)) {
                // Only fields under names the SDK writes in plain text; the others are hidden values.
                StringBuilder fields = new StringBuilder();
                for (String key : new String[]{"seq", "text", "name", "url", "data"}) {
                    if (request.fields.containsKey(key)) {
                        String value = request.fields.get(key);
                        fields.append(' ').append(key).append('=').append(key.equals("data") ? crashMessage(value) : value);
                    }
                }
                System.out.println("  " + methodName(request.method) + fields
                        + (request.parts.isEmpty() ? "" : " files " + request.parts.keySet()));
                if (request.events != null) {
                    request.events.forEach(event -> System.out.println("    event " + event));
                }
            }
        }
        server.stop();
    }

    private static void idle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A crash report's message, or the start of other data. */
    private static String crashMessage(String data) {
        try {
            return new JSONObject(data).getString("message");
        } catch (JSONException e) {
            return data.length() > 60 ? data.substring(0, 60) + "..." : data;
        }
    }

    /** The Constants name of a request method, so the output names no hidden value. */
    private static String methodName(String method) throws IllegalAccessException {
        for (Field field : Constants.class.getFields()) {
            if (field.getName().endsWith("_METHOD") && field.get(null).equals(method)) {
                return field.getName();
            }
        }
        return "?";
    }
}
