/*
 * Holds shared string keys, file names, thread names and log messages, plus one text helper. Plain
 * literals are compile-time constants, so the compiler copies them into the classes that use them.
 * The ROT13-stored values are decoded by rot13 while the class initializes, in declaration order.
 * A later group of fields then re-exposes those decoded values under descriptive names.
 * truncateAtNewline is independent of the fields and keeps only the first line of a text.
 */
package com.lanviza.utils;

public class Constants {

    /**
     * As compile-time constants, these literals are inlined into each caller, so changing a value
     * only takes effect in callers that are recompiled.
     */
    public static final String THREADS = "threads";
    public static final String ANR = "anr";
    public static final String STATE = "state";
    public static final String USER_INTERACTIONS = "user-interactions";
    public static final String RECORDER_THREAD_NAME = "lanviza-recorder";
    public static final String INVALIDATE_VIEW_ON_SCREENSHOT = "x-invalidate-view-on-screenshot";
    public static final String SCREENSHOT_HANDLER_THREAD = "lanviza-screenshot-handler";
    public static final String INVALIDATE_NATIVESCRIPT = "x-invalidate-nativescript";
    public static final String BACKGROUND_TIMER_THREAD = "lanviza-background-timer";
    public static final String INVALIDATE_APPBAR = "x-invalidate-appbar";
    public static final String EVENT_MANAGER_THREAD = "lanviza-event-manager";
    public static final String MAX_SHAKES_ALLOWED = "max-shakes-allowed";
    public static final String BACKGROUND_UPLOADER_THREAD = "lanviza-background-uploader";
    public static final String VIEWTREE = "viewtree";
    public static final String FEEDBACK_UPLOADER_THREAD = "lanviza-feedback-uploader";
    public static final String TEXT_ON_SCREEN = "text-on-screen";
    public static final String DISABLE_FEEDBACK_FOOTER = "disable-feedback-footer";
    /**
     * Spellings differ between entries (camelCase, hyphenated, x- prefixed). String.equals and map
     * lookups compare exactly, so a key must be used character for character.
     */
    public static final String ENABLE_CRASH_REPORTER = "enableCrashReporter";
    public static final String ENABLED_METRICS = "x-enabled-metrics";
    public static final String DISABLED_METRICS = "x-disabled-metrics";
    public static final String DISABLE_VIDEO_RECORDING = "disable-video-recording";
    public static final String ENABLE_FEEDBACK_FORM = "enableFeedbackForm";
    public static final String IGNORE_AUTO_UPDATE = "ignore-auto-update";
    public static final String AUTO_UPDATE_SETFLAGS = "x-auto-update-setflags";
    public static final String BLINKING_DOT = "blinking-dot";

    /**
     * These file-name literals carry no directory or extension; only the bare name is fixed here.
     */
    public static final String STACKTRACE_FILE = "lanviza-stacktrace";
    public static final String LAST_SCREENSHOT_FILE = "lanviza-last-screenshot";
    public static final String SCREENSHOT_PARAMS_FILE = "lanviza-screenshot-params";
    public static final String DOWNLOAD_URL = "downloadUrl";
    public static final String LAST_VIEWNODE_FILE = "lanviza-last-viewnode";
    public static final String UPGRADE_URL = "upgradeUrl";
    public static final String FEEDBACK_FILE = "lanviza-feedback";
    public static final String APP_NAME = "appName";
    public static final String EVENTS_FILE = "lanviza-events";
    public static final String NEW_VERSION = "newVersion";
    /**
     * STATUS and CODE are keys, while FAIL and OK are lowercase values. Matching is
     * case-sensitive, so "OK" in upper case does not equal OK.
     */
    public static final String STATUS = "status";
    public static final String CODE = "code";
    public static final String FAIL = "fail";
    public static final String OK = "ok";
    public static final String IS_UPGRADE_MANDATORY = "isUpgradeMandatory";
    public static final String CPU = "cpu";
    public static final String GPS = "gps";
    public static final String WIFI = "wifi";
    public static final String LOGCAT = "logcat";
    public static final String SESSION_LENGTH = "session-length";
    public static final String NETWORK = "network";
    public static final String BATTERY = "battery";

