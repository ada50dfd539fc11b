/*
 * Drives AudioService under Robolectric by sending it start commands, then checks the local
 * broadcasts, foreground notification, player state and cache records that result. setUp registers
 * a receiver that collects every broadcast of five actions into broadcasts, builds a three-track
 * playlist, and registers a real AudioCacheService for binding before AudioService is created.
 * Tests move time forward by idling the main looper; ShadowMediaPlayer gives every track the same
 * length, so idling past it ends a track. tearDown unregisters the receiver, destroys both
 * services and drops the static cache-map registration, because those outlive a single test.
 */
package com.mivorio.dev453956.app923090;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix for every action, extra key and class name the tests build; it ends in a dot so names
     * can be appended directly.
     */
    private static final String PKG = "com.mivorio.dev453956.app923090.";
    /**
     * Length in milliseconds that ShadowMediaPlayer reports for every data source; idling TRACK_MS
     * + 500 always carries a track past its end.
     */
    private static final int TRACK_MS = 3000;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Every broadcast received, in arrival order; states() and last() read it. JUnit makes a new
     * instance per test, so it starts empty each time.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private BroadcastReceiver receiver;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Each source gets duration TRACK_MS and a 100 ms preparation delay, so a PLAY needs at
        // least 100 ms of looper time before the state turns to Playing.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 100));
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PKG + "broadcast." + action);
        }
        // IntentFilter rejects any intent naming a category the filter lacks, so adding the
        // default category lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        // Item 0 is a packaged asset, items 1 and 2 are local files
        File one = temp.newFile("one.wav");
        File two = temp.newFile("two.wav");
        playlist = newPlaylist("Audio489419/test", "tone_1.wav", one.getPath(), "file://" + two.getPath());
        playlist.folder = "Audio489419";
        // AudioService binds the cache when it is created; that bind is no start command.
        Application app = RuntimeEnvironment.getApplication();
        // The cache is created first and registered as the binding target, so AudioService's bind
        // on create gets this instance rather than a new one.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), new ServiceBinder<>(cache));
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // Drops whatever the create step started, so getNextStartedService in a test returns only
        // what that test's own command started.
        shadowOf(app).clearStartedServices();
    }

    /** The broadcast manager and the registered tables outlive the test; leave nothing in them. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        controller.destroy();
        cache.onDestroy();
        // Passes null for the map file the auto-resume test registers, so no later test sees its
        // entries.
        AudioCacheService.registerMap("Test_cache.dat", null);
    }

    /**
     * Builds a playlist through PlaylistExpander with titles "Track 0", "Track 1" and so on, and
     * description and type arrays of the same length holding only nulls. ownerClassName is what
     * the notification's content intent later opens. newPlaylist("other") with no files gives an
     * empty list under a different id.
     */
    private static Playlist newPlaylist(String id, String... files) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Test");
        expander.ownerClassName = PKG + "Audio489419";
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
        }
        return expander.expand(files, titles, new String[files.length], new String[files.length]).build();
    }

    /**
     * A negative trackIndex leaves the TRACK_INDEX extra out, as PAUSE, NEXT, PREVIOUS and STOP
     * are sent. startCommand passes flags 0 and start id 1.
     */
    private void command(String action, int trackIndex) {
        Intent intent = new Intent(PKG + "audio.action." + action);
        if (trackIndex >= 0) {
            intent.putExtra(PKG + "extra.TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Advances the main looper clock by ms and runs every message due in that window, which is
     * where the service's timers and the shadow player's prepare and completion callbacks run.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The STATE extra of each STATE_CHANGED broadcast in order; joined by toString it reads like
     * "[Preparing, Playing]".
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(PKG + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Returns the latest broadcast whose action matches exactly, or null; callers dereference it
     * directly, so a missing broadcast fails the test with a NullPointerException.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PKG + "broadcast." + action)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playsPausesResumesAndStopsWithNotification() {
        service.setPlaylist(playlist);
        // Set directly on the field; the test expects the same value back in the PLAYER_TYPE
        // extra.
        service.playerType = 2;
        command("PLAY", 0);
        // 100 ms of preparation plus about 1000 ms of playback, so the position check below allows
        // 900 ms of slack.
        idle(1100);

        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals(2, last("STATE_CHANGED").getIntExtra(PKG + "extra.PLAYER_TYPE", -1));
        assertEquals("tone_1.wav", ((AudioItem) last("STATE_CHANGED").getParcelableExtra(PKG + "extra.CURRENT_ITEM")).uri);
        assertEquals(0, last("TRACK_CHANGED").getIntExtra(PKG + "extra.TRACK_INDEX", -1));
        assertEquals("Track 0", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(PKG + "extra.NOW_PLAYING_TEXT"));
        Intent position = last("POSITION_CHANGED");
        assertEquals("tone_1.wav", position.getStringExtra(PKG + "extra.FILE"));
        assertTrue(position.getIntExtra(PKG + "extra.SEEK_POSITION", 0) >= 900);
        assertEquals(TRACK_MS, service.getDuration());

        // The notification reopens the owner screen
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PKG + "Audio489419", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // While paused, a further second of looper time must leave the position unchanged.
        command("PAUSE", -1);
        int paused = service.getPosition();
        idle(1000);
        assertEquals(paused, service.getPosition());
        command("PLAY", 0);
        // Resuming from Paused goes straight to Playing, with no second Preparing.
        assertEquals("[Preparing, Playing, Paused, Playing]", states().toString());
        assertTrue(service.getPosition() >= paused);

        command("STOP", -1);
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // After STOP the notification manager holds no notifications at all.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void nextPreviousAndTrackEndFollowRepeatModes() {
        service.setPlaylist(playlist);
        // Each 200 ms idle covers the 100 ms preparation before the next command.
        command("PLAY", 1);
        idle(200);
        command("NEXT", -1);
        idle(200);
        assertEquals(2, service.currentTrackIndex);
        command("PREVIOUS", -1);
        idle(200);
        assertEquals(1, service.currentTrackIndex);
        assertTrue(service.isPlaying());

        // OFF: the end of the last track stops and keeps it selected
        command("PLAY", 2);
        // With the default OFF repeat mode, the service stops at the end of track 2 yet the
        // playlist index stays on 2.
        idle(TRACK_MS + 500);
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS wraps to the first track
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Track 2 ends after TRACK_MS, then ALL_TRACKS moves to track 0, which starts playing.
        command("PLAY", 2);
        idle(TRACK_MS + 500);
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());

        // ONE_TRACK plays the same track again
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // No new command: track 0 is already playing, and under ONE_TRACK its end restarts the
        // same index.
        idle(TRACK_MS + 500);
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());
    }

    @Test
    public void unknownPlaylistIdIsLoadedThenPlayed() {
        Application app = RuntimeEnvironment.getApplication();
        // The load intent names the Audio489419_PlaylistManager service explicitly; AudioService
        // receives it only inside a PendingIntent.
        Intent load = new Intent(PKG + "Audio489419.PlaylistManager.action.LOAD");
        load.setClassName(app, PKG + "Audio489419_PlaylistManager");
        Intent play = new Intent(PKG + "audio.action.PLAY");
        play.putExtra(PKG + "extra.TRACK_INDEX", 2);
        play.putExtra(PKG + "extra.PLAYER_TYPE", 0);
        play.putExtra(PKG + "extra.PLAYLIST_ID", playlist.id);
        play.putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        // The service does not know this playlist id yet, so it fires the load intent and stays
        // stopped instead of playing.
        controller.withIntent(play).startCommand(0, 1);

        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // A playlist with a different id is ignored; only the one whose id matches the pending
        // request is taken and played from track 2.
        AudioService.onPlaylistLoaded(newPlaylist("other"));
        AudioService.onPlaylistLoaded(playlist);
        idle(200);
        assertTrue(service.getPlaylist() == playlist);
        assertEquals(2, service.currentTrackIndex);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    @Test
    public void autoResumePlaysTheDownloadedCopyFromTheSavedPosition() throws Exception {
        cache.setCurrentFile("Test_cache.dat");
        String key = "http://127.0.0.1:8923/remote_tone.wav";
        AudioCacheMap map = AudioCacheService.getMap("Test_cache.dat");
        map.setFileName(key, "remote_tone.wav");
        // Creates an empty file where the cache map places this key, so the downloaded copy exists
        // on disk.
        File copy = new File(map.getFilePath(key));
        copy.getParentFile().mkdirs();
        copy.createNewFile();
        cache.setDownloaded(key, true);
        // Marks the key as downloaded with a saved position of 1500 ms, which auto-resume must
        // start from.
        cache.setProgress(key, 1500);

        service.setPlaylist(newPlaylist("podcast", key));
        service.playerType = 2;
        service.setAutoResume(true);
        // Runs only what is already queued on the main looper, without moving the clock, before
        // the play command.
        idle(0);
        command("PLAY", 0);
        idle(200);

        assertTrue(service.isPlayingFromFile());
        assertTrue(service.getPosition() >= 1500);
        assertEquals(CacheItem.CacheStatus.PLAYING, cache.getStatus(key));
        command("PAUSE", -1);
        assertEquals(CacheItem.CacheStatus.PAUSED, cache.getStatus(key));
        // On pause the service's current position is written back as the cache progress for the
        // key.
        assertEquals(service.getPosition(), cache.getProgress(key));
    }
}
