/*
 * Base event record with an int type, an optional JSON payload, a timestamp that defaults to -1,
 * and an id taken from a process-wide counter. Subclasses build their payload and pass it to
 * setData. toJson serializes id, type, ts and data for sending. toString names the type through
 * EVENT_TYPE_NAMES, or, for META events, reads the payload's "type" and looks it up in
 * META_TYPE_NAMES. Event codes and meta codes share one int range, so a number's meaning depends
 * on whether it is passed as an event type or as a meta type.
 */
package com.lanviza.events;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {

	/**
	 * These values, 23 to 29, are also used below for meta codes such as SESSION_FILE_ATTACHMENT
	 * and CAUGHT_EXCEPTION_ALT.
	 */
	public final static int VIEWTREE = 23;
	public final static int CAUGHT_EXCEPTION = 24;
	public final static int CHECKPOINT = 25;
	public final static int USER_INTERACTION = 26;
	public final static int TEXT_ON_SCREEN = 28;
	public final static int ENCRYPTED_LOG = 29;

    /**
     * This group mixes event types, such as LOG used by LogEvent, with meta codes passed to
     * MetaEvent, such as SESSION_CAPPED (2) and UPDATED_FROM_OLDER_BUILD (15). The numbers overlap
     * the event codes further down: 2 is also MEMORYINFO_TYPE.
     */
    public final static int LOG = 1;
    public final static int SESSION_CAPPED = 2;
    public final static int INPUT = 3;
    public final static int APP_IN_BACKGROUND = 4;
    public final static int CRASH_REPORT = 5;
    public final static int BATTERY = 7;
    public final static int START_ACTIVITY = 9;
    public final static int FOREGROUND_PROCESS = 10;
    public final static int GL = 11;
    public final static int PHONE_CALL = 12;
    public final static int NETWORK_THROUGHPUT = 13;
    public final static int CPU_INFO = 14;
    public final static int UPDATED_FROM_OLDER_BUILD = 15;
    public final static int META = 16;
    public final static int SESSION_STOPPED_WHILE_WAS_IN_BACKGROUND = 17;
    public final static int FOREGROUND_ACTIVITY = 18;
    public final static int WIFI = 19;
    public final static int RESPONSIVENESS = 20;
    public final static int SESSION_FILE_ATTACHMENT = 23;
    public final static int CAUGHT_EXCEPTION_ALT = 24;
    public final static int DEVICE_SCREENSHOT_TAKEN = 25;
    public final static int SENT_JSON_PAYLOAD = 26;
    public final static int METHOD_USE = 27;
    public final static int AES_KEY = 28;
    public final static int BAD_ENCRYPTION_KEY = 29;
    public final static int FEEDBACK_ACTIVITY_NOT_IN_MANIFEST = 30;
    public final static int AUTOUPDATE_ACTIVITY_NOT_IN_MANIFEST = 31;
    public final static int MISSING_PERMISSION_ACCESS_NETWORK_STATE = 32;
    public final static int RESERVED_33 = 33;

    public final static int NOP = 0;

    /**
     * Event type codes that have names in EVENT_TYPE_NAMES, which toString uses for non-meta
     * events.
     */
    public final static int LOG_TYPE = 1;
    public final static int MEMORYINFO_TYPE = 2;
    public final static int INPUT_TYPE = 3;
    public final static int CRASH_REPORT_TYPE = 5;
    public final static int GPS = 6;
    public final static int BATTERY_TYPE = 7;
    public final static int PHONE_SIGNAL = 8;
    public final static int START_ACTIVITY_TYPE = 9;
    public final static int FOREGROUND_PROCESS_TYPE = 10;
    public final static int GL_TYPE = 11;
    public final static int PHONE_CALL_TYPE = 12;
    public final static int NETWORK_THROUGHPUT_TYPE = 13;
    public final static int CPU_INFO_TYPE = 14;
    public final static int NETWORK_AVAILABILITY_TYPE = 15;
    public final static int META_TYPE = 16;
    public final static int TELEPHONY_OPERATOR_TYPE = 17;
    public final static int FOREGROUND_ACTIVITY_TYPE = 18;
    public final static int WIFI_TYPE = 19;
    public final static int RESPONSIVENESS_TYPE = 20;
    public final static int DISK_INFO = 21;
    public final static int TRACKER = 22;
	
	/**
	 * Kept until setTimestamp runs or the field is assigned directly; toJson writes it unchanged
	 * as "ts".
	 */
	public final static double NO_TIMESTAMP = -1;

	/**
	 * Built with double-brace initialization, an anonymous HashMap subclass filled in its instance
	 * initializer. A lookup of an unlisted code returns null, and toString then prints the text
	 * "null".
	 */
	private static final Map<Integer, String> EVENT_TYPE_NAMES = new HashMap<Integer, String>() {{
		put(NOP, "EVENT_TYPE_NOP");
		put(LOG_TYPE, "EVENT_TYPE_LOG");
		put(MEMORYINFO_TYPE, "EVENT_TYPE_MEMORYINFO");
		put(INPUT_TYPE, "EVENT_TYPE_INPUT");
		put(CRASH_REPORT_TYPE, "EVENT_TYPE_CRASH_REPORT");
		put(GPS, "EVENT_TYPE_GPS");
		put(BATTERY_TYPE, "EVENT_TYPE_BATTERY");
		put(PHONE_SIGNAL, "EVENT_TYPE_PHONE_SIGNAL");
		put(START_ACTIVITY_TYPE, "EVENT_TYPE_START_ACTIVITY");
		put(FOREGROUND_PROCESS_TYPE, "EVENT_TYPE_FOREGROUND_PROCESS");
		put(GL_TYPE, "EVENT_TYPE_GL");
		put(PHONE_CALL_TYPE, "EVENT_TYPE_PHONE_CALL");
		put(NETWORK_THROUGHPUT_TYPE, "EVENT_TYPE_NETWORK_THROUGHPUT");
		put(CPU_INFO_TYPE, "EVENT_TYPE_CPU_INFO");
		put(NETWORK_AVAILABILITY_TYPE, "EVENT_TYPE_NETWORK_AVAILABILITY");
		put(META_TYPE, "EVENT_TYPE_META");
		put(TELEPHONY_OPERATOR_TYPE, "EVENT_TYPE_TELEPHONY_OPERATOR");
		put(FOREGROUND_ACTIVITY_TYPE, "EVENT_TYPE_FOREGROUND_ACTIVITY");
		put(WIFI_TYPE, "EVENT_TYPE_WIFI");
		put(RESPONSIVENESS_TYPE, "EVENT_TYPE_RESPONSIVENESS");
		put(DISK_INFO, "EVENT_TYPE_DISK_INFO");
		put(TRACKER, "EVENT_TYPE_TRACKER");
		put(VIEWTREE, "EVENT_TYPE_VIEWTREE");
		put(CHECKPOINT, "EVENT_TYPE_CHECKPOINT");
		put(USER_INTERACTION, "EVENT_TYPE_USER_INTERACTION");
        put(TEXT_ON_SCREEN, "EVENT_TYPE_TEXT_ON_SCREEN");
        put(ENCRYPTED_LOG, "EVENT_TYPE_ENCRYPTED_LOG");
	}};

    /**
     * Names for the meta code stored under the payload's "type" key. Codes 6, 8, 21, 22 and 33
     * have no entry.
     */
    private static final Map<Integer, String> META_TYPE_NAMES = new HashMap<Integer, String>() {{
        put(1, "META_TYPE_OFFLINE_MODE");
        put(2, "META_TYPE_SESSION_CAPPED");
        put(3, "META_TYPE_LOG_FILE_MISSING");
        put(4, "META_TYPE_APP_IN_BACKGROUND");
        put(5, "META_TYPE_APP_IN_FOREGROUND");
        put(7, "META_TYPE_APP_NOT_RESPONDING");
        put(9, "META_TYPE_MISSING_PERMISSION_ACCESS_WIFI_STATE");
        put(10, "META_TYPE_MISSING_PERMISSION_READ_PHONE_STATE");
        put(11, "META_TYPE_SCREENSHOT_TASK_ABORTED");
        put(12, "META_TYPE_WIFI_CONNECTION");
        put(13, "META_TYPE_MOBILE_CONNECTION");
        put(14, "META_TYPE_NO_CONNECTION");
        put(15, "META_TYPE_UPDATED_FROM_OLDER_BUILD");
        put(16, "META_TYPE_AUTO_UPGRADE_IGNORED");
        put(17, "META_TYPE_SESSION_STOPPED_WHILE_WAS_IN_BACKGROUND");
        put(18, "META_TYPE_NEW_SESSION_APP_RESUMED_FROM_BACKGROUND");
        put(19, "META_TYPE_SESSION_STOPPED_PROGRAMMATICALLY");
        put(20, "META_TYPE_SESSION_ATTRIBUTE");
        put(23, "META_TYPE_SESSION_FILE_ATTACHMENT");
        put(24, "META_TYPE_CAUGHT_EXCEPTION");
        put(25, "META_TYPE_DEVICE_SCREENSHOT_TAKEN");
        put(26, "META_TYPE_SENT_JSON_PAYLOAD");
        put(27, "META_TYPE_METHOD_USE");
        put(28, "META_TYPE_AES_KEY");
        put(29, "META_TYPE_BAD_ENCRYPTION_KEY");
        put(30, "META_TYPE_FEEDBACK_ACTIVITY_NOT_IN_MANIFEST");
        put(31, "META_TYPE_AUTOUPDATE_ACTIVITY_NOT_IN_MANIFEST");
        put(32, "META_TYPE_MISSING_PERMISSION_ACCESS_NETWORK_STATE");
    }};
	
	/**
	 * Public, so it can be changed without going through setTimestamp.
	 */
	public double timestamp = NO_TIMESTAMP;
	private int type;
	private JSONObject data;
	private int id;
	/**
	 * Shared by all instances and read only through the synchronized nextId, so events built on
	 * different threads still get distinct ids, starting at 1. After Integer.MAX_VALUE the
	 * increment wraps to negative ids.
	 */
	private static int idCounter = 1;	

    private static synchronized int nextId() {
        return idCounter++;
    }
	
	/**
	 * Every other constructor chains here, so each event takes exactly one fresh id.
	 */
	public Event(int type) {
        id = nextId();
		this.type = type;
		this.data = null;
	}
	
	public JSONObject getData() {
		return data;
	}
	
	public double getTimestamp() {
		return timestamp;
	}
	
	public int getType() {
		return type;
	}
	
	/**
	 * Writes id, type and ts on every call. The "data" key is added only when a payload exists, so
	 * events built with just a type have no "data" key. org.json's put throws JSONException for a
	 * NaN or infinite timestamp.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject event = new JSONObject();
		
		event.put("id", id);
		
		event.put("type", type);
		
		event.put("ts", timestamp);
		
		if (data != null) {
			event.put("data", data);
		}
	
		return event;
	}

    @Override
    public String toString() {
        String string;

        // For meta events the name comes from the payload. If it has no int "type", getInt throws
        // and the text is built without a type name.
        if (type == META_TYPE) {
            try {
                string = "Meta Event #" + id + "\ttimestamp: " + timestamp + " type: " + META_TYPE_NAMES.get(data.getInt("type"));
            } catch (JSONException ex) {
                string = "Meta Event #" + id + "\ttimestamp: " + timestamp;
            }
        } else {
            // Example: an event of LOG_TYPE with id 5 and no timestamp gives "Event #5\ttimestamp:
            // -1.0 type: EVENT_TYPE_LOG".
            string = "Event #" + id + "\ttimestamp: " + timestamp + " type: " + EVENT_TYPE_NAMES.get(type);
        }

        return string;
    }

    /**
     * Replaces the whole payload rather than merging it; ReasonMetaEvent copies the old payload
     * first for that reason.
     */
    protected void setData(JSONObject jsonObject) {
		data = jsonObject;
	}
	
	public void setTimestamp(double timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * Puts the map's entries into a new JSONObject after this(type) has assigned the id.
	 */
	public Event(int type, Map map) {
		this(type);
		this.data = new JSONObject(map);
	}

	public Event(int type, JSONObject data) {
		this(type);
		// Stores the caller's object itself, so later changes the caller makes to it appear in
		// toJson.
		this.data = data;
	}
}