    public static final String MEMORY = "memory";
    public static final String MIC = "mic";
    public static final String RECORD_AUDIO = "record-audio";
    public static final String ANONYMOUS = "anonymous";
    public static final String PHONE_SIGNAL = "phone-signal";
    public static final String SHAKE = "shake";
    public static final String SCREENSHOT_INTERVAL = "screenshot-interval";
    /**
     * Unlike the rot13 fields below, this literal is not passed through rot13. It is used as
     * written and inlined as a compile-time constant.
     */
    public static final String RAW_ENCODED = "pbz.grfgsnvel.srrqonpxErcbegreRznvy";
    public static final String VIDEO = "video";
    public static final String VIDEO_WIFI = "video=wifi";
    public static final String VIDEO_QUALITY = "video-quality";
    public static final String VIDEO_ONLY_WIFI = "video-only-wifi";
    public static final String TASK_NAME = "taskName";
    public static final String DATA_ONLY_WIFI = "data-only-wifi";
    public static final String PACKAGE_NAME = "packageName";
    public static final String VIDEO_FRONT_CAMERA = "video-front-camera";
    public static final String CLASS_NAME = "className";
    public static final String HIDE_USER_INPUT = "hide-user-input";
    public static final String UTIME = "utime";
    public static final String RECORD_ON_BACKGROUND = "record-on-background";
    public static final String STIME = "stime";
    public static final String VERIFY_EMAIL = "verify-email";
    // The following values are stored ROT13-encoded and decoded when the class loads.
    private static final String ENCODED_1 = rot13("** Uryyb unkk0e! Guvf vf na rnfgre rtt, lbh ebpx! **");
    /**
     * Each rot13 field is computed in the static initializer, not at compile time. Callers read it
     * at run time, and the first such access triggers initialization of Constants. The numeric
     * suffixes only order the fields and carry no meaning of their own.
     */
    public static final String ENCODED_2 = rot13("grfgsnvel.frffvba.nqqRiragf");
    public static final String ENCODED_3 = rot13("grfgsnvel.frffvba.nqqFperrafubg");
    public static final String ENCODED_4 = rot13("grfgsnvel.frffvba.nqqRapelcgrqFperrafubg");
    public static final String ENCODED_5 = rot13("grfgsnvel.frffvba.nqqOhvyqVasb");
    public static final String ENCODED_6 = rot13("grfgsnvel.frffvba.nqqNhqvbErpbeqvat");
    public static final String ENCODED_7 = rot13("grfgsnvel.frffvba.nqqPenfuErcbeg");
    public static final String ENCODED_8 = rot13("grfgsnvel.frffvba.nqqHfreSrrqonpx");
    public static final String ENCODED_9 = rot13("grfgsnvel.frffvba.nqqNabalzbhfHfreSrrqonpx");
    public static final String ENCODED_10 = rot13("grfgsnvel.frffvba.fgnegFrffvba");
    public static final String ENCODED_11 = rot13("grfgsnvel.frffvba.erfhzrFrffvba");
    public static final String ENCODED_12 = rot13("grfgsnvel.frffvba.frgHfreQngn");
    public static final String ENCODED_13 = rot13("grfgsnvel.frffvba.nqqNabalzbhfPenfu");
    public static final String ENCODED_14 = rot13("grfgsnvel.frffvba.pybfrCerivbhfFrffvba");
    public static final String ENCODED_15 = rot13("grfgsnvel.frffvba.nggnpuSvyr");
    public static final String ENCODED_16 = rot13("grfgsnvel.frffvba.trgQvfgevohgvbaFgnghf");
    /**
     * Exposed below as LOGCAT_COMMAND; the constant itself only stores the decoded text and runs
     * nothing.
     */
    public static final String ENCODED_17 = rot13("/flfgrz/ova/ybtpng -i gvzr");
    /**
     * ENCODED_18 through ENCODED_42 have no descriptive alias in this class. Any other code must
     * refer to them by these numbered names.
     */
    public static final String ENCODED_18 = rot13("pbz.grfgsnvel.vagrag.rkgen.gvzrfgnzc");
    public static final String ENCODED_19 = rot13("pbz.grfgsnvel.vagrag.rkgen.hgpgvzrfgnzc");
    public static final String ENCODED_20 = rot13("pbz.grfgsnvel.vagrag.rkgen.srrqonpxBcgvbaf");
    public static final String ENCODED_21 = rot13("pbz.grfgsnvel.vagrag.rkgen.srrqonpxIrevsvre");
    public static final String DISABLE_FOOTER_EXTRA = rot13("com.lanviza.intent.extra.disableFooter");
    public static final String ENCODED_22 = rot13("pbz.grfgsnvel.vagrag.rkgen.nggevohgrf");
    public static final String ENCODED_23 = rot13("pbz.grfgsnvel.vagrag.rkgen.frffvbaGbxra");
    public static final String ENCODED_24 = rot13("pbz.grfgsnvel.vagrag.rkgen.hfreVq");
    public static final String ENCODED_25 = rot13("pbz.grfgsnvel.vagrag.rkgen.fperraAnzr");
    public static final String ENCODED_26 = rot13("pbz.grfgsnvel.vagrag.rkgen.fperrafubgOvgznc");
    public static final String ENCODED_27 = rot13("pbz.grfgsnvel.vagrag.rkgen.srrqonpxOhaqyrVq");
    public static final String ENCODED_28 = rot13("pbz.grfgsnvel.vagrag.rkgen.erfgPyvrag");
    public static final String ENCODED_29 = rot13("pbz.grfgsnvel.vagrag.rkgen.nccGbxra");
    public static final String ENCODED_30 = rot13("pbz.grfgsnvel.vagrag.rkgen.ohaqyr.irefvba");
    public static final String ENCODED_31 = rot13("pbz.grfgsnvel.vagrag.rkgen.ohaqyr.fubegIrefvba");
    public static final String ENCODED_32 = rot13("pbz.grfgsnvel.vagrag.rkgen.ohaqyr.qvfcynlAnzr");
    public static final String ENCODED_33 = rot13("pbz.grfgsnvel.vagrag.rkgen.ohaqyr.vqragvsvre");
    public static final String ENCODED_34 = rot13("pbz.grfgsnvel.vagrag.rkgen.grfgreVq");
    public static final String ENCODED_35 = rot13("pbz.grfgsnvel.vagrag.rkgen.qrivprQngn");
    public static final String ENCODED_36 = rot13("pbz.grfgsnvel.vagrag.rkgen.cyngsbez");
    public static final String ENCODED_37 = rot13("pbz.grfgsnvel.vagrag.rkgen.svyrfQveCngu");
    public static final String ENCODED_38 = rot13("Fubjvat Cebivqr-Srrqonpx qvnybt");
    public static final String ENCODED_39 = rot13("Fubjvat Cebivqr-Srrqonpx npgvivgl");
    public static final String ENCODED_40 = rot13("Srrqonpx frag fhpprffshyyl");
    public static final String ENCODED_41 = rot13("Srrqonpx pnapryyrq");
    public static final String ENCODED_42 = rot13("Pbhyq abg pbaarpg gb argjbex gb fraq srrqonpx naq jvyy ergel yngre");
    public static final String ENCODED_43 = rot13("pbz.nqbor.nve.NVEJvaqbjFhesnprIvrj");
    public static final String ENCODED_44 = rot13("pbz.nafpn.pbeban.bcraty.PbebanTYFhesnprIvrj");
    public static final String ENCODED_45 = rot13("Pnhtug bhg bs zrzbel reebe va fraqFperrafubg");
    /**
     * ENCODED_46 backs five alias fields below. Changing it changes all five at once, and they can
     * never differ from each other.
     */
    public static final String ENCODED_46 = rot13("gbxra");
    /**
     * ENCODED_47 backs two aliases below, and so do ENCODED_49, ENCODED_60 and ENCODED_61. Each
     * pair always holds one shared value.
     */
    public static final String ENCODED_47 = rot13("fgnegGvzr");
    public static final String ENCODED_48 = rot13("senzrjbexf");
    public static final String ENCODED_49 = rot13("qrivprQngn");
    public static final String ENCODED_50 = rot13("vafgnyyreCnpxntrAnzr");
    public static final String ENCODED_51 = rot13("gnetrgFqxIrefvba");
    public static final String ENCODED_52 = rot13("jvsv");
    public static final String ENCODED_53 = rot13("vqragvgl");
    public static final String ENCODED_54 = rot13("qvqYnfgFrffvbaPenfu");
    public static final String ENCODED_55 = rot13("gvzrFvaprYnfgPenfu");
    public static final String ENCODED_56 = rot13("zrgevpf");
    public static final String ENCODED_57 = rot13("pregvsvpngrFvtangher");
    public static final String ENCODED_58 = rot13("rapelcgrq");
    public static final String ENCODED_59 = rot13("bcgvbaf");
    public static final String ENCODED_60 = rot13("ntragIrefvba");
    public static final String ENCODED_61 = rot13("irefvba");
    public static final String ENCODED_62 = rot13("cyngsbez");
    public static final String ENCODED_63 = rot13("ohaqyrIrefvba");
    public static final String ENCODED_64 = rot13("ohaqyrFubegIrefvba");
    public static final String ENCODED_65 = rot13("ohaqyrQvfcynlAnzr");
    public static final String ENCODED_66 = rot13("ohaqyrVqragvsvre");
    public static final String ENCODED_67 = rot13("grfgreVq");
    public static final String ENCODED_68 = rot13("vfFreivpr");
    public static final String ENCODED_69 = rot13("Oynpx fperrafubg, vtabevat..");
    public static final String ENCODED_70 = rot13("npgvivglAnzr");
    public static final String ENCODED_71 = rot13("Rkprcgvba juvyr qenjvat ivrj gerr");
    public static final String ENCODED_72 = rot13("pbz.tbbtyr.nqf.NqIvrj");
    public static final String ENCODED_73 = rot13("pbz.havgl3q.cynlre.HavglCynlre");
    public static final String ENCODED_74 = rot13("wnin.hgvy.pbapheerag.PbapheeragYvaxrqDhrhr");
    public static final String ENCODED_75 = rot13("zFhesnprUbyqre");
    public static final String ENCODED_76 = rot13("pbz.grfgsnvel.syhggre.GrfgsnvelSyhggreCyhtva");
    public static final String ENCODED_77 = rot13("Pbairegvat zFhesnprUbyqre gb bhe bja pynff sbe gur svefg gvzr");
    public static final String ENCODED_78 = rot13("NveJvaqbjFhesnprIvrj vf abj cngpurq: ");
    public static final String ENCODED_79 = rot13("Pbhyq abg nyybpngr fperrafubg ovgznc, bhg bs zrzbel reebe");
    public static final String ENCODED_80 = rot13("grfgsnvel.erqverpg.hey");
    public static final String ENCODED_81 = rot13("grfgsnvel.erqverpg.rkcvengvba");
    public static final String ENCODED_82 = rot13("ybpngvba");
    public static final String ENCODED_83 = rot13("rkcvengvba");

