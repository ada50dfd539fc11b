/*
 * Runs the Podcast35935 list screen and its episode screen end to end, reached from Activity000's
 * list, against a local HTTP host started through StandInHost that serves feed and episode files.
 * setUp clears static playlist and cache-map state and has StartedServices make the cache service
 * before AudioService, since AudioService binds the cache when it is created. Tests act through
 * clicks, menu items and context-menu items, then block in services.pumpUntil until a condition
 * holds. tearDown destroys screens newest first, then the services, then idles the main looper and
 * clears the statics again. The host counts feed requests and can slow episode downloads so cancel
 * paths are reached mid-transfer.
 */
package com.mivorio.dev453956.app923090;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Podcast35935 and its episode screen, opened from the home screen, with the feed of stubs/host. */
@RunWith(RobolectricTestRunner.class)
public class Podcast35935Test {
    private static final String PKG = "com.mivorio.dev453956.app923090.";
    /**
     * Remote URI of the episode in row 2, which is also the cache key the tests check.
     */
    private static final String EPISODE_1 = "http://127.0.0.1:8923/episodes/podcast35935_episode_1.wav";
    /**
     * Started once for the class and shared by every test.
     */
    private static HttpServer server;
    /**
     * Number of .xml requests since setUp; the list test uses it to prove a second visit read the
     * saved file.
     */
    private static final AtomicInteger feedRequests = new AtomicInteger();
    /**
     * Serves episodes as 5 MiB files in slow 16 KB chunks, so a download reports progress (every
     * 2 MiB) and can be cancelled while it runs.
     */
    private static volatile boolean slowEpisodes;

    /**
     * Owns the bindable service instances this test creates; tearDown destroys them through
     * destroyAll.
     */
    private final StartedServices services = new StartedServices();
    /**
     * Screens in the order they were opened, so tearDown can shut them down in reverse.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;

    @BeforeClass
    public static void serveHost() throws Exception {
        server = StandInHost.start(Podcast35935Test::serve);
    }

    @AfterClass
    public static void stopHost() {
        server.stop(0);
    }

    /**
     * Runs on the server's thread. A path with no matching file gets a 404 with length -1, meaning
     * no body.
     */
    private static void serve(HttpExchange exchange) throws IOException {
        File file = StandInHost.fileOf(exchange);
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        if (file.getName().endsWith(".xml")) feedRequests.incrementAndGet();
        byte[] body = Files.readAllBytes(file.toPath());
        boolean slow = slowEpisodes && file.getName().endsWith(".wav");
        // 5 << 20 is 5,242,880 bytes; copyOf pads the real file with zeros to that size.
        if (slow) body = Arrays.copyOf(body, 5 << 20);
        exchange.getResponseHeaders().set("Content-Type",
                file.getName().endsWith(".xml") ? "application/rss+xml" : "audio/wav");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // 16384-byte chunks: a 5 MiB body is 320 chunks, and with 5 ms sleeps a slow download
            // takes at least 1.6 seconds, long enough to observe and cancel it.
            for (int i = 0; i < body.length; i += 16384) {
                out.write(body, i, Math.min(16384, body.length - i));
                out.flush();
                if (slow) Thread.sleep(5);
            }
        } catch (InterruptedException | IOException e) {
            // client went away (cancelled download)
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Reset first because earlier tests may have left these static values set.
        slowEpisodes = false;
        feedRequests.set(0);
        Podcast35935_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Podcast35935_cache.dat", null);
        // Reports external storage as mounted for code that checks it before writing downloads.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every episode is 2000 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The cache first: AudioService binds it when it is created.
        cache = services.bindable(AudioCacheService.class, "AudioCache.action.START");
        audio = services.bindable(AudioService.class, "audio.action.START");
    }

