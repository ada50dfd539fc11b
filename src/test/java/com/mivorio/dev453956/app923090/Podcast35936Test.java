package com.mivorio.dev453956.app923090;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Podcast35936 screens and manager against the stand-in host (stubs/host on 127.0.0.1:8923). */
@RunWith(RobolectricTestRunner.class)
public class Podcast35936Test {

    /**
     * Name of the playlist file in the app's files directory, which the first test expects to
     * exist after a load.
     */
    private static final String PLAYLIST_FILE = "Podcast35936_playlist.json";

    /**
     * Holds one instance per service class, so a service the app starts and the one a test
     * inspects are the same object.
     */
    private final StartedServices services = new StartedServices();
    /**
     * Every opened screen, kept so tearDown can take each one through pause, stop and destroy.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private Application app;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandInHost.start(StandInHost::serveFile);
        // Clearing the manager's current playlist makes every test load the list again instead of
        // reusing one left by an earlier test.
        Podcast35936_PlaylistManager.setCurrentPlaylist(null);
        // Binds reach the one instance of each service: the cache by its two bind intents, the
        // player by any other.
        services.bindable(AudioCacheService.class, "AudioCache.action.START");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                services.get(AudioService.class).onBind(null));
    }

    @After
    public void tearDown() {
        // The first test stops the server itself and sets the field to null, hence the check.
        if (server != null) server.stop(0);
        // Stopped screens leave the broadcast manager; the registered tables outlive the test.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        services.destroyAll();
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Podcast35936_cache.dat", null);
    }

    @Test
    public void listExpandsItsFeedAndReopensFromItsOwnFile() {
        // Rows are in the order the list shows them, so the first row holds Episode 3 on a load
        // from the host.
        assertEquals("Episode 3", rows(openList()).getItem(0).title);
        assertTrue(new File(app.getFilesDir(), PLAYLIST_FILE).exists());

        // Without the host the next launch is served by the manager from the saved file.
        server.stop(0);
        server = null;
        Podcast35936_PlaylistManager.setCurrentPlaylist(null);
        // With the server stopped, three rows must still appear, and the third holds Episode 1.
        assertEquals("Episode 1", rows(openList()).getItem(2).title);
    }

    @Test
    public void episodeDownloadsThenPlays() {
        // Stored before the list opens, so the play button downloads the episode before playing
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD.name()).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a 2000 ms duration with no preparation delay, so playback can
        // start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Podcast35936 list = openList();
        // Row 1 is the episode whose audio is podcast35936_episode_2.wav, the uri checked below.
        list.onItemClick(1);
        Intent open = shadowOf(list).getNextStartedActivity();
        Podcast35936_Episode episode = open(Podcast35936_Episode.class, open);
        idle();

        episode.findViewById(R.id.play).performClick();
        AudioService player = services.get(AudioService.class);
        AudioCacheService cache = services.get(AudioCacheService.class);
        String uri = "http://127.0.0.1:8923/episodes/podcast35936_episode_2.wav";
        // Playback begins only after the download ends, so this wait covers both steps.
        await(() -> player.isPlaying());
        assertTrue(player.isPlayingFromFile());
        assertEquals(uri, player.getCurrentItem().uri);
        assertTrue(cache.hasEntry(uri));
        // The cached copy must be as long as the file the server sent, so a partial download fails
        // here.
        assertEquals(new File("stubs/host/episodes/podcast35936_episode_2.wav").length(),
                new File(cache.getFilePath(uri)).length());
    }

    @Test
    public void repeatIndicatorCyclesFromTheCurrentMode() {
        Podcast35936 list = openList();
        // A bare view carrying only the repeat indicator's id is enough for onClick to choose the
        // repeat branch.
        View repeat = new View(list);
        repeat.setId(R.id.indicator_repeat);
        // Two clicks, each moving on from the player's current mode, must end on ALL_TRACKS.
        list.onClick(repeat);
        list.onClick(repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, services.get(AudioService.class).getRepeatMode());
    }

    @Test
    public void downloadedEpisodeStaysDownloadedWhenTheListReturnsOffline() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openList();
        AudioCacheService cache = services.get(AudioCacheService.class);
        String uri = "http://127.0.0.1:8923/episodes/podcast35936_episode_1.wav";
        cache.download(uri, false);
        // The download runs off the main thread, so the entry appears only after some polls.
        await(() -> cache.hasEntry(uri));

        // A null active network makes the app see no connection when the list comes back.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Coming back to the list rebinds the services, and each connection runs the cache check.
        screens.get(0).pause().stop().restart().start().resume();
        idle();
        // The check runs on the serial executor; a task queued after it ends after it.
        CountDownLatch checked = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(checked::countDown);
        assertTrue(checked.await(15, TimeUnit.SECONDS));
        idle();
        // The offline check must leave the downloaded entry in place.
        assertTrue(cache.hasEntry(uri));
    }

    @Test
    public void downloadFinishingWhileAnotherEpisodePlaysKeepsItsSavedPosition() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A 20000 ms duration leaves room for the 5000 ms seek below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        Podcast35936 list = openList();
        list.onItemClick(0);
        Podcast35936_Episode playing = open(Podcast35936_Episode.class, shadowOf(list).getNextStartedActivity());
        idle();
        playing.findViewById(R.id.play).performClick();
        AudioService player = services.get(AudioService.class);
        await(() -> player.isPlaying());
        // The playing episode now has a position of its own that must not carry over to the
        // episode downloaded next.
        player.seekTo(5000);
        idle();

        list.onItemClick(1);
        open(Podcast35936_Episode.class, shadowOf(list).getNextStartedActivity());
        idle();
        AudioCacheService cache = services.get(AudioCacheService.class);
        String uri = "http://127.0.0.1:8923/episodes/podcast35936_episode_2.wav";
        cache.download(uri, false);
        await(() -> cache.hasEntry(uri));
        idle();
        // -1: no saved position, so this episode will start from its beginning.
        assertEquals(-1, cache.getProgress(uri));
    }

    /**
     * Waits for all three rows, so callers can click any of rows 0 to 2.
     */
    private Podcast35936 openList() {
        Podcast35936 list = open(Podcast35936.class, null);
        // The adapter may not be set yet on the first polls, hence the null check before counting.
        await(() -> rows(list) != null && rows(list).getItemCount() == 3);
        return list;
    }

    /**
     * setup takes the screen through create, start and resume, and the controller is kept for
     * tearDown.
     */
    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private static TrackListAdapter rows(Podcast35936 list) {
        return (TrackListAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
    }

    /**
     * Polls for at most 15000 ms from the call, idling between polls, so background work started
     * by the app can finish.
     */
    private void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                // The AssertionError is an Error, not an Exception, so the catch below lets it
                // through unwrapped.
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
                idle();
            }
        } catch (Exception e) {
            // Exceptions thrown by the condition fail the test directly.
            throw new AssertionError(e);
        }
    }

    private void idle() {
        try {
            // Runs main-looper tasks first, so any services they start are queued before
            // services.run hands them over.
            shadowOf(Looper.getMainLooper()).idle();
            services.run();
            // The short sleep gives the server threads and background tasks time to move on
            // between polls.
            Thread.sleep(10);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