    // Names that callers use for the hidden values above.
    public static final String UPLOAD_DATA_METHOD = ENCODED_2;
    /**
     * Each alias copies an already-decoded value. Static initializers run top to bottom, and Java
     * rejects a simple-name forward reference here, so an alias must stay below its ENCODED
     * source.
     */
    public static final String SCREENSHOT_METHOD = ENCODED_3;
    public static final String RAW_UPLOAD_METHOD = ENCODED_4;
    public static final String SESSION_STOP_METHOD = ENCODED_5;
    public static final String SESSION_START_METHOD = ENCODED_6;
    public static final String HEARTBEAT_METHOD = ENCODED_7;
    public static final String FEEDBACK_METHOD = ENCODED_8;
    public static final String ANONYMOUS_FEEDBACK_METHOD = ENCODED_9;
    public static final String TIMEOUT_REQUEST_METHOD = ENCODED_10;
    public static final String DEVICE_INFO_METHOD = ENCODED_11;
    public static final String APP_INFO_METHOD = ENCODED_12;
    public static final String CONFIG_METHOD = ENCODED_13;
    public static final String CRASH_REPORT_METHOD = ENCODED_14;
    public static final String FILE_METHOD = ENCODED_15;
    public static final String LOGS_METHOD = ENCODED_16;
    public static final String LOGCAT_COMMAND = ENCODED_17;
    public static final String HOLDER_SURFACE_CLASS = ENCODED_43;
    public static final String GL_CAPTURE_SURFACE_CLASS = ENCODED_44;
    public static final String SCREENSHOT_ERROR_MESSAGE = ENCODED_45;
    /**
     * These five names hold one and the same string. Whichever a caller uses, it reads the same
     * value, so they cannot be used as separate keys.
     */
    public static final String PARAM_BUILD_ID = ENCODED_46;
    public static final String PARAM_APP_TOKEN = ENCODED_46;
    public static final String ENCODED_UPPER_V = ENCODED_46;
    public static final String APP_TOKEN_KEY = ENCODED_46;
    public static final String ENCODED_T0 = ENCODED_46;
    /**
     * ENCODED_UPPER_W and PARAM_START_TIME are the same value, as are PARAM_EXTRA_DATA and
     * ENCODED_UPPER_Y two lines down.
     */
    public static final String ENCODED_UPPER_W = ENCODED_47;
    public static final String PARAM_START_TIME = ENCODED_47;
    public static final String PARAM_PLUGINS = ENCODED_48;
    public static final String PARAM_EXTRA_DATA = ENCODED_49;
    public static final String ENCODED_UPPER_Y = ENCODED_49;
    public static final String PARAM_INSTALLER_PACKAGE = ENCODED_50;
    public static final String PARAM_TARGET_SDK_VERSION = ENCODED_51;
    public static final String PARAM_WIFI = ENCODED_52;
    public static final String PARAM_IDENTITY = ENCODED_53;
    public static final String PARAM_LAST_SESSION_CRASHED = ENCODED_54;
    public static final String PARAM_SECONDS_SINCE_CRASH = ENCODED_55;
    public static final String PARAM_CUSTOM_EVENTS_TOKEN = ENCODED_56;
    public static final String PARAM_SIGNATURE_HASH = ENCODED_57;
    public static final String PARAM_LOGCAT_ENCRYPTED = ENCODED_58;
    public static final String PARAM_SESSION_OPTIONS = ENCODED_59;
    /**
     * PARAM_SDK_VERSION equals ENCODED_J0, and PARAM_PROTOCOL_VERSION equals ENCODED_K0 just
     * below.
     */
    public static final String PARAM_SDK_VERSION = ENCODED_60;
    public static final String ENCODED_J0 = ENCODED_60;
    public static final String PARAM_PROTOCOL_VERSION = ENCODED_61;
    public static final String ENCODED_K0 = ENCODED_61;
    public static final String PARAM_APP_NAME = ENCODED_62;
    public static final String PARAM_SESSION_NAME = ENCODED_63;
    public static final String PARAM_API_KEY = ENCODED_64;
    public static final String PARAM_SERVER_URL = ENCODED_65;
    public static final String PARAM_APP_VERSION = ENCODED_66;
    public static final String PARAM_APP_BUILD = ENCODED_67;
    public static final String PARAM_SERVICE_RUNNING = ENCODED_68;
    /**
     * Message aliases like this one hold human-readable text, not keys. They are decoded the same
     * way as the key aliases above.
     */
    public static final String BLACK_SCREEN_MESSAGE = ENCODED_69;
    public static final String CAPTURE_ERROR_MESSAGE = ENCODED_71;
    /**
     * Class-name aliases here are full dotted Java names, not simple names. Any match against
     * Class.getName would need the exact string, package included.
     */
    public static final String REGION_VIEW_CLASS_PREFIX = ENCODED_72;
    public static final String UNITY_PLAYER_CLASS_NAME = ENCODED_73;
    public static final String GL_QUEUE_TYPE_NAME = ENCODED_74;
    public static final String SURFACE_HOLDER_FIELD = ENCODED_75;
    public static final String FLUTTER_PLUGIN_CLASS_NAME = ENCODED_76;
    public static final String WRAPPING_SURFACE_HOLDER_MESSAGE = ENCODED_77;
    public static final String WRAPPED_SURFACE_HOLDER_MESSAGE = ENCODED_78;
    public static final String OUT_OF_MEMORY_MESSAGE = ENCODED_79;
    /**
     * PREF_ENDPOINT and PREF_ENDPOINT_EXPIRY are distinct values, so they name two separate keys
     * wherever they are used for storage.
     */
    public static final String PREF_ENDPOINT = ENCODED_80;
    public static final String PREF_ENDPOINT_EXPIRY = ENCODED_81;
    public static final String SERVER_ENDPOINT_KEY = ENCODED_82;
    public static final String SERVER_OPTIONS_KEY = ENCODED_83;