    /**
     * Stops the screens and services, so none of them hears the next test's broadcasts, and drops
     * the static list and tables, which outlive the test.
     */
    @After
    public void tearDown() {
        // Reverse order closes the episode screen before the list that opened it.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        services.destroyAll();
        // Runs whatever the destroy calls posted before the statics are cleared.
        shadowOf(Looper.getMainLooper()).idle();
        Podcast35935_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Podcast35935_cache.dat", null);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private Podcast35935 openList() throws Exception {
        Activity000 home = open(Activity000.class, new Intent(app, Activity000.class));
        // Finds the row by the class name's index in the home screen's resource array, so the test
        // does not depend on the row order.
        String[] screens = home.getResources().getStringArray(R.array.activity_000_classes);
        shadowOf((ListView) home.findViewById(R.id.activity_000_list))
                .performItemClick(Arrays.asList(screens).indexOf(Podcast35935.class.getName()));
        Podcast35935 list = open(Podcast35935.class, shadowOf(home).getNextStartedActivity());
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
        // Waits for all three feed episodes. The measure and layout at 480 by 800 create view
        // holders, without which findViewHolderForAdapterPosition returns null.
        services.pumpUntil("feed episodes", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        return list;
    }

    private Podcast35935_Episode tapEpisode(Podcast35935 list, int index) throws Exception {
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
        // The episode screen starts only as an intent; open builds it from the intent the list
        // recorded.
        rows.findViewHolderForAdapterPosition(index).itemView.performClick();
        Podcast35935_Episode episode = open(Podcast35935_Episode.class, shadowOf(list).getNextStartedActivity());
        // text() returns null until status_text exists, so this waits for the screen's view to be
        // in place.
        services.pumpUntil("episode screen bound", () -> text(episode, R.id.status_text) != null);
        return episode;
    }

    /** The row's long-press menu item of the given group, as the adapter builds it. */
    private MenuItem rowMenuItem(Podcast35935 list, int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index)
                .itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        throw new AssertionError("no menu item of group " + group + " among " + menu.size());
    }

