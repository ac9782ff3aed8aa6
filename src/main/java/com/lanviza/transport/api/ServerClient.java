/*
 * Builds request URLs from one server URL plus a "method" query parameter and sends requests
 * through HttpClient. Each call creates a fresh client and hands the caller's HttpCallback
 * through. Most send methods post HttpParams to serverUrl?method=X. sendSessionEnd instead posts a
 * form to the bare serverUrl, with the method inside the params. Data uploads gzip the payload and
 * post it as application/json bytes to a URL that carries build and sessionToken. If that path
 * throws, they fall back to a plain parameter post. The image and raw-byte uploads turn a header
 * map into query parameters.
 */
package com.lanviza.transport.api;

import android.net.Uri;
import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.library.http.HttpClient;
import com.lanviza.library.http.HttpParams;
import com.lanviza.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class ServerClient {

    public static final int CODE_2 = 2;
    public static final int CODE_100 = 100;
    public static final int CODE_101 = 101;
    public static final int CODE_107 = 107;
    public static final int CODE_119 = 119;
    public static final int CODE_122 = 122;

    private static final String BUILD_KEY = "build";
    private static final String SESSION_TOKEN_KEY = "sessionToken";
    private static final String DATA_KEY = "data";

    /**
     * Prefix of every URL. endpointUrl appends "?method=" and the method to it exactly as given.
     */
    public final String serverUrl;

    public ServerClient(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Uploads data gzip-compressed to the server.
     */
    public void uploadData(
            final String build,
            final String sessionToken,
            final String data,
            final HttpCallback callback
    ) {
        // Example: build "42" and token "t" give serverUrl?method=<upload
        // method>&build=42&sessionToken=t.
        uploadWithFallback(
                build,
                sessionToken,
                data,
                callback,
                buildUploadUrl(this.serverUrl, Constants.UPLOAD_DATA_METHOD, build, sessionToken)
        );
    }

    /**
     * Sends screenshot JPEG to server
     *
     * @param headers  query parameters as key-value
     * @param jpegData JPEG image data as byte[]
     */
    public void uploadImage(Map<String, String> headers, byte[] jpegData, HttpCallback callback) {
        // Parses the method URL so Uri.Builder can append each header entry as an encoded query
        // parameter after "method".
        Uri.Builder endpoint = Uri.parse(endpointUrl(Constants.SCREENSHOT_METHOD)).buildUpon();

        for (String key : headers.keySet()) {
            endpoint.appendQueryParameter(key, headers.get(key));
        }

        String url = endpoint.toString();

        HttpClient httpClient = new HttpClient();
        // The JPEG bytes are the request body, with content type image/jpeg; the callback receives
        // the outcome.
        httpClient.postBytes(null, url, jpegData, "image/jpeg", callback);
    }

    /**
     * @param args     Request arguments
     * @param callback
     */
    public void sendAudioSample(HttpParams args, HttpCallback callback) {
        postToEndpoint(Constants.SESSION_START_METHOD, args, callback);
    }

    /**
     * Sends the app's activities, permissions and icon
     *
     * @param args     Request arguments
     * @param callback
     */
    public void sendBuildInfo(HttpParams args, HttpCallback callback) {
        postToEndpoint(Constants.SESSION_STOP_METHOD, args, callback);
    }

    public void sendHeartbeat(HttpParams args, HttpCallback callback) {
        postToEndpoint(Constants.HEARTBEAT_METHOD, args, callback);
    }

    public void sendScreenshot(HttpParams args, HttpCallback callback) {
        postToEndpoint(Constants.SCREENSHOT_METHOD, args, callback);
    }

    public void sendFeedback(HttpParams params, HttpCallback callback) {
        Log.d(LogTags.TAG, "Sending feedback to:  " + Constants.truncateAtNewline(serverUrl));
        postToEndpoint(Constants.FEEDBACK_METHOD, params, callback);
    }

    public void sendFile(HttpParams params, HttpCallback callback) {
        Log.d(LogTags.TAG, "Sending file to:  " + Constants.truncateAtNewline(serverUrl));
        postToEndpoint(Constants.FILE_METHOD, params, callback);
    }

    public void sendSessionEnd(HttpParams params, HttpCallback callback) {
        postForm(Constants.CRASH_REPORT_METHOD, params, callback);
    }

    public void requestDistributionStatus(HttpParams params, HttpCallback callback) {
        postToEndpoint(Constants.LOGS_METHOD, params, callback);
    }

    public void sendSessionResume(HttpParams params, HttpCallback callback) {
        postToEndpoint(Constants.DEVICE_INFO_METHOD, params, callback);
    }

    public void sendUserData(HttpParams params, HttpCallback callback) {
        postToEndpoint(Constants.APP_INFO_METHOD, params, callback);
    }

    public void sendWithTimeout(HttpParams params, HttpCallback callback) {
        // The only caller that passes a timeout, 30000, to postWithTimeout; every other post keeps
        // HttpClient's default.
        postWithTimeout(Constants.TIMEOUT_REQUEST_METHOD, params, callback, 30000);
    }

    public void uploadDataWithKey(
            String build,
            String sessionToken,
            String endpoint,
            String data,
            HttpCallback callback
    ) {
        // Same as uploadData, except the URL starts at the given endpoint instead of serverUrl.
        uploadWithFallback(
                build,
                sessionToken,
                data,
                callback,
                buildUploadUrl(endpoint, Constants.UPLOAD_DATA_METHOD, build, sessionToken)
        );
    }

    /**
     * Sends a crash report that has no session token, its fields as params.
     */
    public void sendAnonymousCrash(HttpParams params, HttpCallback callback) {
        postToEndpoint(Constants.CONFIG_METHOD, params, callback);
    }

    /**
     * Sends a session's crash report through the heartbeat endpoint, its JSON as "data".
     */
    public void sendCrash(String crashJson, String sessionToken, HttpCallback callback) {
        // The params hold only sessionToken and data, and the request goes out through
        // sendHeartbeat's HEARTBEAT_METHOD endpoint.
        HttpParams params = new HttpParams();
        params.put(SESSION_TOKEN_KEY, sessionToken);
        params.put(DATA_KEY, crashJson);
        sendHeartbeat(params, callback);
    }

    public void sendAnonymousReport(HttpParams params, HttpCallback callback) {
        Log.d(LogTags.TAG, "Sending anonymous feedback to:  " + Constants.truncateAtNewline(serverUrl));
        postToEndpoint(Constants.ANONYMOUS_FEEDBACK_METHOD, params, callback);
    }

    public void uploadRawBytes(Map<String, String> headers, byte[] bytes, HttpCallback callback) {
        // Same query building as uploadImage, but the bytes go to RAW_UPLOAD_METHOD as
        // application/octet-stream.
        Uri.Builder endpoint = Uri.parse(endpointUrl(Constants.RAW_UPLOAD_METHOD)).buildUpon();

        for (String key : headers.keySet()) {
            endpoint.appendQueryParameter(key, headers.get(key));
        }

        String url = endpoint.toString();

        HttpClient httpClient = new HttpClient();
        httpClient.postBytes(null, url, bytes, "application/octet-stream", callback);
    }

    /**
     * Sends an HTTP POST request
     *
     * @param method   String
     * @param params   Request arguments
     * @param callback HttpCallback
     */
    private void postToEndpoint(String method, HttpParams params, HttpCallback callback) {
        // A null timeout leaves HttpClient's own default in place.
        postWithTimeout(method, params, callback, null);
    }

    public String getServerUrl() {
        return serverUrl;
    }

    private String endpointUrl(String method) {
        return this.serverUrl + "?method=" + method;
    }

    /**
     * Parts are joined without URL encoding, so build and sessionToken go in exactly as given, and
     * a null becomes the text "null".
     */
    private static String buildUploadUrl(String endpoint, String method, String build, String sessionToken) {
        return endpoint +
                "?method=" +
                method +
                "&build=" +
                build +
                "&sessionToken=" +
                sessionToken;
    }

    private void postWithTimeout(String method, HttpParams params, HttpCallback callback, Integer timeout) {
        HttpClient httpClient = new HttpClient();
        // setTimeout is called only when a value is given, which also avoids unboxing a null
        // Integer.
        if (timeout != null) {
            httpClient.setTimeout(timeout);
        }

        String url = endpointUrl(method);

        httpClient.post(url, params, callback);
    }

    private void postJsonBytes(String url, byte[] data, HttpCallback callback) {
        HttpClient httpClient = new HttpClient();
        httpClient.postBytes(null, url, data, "application/json", callback);
    }

    private void postForm(String method, HttpParams params, HttpCallback callback) {
        // Adds "method" to the caller's own params object, so the caller sees it changed; the URL
        // stays serverUrl with no query string.
        params.put("method", method);

        HttpClient httpClient = new HttpClient();
        httpClient.postForm(serverUrl, params, callback);
    }

    // Falls back to a plain parameter post when compressing the data fails.
    private void uploadWithFallback(
            String build,
            String sessionToken,
            String data,
            HttpCallback callback,
            String url
    ) {
        // Catches Throwable, so a failure in UTF-8 encoding, in compression or in postJsonBytes
        // itself leads to the uncompressed post.
        try {
            byte[] gzipBytes = gzipCompress(data.getBytes("UTF-8"));
            postJsonBytes(url, gzipBytes, callback);
        } catch (Throwable e) {
            // The fallback sends build, sessionToken and data as params to the same URL, which
            // already carries build and sessionToken in its query.
            HttpParams params = new HttpParams();
            params.put(BUILD_KEY, build);
            params.put(SESSION_TOKEN_KEY, sessionToken);
            params.put(DATA_KEY, data);
            new HttpClient().post(url, params, callback);
        }
    }

    private byte[] gzipCompress(byte[] uncompressed) throws IOException {
        // Initial capacity is the uncompressed size. The buffer grows if the gzip output, with its
        // header and trailer, comes out larger.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(uncompressed.length);

        GZIPOutputStream stream = new GZIPOutputStream(buffer);
        stream.write(uncompressed);
        // close finishes deflation and writes the gzip trailer; reading the buffer before this
        // would give incomplete output.
        stream.close();

        byte[] compressedData = buffer.toByteArray();
        // Closing a ByteArrayOutputStream has no effect, and the bytes were already copied out by
        // toByteArray.
        buffer.close();

        return compressedData;
    }
}
