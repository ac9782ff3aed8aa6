package com.lanviza;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: sessions. */
public class SessionJobsTest extends AppHarness {

    @Test
    public void beginStartsASessionWhoseEventsReachTheServer() throws Exception {
        String token = begin("");
        LanviZa.addNamedEvent("opened");
        assertEquals("opened", awaitEvent(token, 25).getJSONObject("data").getString("name"));
        assertEquals(server.getBaseUrl().replace("services/", "sessions/") + token, LanviZa.getSessionUrl());
    }
}