    /**
     * Returns everything before the first line feed, the whole text when there is none, or the
     * literal text (null) for a null argument. For example, "at A\nat B" gives "at A", and "\nx"
     * gives an empty string. With a "\r\n" ending the '\r' is kept, because only '\n' is searched
     * for.
     */
    public static String truncateAtNewline(String origStackTrace) {
        // Replacing null means the method never returns null, so its result can be logged or
        // concatenated without a check.
        if (origStackTrace == null) {
            origStackTrace = "(null)";
        } else {
            // indexOf returns -1 when there is no line feed, and that case leaves the text
            // untouched.
            int i = origStackTrace.indexOf("\n");
            if (i != -1) {
                origStackTrace = origStackTrace.substring(0, i);
            }
        }
        return origStackTrace;
    }

    /**
     * Rotates ASCII letters by 13 places within their own case and copies every other char as is,
     * including digits, punctuation and non-ASCII letters. The mapping is its own inverse, so two
     * passes restore the input: "abc" becomes "nop", and "Nop" becomes "Abc". It runs inside
     * static initializers, so any exception here would surface as ExceptionInInitializerError and
     * leave Constants unusable. Every argument in this class is a non-null literal.
     */
    private static String rot13(String s) {
        // Output length always equals input length, so presizing the builder avoids any regrowth.
        StringBuilder builder = new StringBuilder(s.length());
        for (int i = 0;
             i < s.length(); i++) {
            char c = s.charAt(i);
            // The four ranges keep each result inside its alphabet: 'm' (109) + 13 gives 'z'
            // (122), and 'n' (110) - 13 gives 'a' (97). Compound += and -= on a char narrow
            // implicitly, so no cast is needed.
            if (c >= 'a' && c <= 'm') c += 13;
            else if (c >= 'A' && c <= 'M') c += 13;
            else if (c >= 'n' && c <= 'z') c -= 13;
            else if (c >= 'N' && c <= 'Z') c -= 13;
            builder.append(c);
        }
        return builder.toString();
    }
}
