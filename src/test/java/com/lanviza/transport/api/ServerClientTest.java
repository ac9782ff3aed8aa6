/*
 * Tests ServerClient against a real in-process HTTP server on a free loopback port, so each
 * request goes over the wire. The server handler queues every request it sees and answers each one
 * the same way, with replyCode as the status. Each test makes one client call, takes the captured
 * request from the queue (waiting up to five seconds) and checks its query, body or path. Where a
 * callback is passed, the test also checks the order of the callbacks.
 */
package com.lanviza.transport.api;

import static com.lanviza.AppHarness.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.lanviza.library.http.HttpCallback;
import com.lanviza.library.http.HttpParams;
import com.lanviza.utils.Constants;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/** ServerClient posting through HttpClient to a local server. */
@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {

    private HttpServer server;
    /**
     * Each entry holds the raw query (null when there is none), the body and the path. The body is
     * decoded as ISO-8859-1 because that charset maps bytes one-to-one, so binary bodies such as
     * gzip can be turned back into the exact bytes.
     */
    private final BlockingQueue<String[]> requests = new LinkedBlockingQueue<>();
    /**
     * Volatile because a test writes it while the server's handler thread reads it when it
     * answers.
     */
    private volatile int replyCode = 200;
    private ServerClient client;
    /**
     * The recorder appends here from whatever thread runs the callbacks, so tests wait for the
     * expected size with await before comparing.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress().getPort() reads back for the
        // client URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            requests.add(new String[]{exchange.getRequestURI().getRawQuery(), new String(body, StandardCharsets.ISO_8859_1), exchange.getRequestURI().getPath()});
            byte[] reply = "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            // The reply keeps its fixed body whatever the status, so the error test shows that a
            // 500 alone leads to onFailure even with an ok-looking body.
            exchange.sendResponseHeaders(replyCode, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        client = new ServerClient("http://127.0.0.1:" + server.getAddress().getPort() + "/services/");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Turns each callback into a string, so a whole callback sequence can be compared with one
     * assertEquals.
     */
    private final HttpCallback recorder = new HttpCallback() {
        @Override
        public void onSuccess(String body) {
            calls.add("success " + body);
        }

        @Override
        public void onFailure(Throwable error, String body) {
            calls.add("failure " + error.getMessage());
        }

        @Override
        public void onFinish() {
            calls.add("finish");
        }
    };

    @Test
    public void uploadDataArrivesGzippedWithMethodBuildAndToken() throws Exception {
        client.uploadData("7", "T", "[{\"type\":1}]", recorder);
        String[] request = requests.poll(5, TimeUnit.SECONDS);
        assertEquals("method=" + Constants.UPLOAD_DATA_METHOD + "&build=7&sessionToken=T", request[0]);
        byte[] body = request[1].getBytes(StandardCharsets.ISO_8859_1);
        // 0x1f 0x8b are the two magic bytes that open every gzip stream, so this proves the body
        // was compressed before the full gunzip below.
        assertArrayEquals(new byte[]{(byte) 0x1f, (byte) 0x8b}, new byte[]{body[0], body[1]});
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            assertEquals("[{\"type\":1}]", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // A success should be followed by finish, so the test waits until two entries are present.
        await(() -> calls.size() >= 2);
        assertEquals(List.of("success {\"status\":\"ok\"}", "finish"), calls);
    }

    @Test
    public void uploadThatCannotBeCompressedFallsBackToAFormPostAtTheGivenEndpoint() throws Exception {
        String endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/collector/";
        // A null payload is the case that cannot be compressed. The expected request below carries
        // build and token in both the query and a form body.
        client.uploadDataWithKey("7", "T", endpoint, null, recorder);
        String[] request = requests.poll(5, TimeUnit.SECONDS);
        // The path must come from the endpoint passed in, not from the /services/ base the client
        // was built with.
        assertEquals("/collector/", request[2]);
        assertEquals("method=" + Constants.UPLOAD_DATA_METHOD + "&build=7&sessionToken=T", request[0]);
        assertEquals("build=7&sessionToken=T", request[1]);
    }

    @Test
    public void formPostCarriesItsFieldsAndSkipsNulls() throws Exception {
        HttpParams params = new HttpParams();
        params.put("sessionToken", "S 1");
        // A null value must not appear in the body at all, not even as an empty field.
        params.put("absent", (String) null);
        client.sendSessionEnd(params, null);
        String[] request = requests.poll(5, TimeUnit.SECONDS);
        // A form post with no query string means that method travels in the body next to the other
        // fields.
        assertNull(request[0]);
        // Decoding first makes the check accept the space in "S 1" whether it was sent as + or as
        // %20.
        assertEquals("sessionToken=S 1&method=" + Constants.CRASH_REPORT_METHOD, URLDecoder.decode(request[1], "UTF-8"));
    }

    @Test
    public void multipartPostCarriesTheFilePart() throws Exception {
        HttpParams params = new HttpParams();
        params.put("sessionToken", "S");
        params.put("samples", new ByteArrayInputStream("RIFF".getBytes(StandardCharsets.UTF_8)));
        client.sendFeedback(params, null);
        String[] request = requests.poll(5, TimeUnit.SECONDS);
        // Here, unlike the form post, method is expected in the query, and the fields go in
        // multipart parts.
        assertEquals("method=" + Constants.FEEDBACK_METHOD, URLDecoder.decode(request[0], "UTF-8"));
        assertTrue(request[1], request[1].contains("name=\"sessionToken\"\r\n\r\nS\r\n"));
        // An InputStream value is expected as a file part with a fixed filename and octet-stream
        // type. The CRLF separators are checked byte for byte.
        assertTrue(request[1], request[1].contains("name=\"samples\"; filename=\"file\"\r\nContent-Type: application/octet-stream\r\n\r\nRIFF\r\n"));
    }

    @Test
    public void errorReplyReachesOnFailureThenOnFinish() throws Exception {
        replyCode = 500;
        client.requestDistributionStatus(new HttpParams(), recorder);
        await(() -> calls.size() >= 2);
        // The failure message is expected to name the HTTP status.
        assertEquals(List.of("failure HTTP 500", "finish"), calls);
    }
}
