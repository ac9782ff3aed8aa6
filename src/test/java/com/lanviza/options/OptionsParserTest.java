/*
 * Checks that OptionsParser turns the server's option list into a Config, and that settings made
 * on the app's Options override it; both tests parse the same SERVER list.
 */
package com.lanviza.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanviza.Options;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server's option string with the app's Options applied over it. */
@RunWith(RobolectricTestRunner.class)
public class OptionsParserTest {

    /**
     * The list ends with an unknown name, which parseOptions must accept; session-length=5m
     * becomes 300000 ms (5 × 60 × 1000) and screenshot-interval=2 becomes 2000 ms.
     */
    private static final String[] SERVER = "video,cpu,session-length=5m,screenshot-interval=2,no-such-option".split(",");

    private Config parse(Options app) {
        return new OptionsParser(RuntimeEnvironment.getApplication(), app).parseOptions(SERVER);
    }

    @Test
    public void serverOptionsGiveTheConfig() {
        Config config = parse(new Options());
        assertTrue(config.isVideoEnabled());
        assertTrue(config.isCpuEnabled());
        assertFalse(config.isGpsEnabled());
        assertEquals(300000L, config.getSessionLengthLimit());
        assertEquals(2000L, config.getScreenshotInterval());
    }

    @Test
    public void appOptionsWinOverTheServer() {
        Options app = new Options();
        app.enableVideo("wifi", "low", 0.25f);
        app.setMaxSessionLength(90f);
        app.disableMetric("cpu");
        app.enableMetric("gps");
        Config config = parse(app);
        // The app's video settings replace the server's, giving a JPEG quality of 32 and an
        // interval of 4000 ms in place of the server's 2000.
        assertTrue(config.isVideoOnlyWifiEnabled());
        assertEquals(32, config.getJpegQuality());
        assertEquals(4000L, config.getScreenshotInterval());
        // A maximum session length of 90f yields 90000 ms, so the value is taken in seconds.
        assertEquals(90000L, config.getSessionLengthLimit());
        assertFalse(config.isCpuEnabled());
        assertTrue(config.isGpsEnabled());

        // Calling disableVideo on the same Options turns video off even though the server list
        // enables it.
        app.disableVideo();
        assertFalse(parse(app).isVideoEnabled());
    }
}
