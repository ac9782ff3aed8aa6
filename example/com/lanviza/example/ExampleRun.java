package com.lanviza.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lanviza.AppHarness;
import com.lanviza.stub.StandInServer;
import com.lanviza.utils.Constants;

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
        StandInServer server = new StandInServer().start();
        server.setOptions("video");
        Intent intent = new Intent().putExtra(ExampleActivity.EXTRA_SERVER, server.getHost());
        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        idle(3000);
        app.get().sendFeedback("The example app works");
        idle(3000);
        app.pause().stop().destroy();
        idle(2000);
        for (String token : server.getSessionTokens()) {
            System.out.println("Session " + token + " of app " + server.getAppToken(token));
            for (StandInServer.Request request : server.getRequests(token, null)) {
                System.out.println("  " + methodName(request.method) + " " + request.fields.keySet()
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
