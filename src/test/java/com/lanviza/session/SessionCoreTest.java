/*
 * Covers two session pieces: SessionPreferences keeps a redirected endpoint only until its expiry
 * date passes and then returns the fallback, and SessionState.start makes the given token
 * readable.
 */
package com.lanviza.session;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lanviza.transport.api.ServerClientFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionCoreTest {

    @Test
    public void redirectedEndpointHoldsUntilItsExpiryDate() {
        Context context = RuntimeEnvironment.getApplication();
        String fallback = "https://127.0.0.1/services/";
        // A far-future expiry keeps the saved endpoint; saving it again with a past date makes
        // loadEndpoint return the fallback.
        SessionPreferences.saveEndpoint(context, "https://moved.invalid/services/", "2999-01-01");
        assertEquals("https://moved.invalid/services/", SessionPreferences.loadEndpoint(context, fallback));
        SessionPreferences.saveEndpoint(context, "https://moved.invalid/services/", "2000-01-01");
        assertEquals(fallback, SessionPreferences.loadEndpoint(context, fallback));
    }

    @Test
    public void sessionStartMakesTheTokenReadable() {
        SessionState session = new SessionState();
        session.start("token-1", new ServerClientFactory(), "https://127.0.0.1/services/");
        assertEquals("token-1", session.getSessionToken());
        session.stop();
    }
}