    /**
     * Null when the view is absent, so callers can poll with it.
     */
    private static String text(android.app.Activity screen, int id) {
        TextView view = (TextView) screen.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    private void preferPlayMode(String mode) {
        // commit() writes synchronously, so the screen reads the new mode as soon as it is opened.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", mode).commit();
    }

    @Test
    public void listShowsFeedEpisodesAndKeepsThemInItsFile() throws Exception {
        Podcast35935 list = openList();
        TrackListAdapter rows = (TrackListAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
        assertEquals("Episode 3", rows.getItem(0).title);
        assertEquals(EPISODE_1, rows.getItem(2).uri);
        File saved = new File(app.getFilesDir(), "Podcast35935_playlist.json");
        // The playlist file is written asynchronously, so the test waits for it before reading.
        services.pumpUntil("saved list", saved::exists);
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("podcast35935_episode_1.wav"));

        // A second visit within a day reads the file instead of fetching the feed again.
        Podcast35935_PlaylistManager.setCurrentPlaylist(null);
        openList();
        assertEquals(1, feedRequests.get());
    }

    @Test
    public void tappingAnEpisodeShowsItsDetails() throws Exception {
        Podcast35935_Episode episode = tapEpisode(openList(), 1);
        assertEquals("Episode 2", text(episode, R.id.title_text));
        // Row 1 is the second of three episodes.
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        assertEquals("Episode 2 of Podcast 35935: a two-second tone.", text(episode, R.id.description_text));
        assertEquals("0:02", text(episode, R.id.time_total));
    }

    @Test
    public void playStreamsWhenPreferred() throws Exception {
        preferPlayMode("STREAM");
        Podcast35935_Episode episode = tapEpisode(openList(), 2);
        episode.findViewById(R.id.play).performClick();
        services.pumpUntil("streaming", () -> audio.isPlaying() && audio.isStreaming());
        // Streaming leaves no cache entry for the episode.
        assertFalse(cache.hasEntry(EPISODE_1));
    }

    @Test
    public void playDownloadsFirstWhenPreferred() throws Exception {
        preferPlayMode("DOWNLOAD");
        Podcast35935_Episode episode = tapEpisode(openList(), 2);
        episode.findViewById(R.id.play).performClick();
        services.pumpUntil("playing the download", () -> audio.isPlaying() && audio.isPlayingFromFile());
        assertTrue(cache.hasEntry(EPISODE_1));
    }

    @Test
    public void rowMenuDownloadsCancelsAndDeletes() throws Exception {
        Podcast35935 list = openList();
        list.onContextItemSelected(rowMenuItem(list, 2, 12));
        services.pumpUntil("downloaded", () -> cache.hasEntry(EPISODE_1));
        list.onContextItemSelected(rowMenuItem(list, 2, 19));
        services.pumpUntil("deleted", () -> !cache.hasEntry(EPISODE_1));

        // The second download is slow, so DOWNLOADING can be seen before the cancel, and
        // afterwards the entry must be gone.
        slowEpisodes = true;
        list.onContextItemSelected(rowMenuItem(list, 2, 12));
        services.pumpUntil("downloading", () -> cache.getStatus(EPISODE_1) == CacheItem.CacheStatus.DOWNLOADING);
        list.onContextItemSelected(rowMenuItem(list, 2, 13));
        services.pumpUntil("cancelled", () -> cache.getStatus(EPISODE_1) != CacheItem.CacheStatus.DOWNLOADING);
        assertFalse(cache.hasEntry(EPISODE_1));
    }

    /** The list arrives after the service connected; the downloaded copy plays, not the remote URL. */
    @Test
    public void rowMenuDownloadAndPlayPlaysTheCachedFile() throws Exception {
        Podcast35935 list = openList();
        list.onContextItemSelected(rowMenuItem(list, 2, 11));
        services.pumpUntil("playing", () -> audio.isPlaying());
        assertFalse(audio.isStreaming());
        // Reads the private player field by reflection and compares its data source with the
        // cached file path, proving the local copy plays rather than the remote URI.
        assertEquals(DataSource.toDataSource(cache.getFilePath(EPISODE_1)),
                shadowOf((MediaPlayer) ReflectionHelpers.getField(audio, "player")).getDataSource());
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
        // Rebinds and lays out the rows so the status text shows the current playback state.
        rows.getAdapter().notifyDataSetChanged();
        rows.layout(0, 0, 480, 800);
        assertEquals("Playing", ((TextView) rows.findViewHolderForAdapterPosition(2).itemView
                .findViewById(R.id.track_row_status)).getText().toString());
        list.onContextItemSelected(rowMenuItem(list, 2, 16));
        services.pumpUntil("paused", () -> audio.isPaused());
        assertEquals(CacheItem.CacheStatus.PAUSED, cache.getStatus(EPISODE_1));
        // Pausing stores the player's position as the cache progress for that episode.
        assertEquals(audio.getPosition(), cache.getProgress(EPISODE_1));
    }

    /** The screen stops, letting the cache service go, while a cache sync pass is mid-loop. */
    @Test
    public void cacheSyncPassOutlivesTheScreenStopping() throws Exception {
        Podcast35935 list = openList();
        // Taken out of screens so tearDown does not destroy it a second time.
        ActivityController<?> screen = screens.remove(screens.size() - 1);
        List<AudioItem> items = ReflectionHelpers.getField(ReflectionHelpers.getField(list, "playlist"), "items");
        // The first isSameAs call in the sync pass destroys the screen, so the screen stops while
        // the loop is still running; the test passes if no exception escapes.
        AudioItem stopper = new AudioItem() {
            @Override
            public boolean isSameAs(AudioItem other) {
                screen.pause().stop().destroy();
                return false;
            }
        };
        stopper.uri = items.get(0).uri;
        items.set(0, stopper);
        // Runs the task body on the test thread, so the whole pass finishes before the call
        // returns.
        list.new CacheSyncTask().doInBackground(new Object[0]);
    }

    /** Offline, a sync pass still finds the downloaded file on disk. */
    @Test
    public void cacheSyncKeepsDownloadsWhileOffline() throws Exception {
        Podcast35935 list = openList();
        list.onContextItemSelected(rowMenuItem(list, 2, 12));
        services.pumpUntil("downloaded", () -> cache.hasEntry(EPISODE_1));
        // A null active network makes the device look offline to the sync pass.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        list.new CacheSyncTask().doInBackground(new Object[0]);
        assertTrue(cache.hasEntry(EPISODE_1));
    }

    @Test
    public void repeatIndicatorCyclesFromTheCurrentMode() throws Exception {
        Podcast35935 list = openList();
        View repeat = new View(list);
        repeat.setId(R.id.indicator_repeat);
        // Two clicks step the repeat mode twice from wherever it stood, and the test expects
        // ALL_TRACKS afterwards.
        list.onClick(repeat);
        list.onClick(repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    }

    @Test
    public void episodeMenuDownloadsWithProgressCancelsAndDeletes() throws Exception {
        Podcast35935_Episode episode = tapEpisode(openList(), 2);
        ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
        // Slow, so the progress bar and the "Downloading: " status can be seen before the download
        // ends.
        slowEpisodes = true;
        shadowOf(episode).clickMenuItem(R.id.download);
        services.pumpUntil("progress shown", () -> progress.getVisibility() == View.VISIBLE);
        assertTrue(text(episode, R.id.status_text).startsWith("Downloading: "));
        services.pumpUntil("downloaded", () -> cache.hasEntry(EPISODE_1));
        assertEquals(View.GONE, progress.getVisibility());
        // Once the download ends, the progress bar is hidden and the options menu offers delete.
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());

        shadowOf(episode).clickMenuItem(R.id.delete);
        services.pumpUntil("deleted", () -> !cache.hasEntry(EPISODE_1));

        shadowOf(episode).clickMenuItem(R.id.download);
        // The second download is still slow; the test waits until the menu offers cancel, and
        // afterwards accepts any state but DOWNLOADING or QUEUED.
        services.pumpUntil("cancel offered", () -> shadowOf(episode).getOptionsMenu().findItem(R.id.cancel_download).isVisible());
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        services.pumpUntil("cancelled", () -> cache.getStatus(EPISODE_1) != CacheItem.CacheStatus.DOWNLOADING
                && cache.getStatus(EPISODE_1) != CacheItem.CacheStatus.QUEUED);
        assertFalse(cache.hasEntry(EPISODE_1));
    }

    /** A download that ends while the player is on another episode stores none of that one's position. */
    @Test
    public void downloadEndingWhileAnotherEpisodePlaysTakesNotItsPosition() throws Exception {
        preferPlayMode("STREAM");
        Podcast35935 list = openList();
        tapEpisode(list, 1).findViewById(R.id.play).performClick();
        services.pumpUntil("playing", () -> audio.isPlaying());
        // Row 1 is playing from 1000 ms while row 2 downloads; that position must not be stored as
        // row 2's progress.
        audio.seekTo(1000);
        Podcast35935_Episode episode = tapEpisode(list, 2);
        shadowOf(episode).clickMenuItem(R.id.download);
        services.pumpUntil("downloaded", () -> cache.getStatus(EPISODE_1) == CacheItem.CacheStatus.DOWNLOADED);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cache.getProgress(EPISODE_1) <= 0);
    }

