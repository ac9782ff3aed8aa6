/*
 * Sends POST requests on a static cached thread pool, so every call returns at once and the work
 * happens on a worker thread. post picks multipart, with a random boundary, when the params hold
 * file parts, and url-encoded form otherwise; postBytes sends a ready byte array. All three build
 * a Body and pass it to execute, which opens the connection, lets the Body write the payload,
 * reads the reply and hands the outcome to HttpCallback.deliver. The timeout is read when the
 * worker runs, so a setTimeout made before a queued request starts still applies to it.
 */
package com.lanviza.library.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts requests over HttpURLConnection on a shared worker pool and returns at once. A 2xx reply
 * reaches the callback's onSuccess with the body, anything else onFailure; onFinish follows.
 */
public class HttpClient {

    /**
     * Static, so every HttpClient instance shares one pool; a cached pool makes threads as needed,
     * so requests run side by side rather than queuing.
     */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool();

    /**
     * In milliseconds and used for both the connect and the read timeout, so 10000 allows up to 10
     * s for each.
     */
    private int timeout = 10000;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** Url-encoded, or multipart when the params hold a stream or file part. */
    public void post(String url, HttpParams params, HttpCallback callback) {
        // Only file parts make a request multipart; fields alone go url-encoded, and null params
        // take the form path with an empty body.
        if (params != null && !params.files.isEmpty()) {
            // The same random string goes into the Content-Type header and between the parts,
            // which makes a clash with part content unlikely.
            String boundary = UUID.randomUUID().toString();
            send(url, params, "multipart/form-data; boundary=" + boundary, boundary, callback);
        } else {
            postForm(url, params, callback);
        }
    }

    public void postForm(String url, HttpParams params, HttpCallback callback) {
        send(url, params, "application/x-www-form-urlencoded", null, callback);
    }

    public void postBytes(Context context, String url, final byte[] body, String contentType, HttpCallback callback) {
        // The bytes are written as given, under the caller's content type.
        execute(url, contentType, callback, new Body() {
            @Override
            public void writeTo(OutputStream out) throws IOException {
                out.write(body);
            }
        });
    }

    private void send(String url, final HttpParams params, String contentType, final String boundary, HttpCallback callback) {
        execute(url, contentType, callback, new Body() {
            @Override
            public void writeTo(OutputStream out) throws IOException {
                // With null params the request is still a POST with its Content-Type header, just
                // with no body.
                if (params == null) {
                    return;
                }
                // A null boundary marks the url-encoded path that postForm takes.
                if (boundary == null) {
                    out.write(encodeForm(params.fields).getBytes(StandardCharsets.UTF_8));
                } else {
                    writeMultipart(out, params, boundary);
                }
            }
        });
    }

    private void execute(final String url, final String contentType, final HttpCallback callback, final Body body) {
        // Each outcome ends in one deliver call: on 2xx a null error and the body; on another code
        // an IOException "HTTP <code>" with the error-stream body; on any throw that throwable.
        WORKERS.execute(new Runnable() {
            @Override
            public void run() {
                Throwable error = null;
                String reply = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", contentType);
                    // Closing the output stream ends the request body before getResponseCode waits
                    // for the reply.
                    try (OutputStream out = connection.getOutputStream()) {
                        body.writeTo(out);
                    }
                    int code = connection.getResponseCode();
                    // HTTP_MULT_CHOICE is 300, so success is 200 to 299: 204 succeeds, 304 fails.
                    boolean success = code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_MULT_CHOICE;
                    // getErrorStream can return null when the server sent no body, and readFully
                    // then gives a null reply.
                    reply = readFully(success ? connection.getInputStream() : connection.getErrorStream());
                    if (!success) {
                        error = new IOException("HTTP " + code);
                    }
                    connection.disconnect();
                } catch (Throwable t) {
                    error = t;
                }
                // A null callback makes the request fire-and-forget.
                if (callback != null) {
                    callback.deliver(error, reply);
                }
            }
        });
    }

    /**
     * Pairs keep map order; e.g. {a="x y", b="1&2"} gives "a=x+y&b=1%262". Values are never null,
     * since HttpParams.put skips them.
     */
    private static String encodeForm(Map<String, String> fields) throws IOException {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return builder.toString();
    }

    /**
     * Plain fields come first, then file parts, each opened by "--boundary"; the closing
     * "--boundary--" ends the body. Field values are written raw as UTF-8, not url-encoded.
     */
    private static void writeMultipart(OutputStream out, HttpParams params, String boundary) throws IOException {
        for (Map.Entry<String, String> entry : params.fields.entrySet()) {
            write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                    + "\"\r\n\r\n" + entry.getValue() + "\r\n");
        }
        for (Map.Entry<String, HttpParams.FilePart> entry : params.files.entrySet()) {
            HttpParams.FilePart part = entry.getValue();
            write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                    + "\"; filename=\"" + part.fileName + "\"\r\nContent-Type: " + part.contentType + "\r\n\r\n");
            // The part's stream is closed after copying, so an HttpParams holding files serves one
            // request.
            try (InputStream in = part.stream) {
                copy(in, out);
            }
            write(out, "\r\n");
        }
        write(out, "--" + boundary + "--\r\n");
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read gives -1 at end of stream; each pass copies at most 8192 bytes.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * A null stream gives a null reply. The bytes are decoded as UTF-8 whatever charset the reply
     * names.
     */
    private static String readFully(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream stream = in) {
            copy(stream, bytes);
        }
        return bytes.toString("UTF-8");
    }

    /**
     * Keeps execute independent of the payload; writeTo is called once, on the worker thread, with
     * the connection's stream.
     */
    private interface Body {
        void writeTo(OutputStream out) throws IOException;
    }
}
