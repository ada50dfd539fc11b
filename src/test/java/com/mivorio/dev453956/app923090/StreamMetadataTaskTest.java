/*
 * Tests StreamMetadataTask against a local HTTP server that serves whatever page a test sets at
 * /7.html and records the request's User-Agent. Each test sets the page first, then calls query().
 * query() starts the task with a /stream URL on that server, waits for it to finish and runs the
 * main looper so the callback can store its result. Only /7.html has a handler, so the task is
 * expected to fetch that path on the stream's host.
 */
package com.mivorio.dev453956.app923090;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StreamMetadataTaskTest {

    private HttpServer server;
    /**
     * Both are written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String page;
    private volatile String userAgent;
    private TrackResult delivered;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which query() reads back; backlog 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count of page.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private TrackResult query() throws Exception {
        StreamMetadataTask task = new StreamMetadataTask((metadata, result) -> delivered = result);
        task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        // This waits up to ten seconds for the background work, but the callback is posted to the
        // main looper, which Robolectric runs only when idled.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return delivered;
    }

    @Test
    public void parsesStatusPageWithCommasInTitle() throws Exception {
        // The first six comma fields map in order to current, status, peak, max, unique listeners
        // and bitrate (12, 1, 40, 100, 30, 128); everything after them, commas included, is the
        // title, and its &amp; must come out as &.
        page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,30,128,Artist - Song, Part 1, Live &amp; Loud</body></html>";
        TrackResult result = query();

        assertTrue(userAgent.startsWith("Mozilla/"));
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(30, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, Part 1, Live & Loud", result.getStreamTitle());
    }

    @Test
    public void givesEmptyForAnHtmlPageThatIsNoStatusPage() throws Exception {
        page = "<html><body><h1>SHOUTcast Administrator</h1><p>Stream is up, 128 kbps</p></body></html>";
        // assertSame holds only because empty() returns one shared instance, given here for HTML
        // without the comma-separated body.
        assertSame(TrackResult.empty(), query());
    }
}