    @Test
    public void pauseSeekAndRewind() throws Exception {
        preferPlayMode("STREAM");
        Podcast35935_Episode episode = tapEpisode(openList(), 2);
        episode.findViewById(R.id.play).performClick();
        services.pumpUntil("playing", () -> audio.isPlaying());
        View pause = episode.findViewById(R.id.pause);
        assertEquals(View.VISIBLE, pause.getVisibility());
        pause.performClick();
        services.pumpUntil("paused", () -> audio.isPaused());

        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        // fromUser is true, so the change seeks the player and also stores 1000 as the episode's
        // cache progress.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, audio.getPosition());
        assertEquals(1000, cache.getProgress(EPISODE_1));

        // Rewind sets the player position, the seek bar and the stored progress all back to 0.
        shadowOf(episode).clickMenuItem(R.id.rewind);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, audio.getPosition());
        assertEquals(0, bar.getProgress());
        assertEquals(0, cache.getProgress(EPISODE_1));
    }

    @Test
    public void shareSendsTheEpisode() throws Exception {
        Podcast35935 list = openList();
        // Group 4 on row 1 starts a share activity whose text names the episode, podcast and
        // author.
        list.onContextItemSelected(rowMenuItem(list, 1, 4));
        assertTrue(shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                .contains("Episode 2 (Podcast 35935, Stand-in Author A, Jan 13"));

        Podcast35935_Episode episode = tapEpisode(list, 2);
        shadowOf(episode).clickMenuItem(R.id.share);
        Intent share = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The episode screen's share text ends with the episode's URI.
        assertTrue(text, text.contains("Episode 1 (Stand-in Author A, Podcast 35935, Jan 6") && text.endsWith(EPISODE_1));
    }

    @Test
    public void goToCurrentTrackFromListAndEpisode() throws Exception {
        preferPlayMode("STREAM");
        Podcast35935 list = openList();
        Podcast35935_Episode episode = tapEpisode(list, 1);
        episode.findViewById(R.id.play).performClick();
        services.pumpUntil("playing", () -> audio.isPlaying());

        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent current = shadowOf(list).getNextStartedActivity();
        // The list's go-to item opens the episode screen at the index now playing, row 1.
        assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));

        Podcast35935_Episode other = open(Podcast35935_Episode.class,
                new Intent(app, Podcast35935_Episode.class).putExtra("TRACK_INDEX", 2));
        services.pumpUntil("bound", () -> "Episode 1".equals(text(other, R.id.title_text)));
        shadowOf(other).clickMenuItem(R.id.goto_current_track);
        assertEquals("Episode 2", text(other, R.id.title_text));
    }

    @Test
    public void preferencesItemOpensPodcastPreferences() throws Exception {
        Podcast35935 list = openList();
        shadowOf(list).clickMenuItem(R.id.preferences);
        // The preferences item starts PodcastPreferences.
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
