/*
 * Decides which captured log entries to keep: accept returns false for known noisy tags and
 * messages and true for everything else. Whole tags are dropped first, then System.out messages
 * matched exactly, by ending or by substring, then a few message patterns checked under any tag.
 */
package com.lanviza.logging;

import com.lanviza.LanviZa;

public class LogFilter implements LanviZa.LogEventFilter {

    public static final String DISCARD_TAG = "TS_DISCARD_TEST";

    private static final String TAG_LIBC = "libc";
    private static final String TAG_DALVIK = "dalvikvm";
    private static final String TAG_MEMMALLOC = "memmalloc";
    private static final String TAG_NATIVE_CRYPTO = "NativeCrypto";
    private static final String TAG_LIBC_NETBSD = "libc-netbsd";
    private static final String TAG_SYSTEM_OUT = "System.out";

    private static final String[] SYSTEM_OUT_ENDINGS = new String[] {
            "calls detatch()"
    };

    private static final String[] SYSTEM_OUT_SUBSTRINGS = new String[] {
            "(HTTPLog)-Static: isSBSettingEnabled",
            "(ApacheHTTPLog):isShipBuild",
            "(ApacheHTTPLog):isSBSettingEnabled",
            "(ApacheHTTPLog):getDebugLevel",
            "(ApacheHTTPLog):Smart Bonding Setting is"
    };

    private static final String[] SYSTEM_OUT_EXACT = new String[] {
            "propertyValue:false"
    };



    @Override
    public boolean
    accept(String level, String tag, String message) {
        // tag and message must be non-null, since equals, endsWith and contains are called on them
        // directly.
        if (tag.equals(TAG_DALVIK)) {
            return false;
        }

        if (tag.equals(TAG_LIBC)) {
            return false;
        }

        if (tag.equals(TAG_MEMMALLOC)) {
            return false;
        }

        if (tag.equals(TAG_NATIVE_CRYPTO)) {
            return false;
        }

        if (tag.equals(DISCARD_TAG)) {
            return false;
        }

        // These three lists apply only to the System.out tag; a System.out message ending in calls
        // detatch() is dropped, while the same text under another tag passes this block.
        if (tag.equals(TAG_SYSTEM_OUT)) {
            for (String exact : SYSTEM_OUT_EXACT) {
                if (message.equals(exact)) {
                    return false;
                }
            }

            for (String substr : SYSTEM_OUT_ENDINGS) {
                if (message.endsWith(substr)) {
                    return false;
                }
            }

            for (String substr : SYSTEM_OUT_SUBSTRINGS) {
                if (message.contains(substr)) {
                    return false;
                }
            }
        }

        // These message checks apply whatever the tag is, except the last, which needs both the
        // libc-netbsd tag and the [getaddrinfo]: prefix.
        if (message.endsWith("get result from proxy >>")) {
            return false;
        }

        if (message.equals("RegisterTcmMonitor from: org.apache.http.impl.conn.TcmIdleTimerMonitor")) {
            return false;
        }

        if (tag.equals(TAG_LIBC_NETBSD) && message.startsWith("[getaddrinfo]:")) {
            return false;
        }

        return true;
    }
}
