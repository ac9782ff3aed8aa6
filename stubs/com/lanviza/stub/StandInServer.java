/*
 * Stand-in for the LanviZa SDK's server (the one ServerClient talks to), which can't be had here.
 * An HTTPS server on 127.0.0.1 that tests and examples start in-process on a free port. It answers
 * the requests of shared/gaps/transport.md §5.1 as that server does, dispatching on the method names
 * in com.lanviza.utils.Constants, and keeps what it receives per session token for reading back.
 * TLS uses the self-signed key in stubs/stand-in.p12, which the test JVM trusts (pom.xml argLine).
 */
package com.lanviza.stub;

import com.lanviza.utils.Constants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    /** Relative to the project folder, where Maven runs the tests. */
    public static final String KEY_STORE = "stubs/stand-in.p12";
    public static final String KEY_STORE_PASSWORD = "stand-in";

    /** One request as received: query and form fields merged (query first), file parts, body. */
    public static class Request {
        public final String method;
        public final Map<String, String> fields;
        public final Map<String, Part> parts;
        public final String contentType;
        /** Raw body, gunzipped when it came gzipped. */
        public final byte[] body;
        /** The "events" of a JSON body, else null. */
        public final List<JSONObject> events;

        Request(Map<String, String> fields, Map<String, Part> parts, String contentType, byte[] body) {
            this.method = fields.get("method");
            this.fields = fields;
            this.parts = parts;
            this.contentType = contentType;
            this.body = body;
            List<JSONObject> list = null;
            if (contentType.startsWith("application/json")) {
                try {
                    JSONArray array = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("events");
                    list = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        list.add(array.getJSONObject(i));
                    }
                } catch (JSONException e) {
                    list = null;
                }
            }
            this.events = list;
        }
    }

    /** A multipart part that carried a file name; parts without one become fields. */
    public static class Part {
        public final String fileName;
        public final String contentType;
        public final byte[] bytes;

        Part(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private final SSLContext ssl;
    private HttpsServer server;
    private int port;

    private final Map<String, List<Request>> received = new LinkedHashMap<>();
    private final Map<String, String> sessions = new LinkedHashMap<>();
    private final Map<String, String> ended = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, JSONObject> distribution = new HashMap<>();
    private final Map<String, Integer> failNext = new HashMap<>();
    private String options;
    private boolean requestBuildInfo;
    private int backgroundTimeout;
    private String redirectEndpoint;
    private String redirectExpiry;
    private String newVersion = "2.0";
    private String downloadUrl;
    private boolean mandatory;

    public StandInServer() throws IOException {
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEY_STORE_PASSWORD.toCharArray());
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, KEY_STORE_PASSWORD.toCharArray());
            ssl = SSLContext.getInstance("TLS");
            ssl.init(factory.getKeyManagers(), null, null);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Binds a free port the first time, the same port after stop(). */
    public synchronized StandInServer start() throws IOException {
        if (server == null) {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", this::handle);
            server.start();
            port = server.getAddress().getPort();
        }
        return this;
    }

    /** Closes the port, so requests fail as with a server that is down; what was received stays. */
    public void stop() {
        HttpsServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        if (running != null) {
            running.stop(0);
        }
    }

    public synchronized int getPort() {
        return port;
    }

    /** For setServerEndpoint: "127.0.0.1:port". */
    public synchronized String getHost() {
        return "127.0.0.1:" + port;
    }

    /** The base URL it gives as endpointAddress: https://127.0.0.1:port/services/ */
    public synchronized String getBaseUrl() {
        return "https://" + getHost() + "/services/";
    }

    // ---- configuration

    /** The options string passed through in session-start replies (null: none). */
    public synchronized void setOptions(String options) {
        this.options = options;
    }

    /** The next request with this method gets {"status":"fail","code":code}, with the code's fields. */
    public synchronized void failNext(String method, int code) {
        failNext.put(method, code);
    }

    /** Asks for build info and the app icon in ok session-start replies. */
    public synchronized void setRequestBuildInfo(boolean request) {
        this.requestBuildInfo = request;
    }

    /** Milliseconds in the background after which a session stops, sent in ok session-start replies (0: none). */
    public synchronized void setBackgroundTimeout(int millis) {
        this.backgroundTimeout = millis;
    }

    /** Endpoint and yyyy-MM-dd expiry of a 122 reply; by default this server itself until tomorrow. */
    public synchronized void setRedirect(String endpoint, String expiry) {
        this.redirectEndpoint = endpoint;
        this.redirectExpiry = expiry;
    }

    /** Update offered by a 101 reply; by default version 2.0 at this server's files/update. */
    public synchronized void setUpdate(String newVersion, String downloadUrl, boolean mandatory) {
        this.newVersion = newVersion;
        this.downloadUrl = downloadUrl;
        this.mandatory = mandatory;
    }

    /** Distribution status for an app token; unknown tokens are disabled. */
    public synchronized void setDistribution(String appToken, boolean enabled, String autoUpdateDownloadUrl) {
        try {
            distribution.put(appToken, new JSONObject().put("status", enabled ? "enabled" : "disabled")
                    .put("autoUpdateDownloadUrl", autoUpdateDownloadUrl == null ? "" : autoUpdateDownloadUrl));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- what it received

    /** Session tokens issued, oldest first. */
    public synchronized List<String> getSessionTokens() {
        return new ArrayList<>(sessions.keySet());
    }

    /** The app token a session was started with. */
    public synchronized String getAppToken(String sessionToken) {
        return sessions.get(sessionToken);
    }

    /** The endTime a session was ended with, null while it is not ended. */
    public synchronized String getEndTime(String sessionToken) {
        return ended.get(sessionToken);
    }

    /** Requests kept for a session token ("" for those without one) with that method, or all if null. */
    public synchronized List<Request> getRequests(String sessionToken, String method) {
        List<Request> list = new ArrayList<>();
        for (Request request : received.getOrDefault(sessionToken, new ArrayList<>())) {
            if (method == null || method.equals(request.method)) {
                list.add(request);
            }
        }
        return list;
    }

    /** All events of the session's event batches, in order of arrival. */
    public synchronized List<JSONObject> getEvents(String sessionToken) {
        List<JSONObject> list = new ArrayList<>();
        for (Request request : getRequests(sessionToken, Constants.UPLOAD_DATA_METHOD)) {
            if (request.events != null) {
                list.addAll(request.events);
            }
        }
        return list;
    }

    /** Waits until at least count such requests are kept, then returns them (maybe fewer on timeout). */
    public synchronized List<Request> await(String sessionToken, String method, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (getRequests(sessionToken, method).size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return getRequests(sessionToken, method);
    }

    // ---- serving

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                String path = exchange.getRequestURI().getPath();
                byte[] file;
                synchronized (this) {
                    file = files.get(path.substring(path.lastIndexOf('/') + 1));
                }
                reply(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file, "application/octet-stream");
                return;
            }
            reply(exchange, 200, dispatch(read(exchange)).toString().getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private synchronized JSONObject dispatch(Request request) throws JSONException {
        String method = request.method;
        String token = request.fields.get("sessionToken");
        Integer fail = failNext.remove(method);
        JSONObject reply = new JSONObject().put("status", "ok");
        if (Constants.TIMEOUT_REQUEST_METHOD.equals(method)) {
            reply = startSession(request, fail);
            token = reply.optString("sessionToken", null);
        } else if (fail != null) {
            reply = fail(fail, "failed as configured");
        } else if (Arrays.asList(Constants.UPLOAD_DATA_METHOD, Constants.SCREENSHOT_METHOD, Constants.RAW_UPLOAD_METHOD,
                Constants.HEARTBEAT_METHOD, Constants.SESSION_START_METHOD, Constants.SESSION_STOP_METHOD,
                Constants.APP_INFO_METHOD, Constants.FILE_METHOD, Constants.CRASH_REPORT_METHOD,
                Constants.DEVICE_INFO_METHOD).contains(method) && (token == null || token.isEmpty())) {
            reply = fail(400, "no sessionToken");
        } else if (Constants.UPLOAD_DATA_METHOD.equals(method) && request.events == null) {
            reply = fail(400, "no events");
        } else if (Constants.FILE_METHOD.equals(method)) {
            Part file = request.parts.get("file");
            if (file == null) {
                reply = fail(400, "no file");
            } else {
                String id = UUID.randomUUID().toString().replace("-", "");
                files.put(id, file.bytes);
                reply.put("url", "https://" + getHost() + "/files/" + id);
            }
        } else if (Constants.CRASH_REPORT_METHOD.equals(method)) {
            ended.put(token, String.valueOf(request.fields.get("endTime")));
        } else if (Constants.LOGS_METHOD.equals(method)) {
            JSONObject status = distribution.get(request.fields.get(Constants.PARAM_APP_TOKEN));
            reply = status != null ? new JSONObject(status.toString())
                    : new JSONObject().put("status", "disabled").put("autoUpdateDownloadUrl", "");
        } else if (Constants.DEVICE_INFO_METHOD.equals(method)) {
            reply.put("endpointAddress", getBaseUrl());
        } else if (!Arrays.asList(Constants.UPLOAD_DATA_METHOD, Constants.SCREENSHOT_METHOD, Constants.RAW_UPLOAD_METHOD,
                Constants.HEARTBEAT_METHOD, Constants.CONFIG_METHOD, Constants.FEEDBACK_METHOD,
                Constants.ANONYMOUS_FEEDBACK_METHOD, Constants.SESSION_START_METHOD, Constants.SESSION_STOP_METHOD,
                Constants.APP_INFO_METHOD).contains(method)) {
            reply = fail(400, "unknown method");
        }
        received.computeIfAbsent(token == null ? "" : token, k -> new ArrayList<>()).add(request);
        notifyAll();
        return reply;
    }

    private JSONObject startSession(Request request, Integer fail) throws JSONException {
        String appToken = request.fields.get(Constants.PARAM_APP_TOKEN);
        if (appToken == null || appToken.isEmpty()) {
            return fail(107, "no app token");
        }
        if (fail != null) {
            JSONObject reply = fail(fail, "failed as configured");
            if (fail == 101) {
                String url = downloadUrl != null ? downloadUrl : "https://" + getHost() + "/files/update";
                reply.put(Constants.NEW_VERSION, newVersion).put(Constants.UPGRADE_URL, url).put(Constants.DOWNLOAD_URL, url)
                        .put(Constants.APP_NAME, request.fields.get(Constants.PARAM_APP_NAME))
                        .put(Constants.IS_UPGRADE_MANDATORY, mandatory);
            } else if (fail == 122) {
                reply.put(Constants.SERVER_ENDPOINT_KEY, redirectEndpoint != null ? redirectEndpoint : getHost())
                        .put(Constants.SERVER_OPTIONS_KEY, redirectExpiry != null ? redirectExpiry
                                : new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(System.currentTimeMillis() + 86400000L)));
            } else if (fail != 107) {
                reply.put("options", options);
            }
            return reply;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, appToken);
        JSONObject reply = new JSONObject().put("status", "ok").put("sessionToken", token)
                .put("endpointAddress", getBaseUrl()).put("sessionUrl", "https://" + getHost() + "/sessions/" + token)
                .put("options", options);
        if (requestBuildInfo) {
            reply.put("requestBuildInfo", true).put("requestAppIcon", true);
        }
        if (backgroundTimeout > 0) {
            reply.put("backgroundTimeUntilStopSession", backgroundTimeout);
        }
        return reply;
    }

    private static JSONObject fail(int code, String message) throws JSONException {
        return new JSONObject().put("status", "fail").put("code", code).put("message", message);
    }

    private static Request read(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type;
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, Part> parts = new LinkedHashMap<>();
        decodeForm(exchange.getRequestURI().getRawQuery(), fields);
        if (type.startsWith("application/x-www-form-urlencoded")) {
            decodeForm(new String(body, StandardCharsets.UTF_8), fields);
        } else if (type.startsWith("multipart/form-data")) {
            readMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), fields, parts);
        } else if (body.length > 1 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                body = in.readAllBytes();
            }
        }
        return new Request(fields, parts, type, body);
    }

    private static void decodeForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            into.putIfAbsent(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void readMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, Part> parts) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 2 <= body.length && body[at + delimiter.length] != '-') {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headerEnd = indexOf(body, blank, start);
            if (next < 0 || headerEnd < 0) {
                return;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = attribute(headers, "[; ]name=\"([^\"]*)\"");
            String fileName = attribute(headers, "filename=\"([^\"]*)\"");
            if (fileName == null) {
                fields.putIfAbsent(name, new String(data, StandardCharsets.UTF_8));
            } else {
                parts.put(name, new Part(fileName, attribute(headers, "(?i)content-type:\\s*([^\r\n]+)"), data));
            }
            at = next;
        }
    }

    private static String attribute(String headers, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void reply(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
