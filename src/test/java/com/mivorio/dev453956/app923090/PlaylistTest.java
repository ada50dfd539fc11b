/*
 * Checks Playlist's building, navigation across repeat and shuffle modes, JSON save and load, and
 * podcast-feed expansion, along with DateParser. plainList builds a four-item list in memory; the
 * feed tests start a JDK HttpServer on a free loopback port that answers every path with one fixed
 * status and body, and stopServer shuts it down after each test. Expansion runs synchronously
 * inside expand(...).build(), so a test asserts on the result right after the call.
 */
package com.mivorio.dev453956.app923090;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Three items, one with no enclosure, which expansion drops, leaving two in feed order with
     * Episode 2 first. The channel has both itunes:image and image/url, and the test expects the
     * image/url value. The CDATA description carries markup that must come out as plain text.
     * Durations come as h:mm:ss and mm:ss: 1:02:03 is 3600 + 120 + 3 = 3723 seconds, 05:30 is 330.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\""
            + " xmlns:atom=\"http://www.w3.org/2005/Atom\"><channel>"
            + "<title>Test Cast</title><link>http://example.com/cast</link><atom:link href=\"http://x/\" rel=\"self\"/>"
            + "<itunes:image href=\"http://example.com/other.png\"/>"
            + "<description>About things</description><itunes:author>Ann Host</itunes:author>"
            + "<image><url>http://example.com/cast.png</url><title>logo</title></image>"
            + "<item><title>Episode 2</title><description><![CDATA[Second <b>one</b>]]></description>"
            + "<pubDate>Tue, 03 Jan 2017 10:00:00 GMT</pubDate><itunes:duration>1:02:03</itunes:duration>"
            + "<itunes:author>Bob Guest</itunes:author>"
            + "<enclosure url=\"http://example.com/ep2.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Episode 1</title><pubDate>Mon, 02 Jan 2017 10:00:00 +0100</pubDate>"
            + "<itunes:duration>05:30</itunes:duration>"
            + "<enclosure url=\"http://example.com/ep1.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    /**
     * One server per test; stopServer only stops it when a test started one.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /**
     * Port 0 makes the OS pick a free port, and the returned base URL carries it. onRequest runs
     * before the response is sent, so a test can act in the middle of a fetch. Every path gets the
     * same status and body, with the exact byte length declared.
     */
    private String serve(final int status, final String body, final Runnable onRequest) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (onRequest != null) onRequest.run();
                byte[] data = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, data.length);
                OutputStream out = exchange.getResponseBody();
                out.write(data);
                out.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Four items with their types given explicitly; the third is a live stream whose loopback URL
     * is never contacted here.
     */
    private static Playlist plainList() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio1/list", "Tones");
        return expander.expand(new String[] {"a.wav", "b.wav", "http://127.0.0.1:1/live", "c.wav"},
                new String[] {"A", "B", "Radio", "C"}, new String[] {"da", "db", "dr", "dc"},
                new String[] {"FILE", "FILE", "LIVE_STREAM", "FILE"}).build();
    }

    @Test
    public void expandKeepsPlainEntriesInOrder() {
        Playlist playlist = plainList();
        assertEquals("Audio1/list", playlist.id);
        // The owner name is the part of the id before the slash: "Audio1/list" gives "Audio1".
        assertEquals("Audio1", playlist.ownerName);
        assertEquals(4, playlist.size());
        assertEquals("B", playlist.getItem(1).title);
        assertEquals("dc", playlist.getItem(3).description);
        assertTrue(playlist.getItem(2).isStream());
        assertTrue(playlist.getItem(0).isAsset());
        // No item is current until one is set, shown as -1.
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void advanceFollowsRepeatAndShuffleRules() {
        Playlist playlist = plainList();
        playlist.setCurrentIndex(3);
        // A MANUAL advance from the last index 3 wraps to 0, and previous() from 0 wraps back to
        // 3.
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(3, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // An AUTOMATIC advance under ONE_TRACK keeps index 3; under ALL_TRACKS it wraps to 0;
        // under OFF the end of the list gives -1.
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(3, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(3);
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // Starting from index 1, three automatic advances must reach the other three indices, so
        // the set holds all 4, and a fourth advance ends the list with -1 because repeat is OFF.
        playlist.shuffle();
        Set<Integer> visited = new HashSet<Integer>();
        visited.add(1);
        for (int i = 0; i < 3; i++) {
            playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(4, visited.size());
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(playlist.sharesOrderWith(playlist));
    }

    @Test
    public void loaderRoundTripKeepsItemsModesAndIndex() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = plainList();
        playlist.getItem(1).duration = 42;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.ownerClassName = "x.Audio1";
        playlist.setCurrentIndex(2);
        // Taken before saving, so the loader's lastModified must be at least this value.
        long before = System.currentTimeMillis();
        // Saves under a bare file name in the app's files directory, the same place the
        // corrupt-file test writes to.
        new Playlist.PlaylistLoader(playlist).save(context, "Test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Test_playlist.json");
        assertFalse(loader.isFailed());
        assertTrue(loader.lastModified >= before);
        Playlist loaded = loader.toPlaylist(context);
        // isSamePlaylist matches on identity with the saved list; the checks after it cover what
        // the JSON must carry: items, duration, track type, current index, both modes and owner
        // class name.
        assertTrue(loaded.isSamePlaylist(playlist));
        assertEquals(4, loaded.size());
        assertEquals("c.wav", loaded.getUri(3));
        assertEquals(42, loaded.getItem(1).duration);
        assertEquals(AudioItem.TrackType.LIVE_STREAM, loaded.getItem(2).type);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals("x.Audio1", loaded.ownerClassName);
    }

    @Test
    public void loaderReportsMissingAndCorruptFiles() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        try {
            // A missing file throws FileNotFoundException out of load, whereas a present but
            // truncated file does not throw.
            new Playlist.PlaylistLoader().load(context, "Missing_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "Bad_playlist.json"));
        // Truncated JSON: load returns normally, isFailed() reports it, and toPlaylist gives null.
        out.write("{\"id\":".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Bad_playlist.json");
        assertTrue(loader.isFailed());
        assertNull(loader.toPlaylist(context));
    }

    @Test
    public void expandReadsPodcastFeed() throws IOException {
        String base = serve(200, FEED, null);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast1/list", "Old title");
        // Before expand the expander is pending; after build it is no longer running.
        assertTrue(expander.isPending());
        Playlist playlist = expander.expand(new String[] {base + "/feed.xml"}, new String[] {"Feed"},
                new String[] {""}, new String[] {"PODCAST_FEED"}).build();
        assertFalse(expander.isRunning());
        assertEquals("Test Cast", playlist.title);
        assertEquals("About things", playlist.description);
        assertEquals("http://example.com/cast", playlist.website);
        assertEquals("http://example.com/cast.png", playlist.imageUrl);
        assertEquals("Ann Host", playlist.author);
        assertEquals(2, playlist.size());
        AudioItem first = playlist.getItem(0);
        assertEquals("http://example.com/ep2.mp3", first.uri);
        assertEquals("Episode 2", first.title);
        assertEquals("Second one", first.description);
        assertEquals(3723, first.duration);
        assertEquals("Bob Guest", first.author);
        assertEquals("Bob Guest", first.artist);
        assertEquals("Tue, 03 Jan 2017 10:00:00 GMT", first.pubDate);
        // year is filled with the whole pubDate string, not a parsed year.
        assertEquals(first.pubDate, first.year);
        assertEquals(AudioItem.TrackType.FILE, first.type);
        assertTrue(first.isCacheable());
        assertEquals(330, playlist.getItem(1).duration);
    }

    @Test
    public void unreachableFeedFailsTheExpansion() throws IOException {
        String base = serve(404, "gone", null);
        // A 404 for the only feed makes build() return null rather than an empty playlist.
        assertNull(new Playlist.PlaylistExpander("P/list", "t").expand(new String[] {base + "/feed.xml"},
                new String[] {"Feed"}, new String[] {""}, new String[] {"PODCAST_FEED"}).build());
    }

    @Test
    public void cancelStopsExpand() throws IOException {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("P/list", "t");
        final AtomicInteger requests = new AtomicInteger();
        // The handler cancels the expander while the first feed is being served.
        String base = serve(200, FEED, new Runnable() {
            @Override
            public void run() {
                requests.incrementAndGet();
                expander.cancel();
            }
        });
        Playlist playlist = expander.expand(new String[] {base + "/a.xml", base + "/b.xml"},
                new String[] {"A", "B"}, new String[] {"", ""},
                new String[] {"PODCAST_FEED", "PODCAST_FEED"}).build();
        // Only the first feed was fetched, and even its served items are left out; a cancelled
        // expansion gives an empty playlist, not null.
        assertTrue(expander.isCancelled());
        assertEquals(1, requests.get());
        assertEquals(0, playlist.size());
    }

    @Test
    public void dateParserReadsFeedDates() {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(2017, Calendar.JANUARY, 2, 15, 4, 5);
        // The same instant is written below with GMT, with a named zone five hours behind UTC,
        // with a +0200 offset, with a two-digit year and UT, and in ISO 8601 with Z; each must
        // parse to these milliseconds.
        long expected = utc.getTimeInMillis();
        assertEquals(expected, DateParser.parse("Mon, 02 Jan 2017 15:04:05 GMT").getTime());
        assertEquals(expected, DateParser.parse("02 Jan 2017 10:04:05 EST").getTime());
        assertEquals(expected, DateParser.parse("Mon, 2 Jan 2017 17:04:05 +0200").getTime());
        assertEquals(expected, DateParser.parse("Mon, 02 Jan 17 15:04:05 UT").getTime());
        assertEquals(expected, DateParser.parse("2017-01-02T15:04:05Z").getTime());
        // A date-only string is read in the local zone, so the day is checked through a local
        // Calendar instead of comparing milliseconds.
        Date date = DateParser.parse("2017-01-02");
        Calendar local = Calendar.getInstance();
        local.setTime(date);
        assertEquals(2, local.get(Calendar.DAY_OF_MONTH));
        local.setTime(DateParser.parse("1999"));
        assertEquals(1999, local.get(Calendar.YEAR));
        // A time without seconds still parses; non-dates, the empty string and day 32 give null,
        // so day overflow is rejected rather than rolled into the next month.
        assertNotNull(DateParser.parse("Mon, 02 Jan 2017 15:04"));
        assertNull(DateParser.parse("soon"));
        assertNull(DateParser.parse(""));
        assertNull(DateParser.parse("Mon, 32 Jan 2017 15:04:05 GMT"));
    }
}
