/*
 * Builds a LOG (1) event whose data holds level, tag and text, then sets the given timestamp.
 * SafeJsonObject's put swallows JSONException, so no try block is needed. A null argument leaves
 * its key out of the payload.
 */
package com.lanviza.events;

import com.lanviza.transport.events.SafeJsonObject;

public class LogEvent extends Event {

    private static final String LEVEL_KEY = "level";
    private static final String TAG_KEY = "tag";
    private static final String TEXT_KEY = "text";

    public LogEvent(double timestamp, String level, String tag, String text) {
        super(Event.LOG);

        SafeJsonObject json = new SafeJsonObject();
        json.put(LEVEL_KEY, level);
        json.put(TAG_KEY, tag);
        json.put(TEXT_KEY, text);

        setData(json);
        setTimestamp(timestamp);
    }
}
