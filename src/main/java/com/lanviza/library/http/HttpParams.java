/*
 * Collects request parameters in two insertion-ordered maps that HttpClient reads directly through
 * package access. Any file part switches the request to multipart, with the plain fields sent as
 * parts too. Putting a key again replaces its value but keeps its first position, and one key can
 * sit in both maps.
 */
package com.lanviza.library.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters: plain fields, sent url-encoded, and file parts, which make the request
 * multipart.
 */
public class HttpParams {

    /**
     * LinkedHashMap keeps insertion order, so the sent body lists params in the order they were
     * added.
     */
    final Map<String, String> fields = new LinkedHashMap<>();
    final Map<String, FilePart> files = new LinkedHashMap<>();

    public HttpParams() {
    }

    public HttpParams(Map<String, String> source) {
        for (Map.Entry<String, String> entry : source.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    /** A null value is skipped. */
    public void put(String key, String value) {
        if (key != null && value != null) {
            fields.put(key, value);
        }
    }

    /**
     * Defaults to the file name "file" and octet-stream.
     */
    public void put(String key, InputStream stream) {
        put(key, stream, "file", "application/octet-stream");
    }

    public void put(String key, File file) throws IOException {
        // The file is opened at once, so a missing file throws here; the stream stays open until
        // HttpClient sends it and closes it.
        put(key, new FileInputStream(file), file.getName(), "application/octet-stream");
    }

    public void put(String key, InputStream stream, String fileName, String contentType) {
        // A null key or stream is dropped without notice.
        if (key != null && stream != null) {
            files.put(key, new FilePart(stream, fileName, contentType));
        }
    }

    /**
     * For logging: nothing is url-encoded and file parts show only their name, e.g. field a=1 and
     * file f named x.png give "a=1&f=FILE:x.png".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            builder.append(builder.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
        }
        for (Map.Entry<String, FilePart> entry : files.entrySet()) {
            builder.append(builder.length() == 0 ? "" : "&").append(entry.getKey()).append("=FILE:").append(entry.getValue().fileName);
        }
        return builder.toString();
    }

    static final class FilePart {
        final InputStream stream;
        final String fileName;
        final String contentType;

        FilePart(InputStream stream, String fileName, String contentType) {
            this.stream = stream;
            this.fileName = fileName;
            this.contentType = contentType;
        }
    }
}
