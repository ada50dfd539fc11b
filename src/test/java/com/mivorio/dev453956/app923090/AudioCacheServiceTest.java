/*
 * Runs AudioCacheService with its FileDownloader and AudioCacheLoader through StartedServices
 * against an HTTP server on a free local port, and observes them only through the local broadcasts
 * collected in received. /track.mp3 sends 1000 bytes of audio, /page.mp3 sends HTML, and /slow.mp3
 * sends half of 4000 bytes then blocks on the release latch so a download can be cancelled midway.
 * The await helpers poll received while idling the main looper and running started services,
 * because workers report asynchronously.
 */
package com.mivorio.dev453956.app923090;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** AudioCacheService with FileDownloader and the table services against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PKG = "com.mivorio.dev453956.app923090.";
    private static final String CACHE = PKG + "AudioCache.broadcast.";
    private static final String DOWNLOADER_CANCELLED = PKG + "FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR = PKG + "FileDownloader.broadcast.ERROR";
    private static final String LOADER_LOADED = PKG + "AudioCacheLoader.broadcast.LOADED";
    private static final String FROM_URI = PKG + "extra.FROM_URI";
    private static final String TO_PATH = PKG + "extra.TO_PATH";
    private static final String TABLE = "audio_cache.dat";

    /**
     * One-shot gate for the stalled handler; tearDown also counts it down so no server thread
     * stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Filled by the receiver on the main looper, which idle() pumps, and searched in arrival order
     * by the helpers.
     */
    private final List<Intent> received = new ArrayList<>();
    private final StartedServices services = new StartedServices();
    private Application app;
    private HttpServer server;
    private BroadcastReceiver receiver;
    private String base;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", ex -> answer(ex, "audio/mpeg", new byte[1000], false));
        server.createContext("/page.mp3", ex -> answer(ex, "text/html", "<html/>".getBytes(), false));
        server.createContext("/slow.mp3", ex -> answer(ex, "audio/mpeg", new byte[4000], true));
        // A thread pool keeps a stalled /slow.mp3 answer from blocking other requests in the same
        // test.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter(DOWNLOADER_CANCELLED);
        filter.addAction(DOWNLOADER_ERROR);
        // Every cache broadcast the tests wait on is covered by one receiver, so nothing is missed
        // before await starts looking.
        for (String action : new String[] {"DOWNLOADED", "DOWNLOADING", "ERROR", "DELETED", "SAVED", "STATUS_CHANGE"}) {
            filter.addAction(CACHE + action);
        }
        filter.addAction(LOADER_LOADED);
        // A filter matches only when it lists every category the intent carries, so broadcasts
        // sent with the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Releasing first lets a stalled handler finish before the server stops.
        release.countDown();
        server.stop(0);
        // The broadcast manager and the registered tables outlive the test; leave nothing in them.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        services.destroyAll();
        AudioCacheService.registerMap(TABLE, null);
    }

    @Test
    public void downloadIsKeptThroughSaveAndFreshLoad() {
        AudioCacheService cache = services.get(AudioCacheService.class);
        // Names the table file, so saves report TABLE and the loader below can read it back.
        cache.setCurrentFile(TABLE);
        String url = base + "/track.mp3";
        File file = download(cache, url);
        assertEquals(1000, file.length());
        // Downloads land under the folder reported by AudioCacheMap.EMPTY.
        assertTrue(file.getPath().startsWith(AudioCacheMap.EMPTY.getFolder()));
        assertTrue(cache.getItem(url).cached);
        assertEquals(TABLE, await(CACHE + "SAVED", null).getStringExtra(PKG + "extra.FILENAME"));

        // As after a restart: the service is gone and the table is read again from its file.
        services.destroy(AudioCacheService.class);
        // Dropping the registered map forces the loader to rebuild it from the saved file.
        AudioCacheService.registerMap(TABLE, null);
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(PKG + "extra.FILENAME", TABLE));
        await(LOADER_LOADED, null);
        AudioCacheMap loaded = AudioCacheService.getMap(TABLE);
        assertTrue(loaded.isDownloaded(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, loaded.getStatus(url));
        assertEquals(file.getPath(), loaded.getFilePath(url));
    }

    @Test
    public void htmlAnswerIsBroadcastAsErrorWithMessage() {
        AudioCacheService cache = services.get(AudioCacheService.class);
        String url = base + "/page.mp3";
        // true means the request was accepted; the outcome arrives later as a broadcast.
        assertTrue(cache.downloadFile(url, false, false, null));
        String message = await(CACHE + "ERROR", null).getStringExtra(PKG + "extra.ERROR_MESSAGE");
        // The message doubles as the assertion text, so a failure shows what was reported.
        assertTrue(message, message.contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getStatus(url));
    }

    @Test
    public void cancelStopsRunningDownload() {
        AudioCacheService cache = services.get(AudioCacheService.class);
        String url = base + "/slow.mp3";
        assertTrue(cache.downloadFile(url, false, false, null));
        // The target path is taken from the DOWNLOADING broadcast so the partial file can be
        // checked after the cancel.
        String path = await(CACHE + "DOWNLOADING", url).getStringExtra(TO_PATH);
        cache.cancelDownload(url);
        await(DOWNLOADER_CANCELLED, url);
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(url));
        // Lets the stalled answer finish, so the worker's read returns and it can see it was
        // cancelled.
        release.countDown();
        awaitCount(DOWNLOADER_CANCELLED, 2); // the worker's own report once the fetch has stopped
        assertFalse(new File(path).exists());
        assertFalse(cache.getItem(url).cached);
        // A cancelled download must report neither an error nor success.
        assertEquals(0, count(CACHE + "ERROR") + count(CACHE + "DOWNLOADED"));
    }

    @Test
    public void cancelWithoutExtrasStopsRunningDownloadAndIsNotQueued() {
        AudioCacheService cache = services.get(AudioCacheService.class);
        String url = base + "/slow.mp3";
        assertTrue(cache.downloadFile(url, false, false, null));
        await(CACHE + "DOWNLOADING", url);
        // A cancel with no extras, sent straight to FileDownloader, must stop the running
        // download.
        app.startService(new Intent(PKG + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        await(DOWNLOADER_CANCELLED, url);
        release.countDown();
        // Queued behind the cancel: a cancel run as a download would report its error first.
        download(cache, base + "/track.mp3");
        assertEquals(0, count(DOWNLOADER_ERROR));
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(url));
    }

    @Test
    public void cancellingOneOfTwoDownloadsKeepsTheOtherInForeground() {
        AudioCacheService cache = services.get(AudioCacheService.class);
        String first = base + "/slow.mp3";
        String second = base + "/track.mp3";
        List<Boolean> foreground = new ArrayList<>();
        // Records, when the second download starts, whether the cache service is still in the
        // foreground.
        BroadcastReceiver starts = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (second.equals(intent.getStringExtra(FROM_URI))) {
                    foreground.add(!shadowOf(cache).isForegroundStopped());
                }
            }
        };
        IntentFilter filter = new IntentFilter(PKG + "FileDownloader.broadcast.DOWNLOADING");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(starts, filter);
        try {
            assertTrue(cache.downloadFile(first, false, false, null));
            await(CACHE + "DOWNLOADING", first);
            assertTrue(cache.downloadFile(second, false, false, null));
            cache.cancelDownload(first);
            await(DOWNLOADER_CANCELLED, first);
            release.countDown();
            download(cache, second);
        } finally {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(starts);
        }
        // Both cancel reports of the first download came in before the second one started.
        assertEquals(2, count(DOWNLOADER_CANCELLED));
        // The second download started exactly once, and with the service in the foreground.
        assertEquals(Arrays.asList(true), foreground);
        // Once both downloads are done, the foreground state has ended.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void requestForCachedItemLeavesNoForegroundNotification() {
        AudioCacheService cache = services.get(AudioCacheService.class);
        String url = base + "/track.mp3";
        download(cache, url);
        // A request for an item already cached is still accepted, but must not leave the service
        // in the foreground.
        assertTrue(cache.downloadFile(url, false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void firstSetCurrentFileKeepsItemsTrackedBefore() {
        AudioCacheService cache = services.get(AudioCacheService.class);
        String url = base + "/track.mp3";
        download(cache, url);
        // Setting the table after a download must keep the item already tracked.
        cache.setCurrentFile(TABLE);
        assertTrue(cache.getItem(url).cached);
    }

    @Test
    public void deleteRemovesDownloadedFile() {
        AudioCacheService cache = services.get(AudioCacheService.class);
        String url = base + "/track.mp3";
        File file = download(cache, url);
        app.startService(new Intent(PKG + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(FROM_URI, url));
        // DELETED carries the removed file's path under TO_PATH.
        assertEquals(file.getPath(), await(CACHE + "DELETED", url).getStringExtra(TO_PATH));
        assertFalse(file.exists());
        assertFalse(cache.getItem(url).cached);
    }

    private File download(AudioCacheService cache, String url) {
        assertTrue(cache.downloadFile(url, false, false, null));
        // The path of the finished file comes from the DOWNLOADED broadcast for this URL.
        File file = new File(await(CACHE + "DOWNLOADED", url).getStringExtra(TO_PATH));
        assertTrue(file.exists());
        assertEquals(file.getPath(), cache.getFilePath(url));
        return file;
    }

    private void answer(HttpExchange exchange, String type, byte[] body, boolean stall)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The full length is declared up front, so the client expects 4000 bytes even while the
        // stalled answer holds back the second half.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // For a stalled answer half is 2000 of 4000; otherwise half is the whole body and the
            // second write sends nothing.
            int half = stall ? body.length / 2 : body.length;
            out.write(body, 0, half);
            out.flush();
            if (stall) {
                // Waits at most 10 s; the result is ignored, so the rest is sent either way.
                release.await(10, TimeUnit.SECONDS);
            }
            out.write(body, half, body.length - half);
        } catch (InterruptedException e) {
            // Wrapping the interrupt as IOException lets it pass the handler's checked signature.
            throw new IOException(e);
        }
    }

    private Intent await(String action, String uri) {
        // Gives up after 10 s; a null uri matches any broadcast of the action, and the first match
        // in arrival order wins.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Intent intent : received) {
                if (action.equals(intent.getAction())
                        && (uri == null || uri.equals(intent.getStringExtra(FROM_URI)))) {
                    return intent;
                }
            }
            idle();
        }
        throw new AssertionError("no " + action);
    }

    private void awaitCount(String action, int expected) {
        long end = System.currentTimeMillis() + 10000;
        // Fails after 10 s, and only if the count still falls short.
        while (count(action) < expected) {
            if (System.currentTimeMillis() > end) fail("no " + action);
            idle();
        }
    }

    private int count(String action) {
        int n = 0;
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) n++;
        }
        return n;
    }

    private void idle() {
        try {
            shadowOf(Looper.getMainLooper()).idle();
            // Started intents run here, and the short sleep gives worker and server threads time
            // to move on between polls.
            services.run();
            Thread.sleep(10);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
