/*
 * Exercises the Audio489585 screen with services built directly through Robolectric rather than
 * run in the background. Binds are answered per exact intent, and deliver() hands each started
 * intent by hand to AudioService.onStartCommand or the manager's onHandleIntent, idling the main
 * looper between them. Every step is therefore a synchronous click, deliver, assert sequence. Each
 * source reports a 1000 ms duration.
 */
package com.mivorio.dev453956.app923090;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The second music screen, opened from the home screen, with its own tones and playlist file. */
@RunWith(RobolectricTestRunner.class)
public class Audio489585Test {

    private static final String FILE = "Audio489585_playlist.json";

    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private Audio489585_PlaylistManager manager;
    /**
     * Every built screen is kept so tearDown can destroy all of them, including one built directly
     * from an intent.
     */
    private final List<ActivityController<Audio489585>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each source reports 1000 ms, so any track is long enough to still be playing when
        // asserted on.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        manager = Robolectric.buildService(Audio489585_PlaylistManager.class).create().get();
        // Binding is keyed by the full intent, so only a bind carrying this action and component
        // gets the service instance.
        bind(AudioService.class, "audio.action.START", audio.onBind(new Intent()));
        bind(AudioCacheService.class, "AudioCache.action.START", cache.onBind(new Intent()));
    }

    /** Stops the screens and services and drops the static lists, which outlive the test. */
    @After
    public void tearDown() {
        for (ActivityController<Audio489585> screen : screens) screen.pause().stop().destroy();
        audio.onDestroy();
        cache.onDestroy();
        manager.onDestroy();
        Audio489585_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Audio489585_cache.dat", null);
    }

    private void bind(Class<?> service, String action, IBinder binder) {
        // The action gets the package prefix and the intent names the component; a bind must match
        // both to get the binder.
        Intent intent = new Intent("com.mivorio.dev453956.app923090." + action, null, app, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, service), binder);
    }

    /** Hands the intents the screen started to the audio service and the playlist manager. */
    private void deliver() {
        // Idles first so work the screen posted, which may start services, runs before the queue
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each call removes one intent; intents for any other service are dropped without being
        // handled.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String target = intent.getComponent().getClassName();
            if (target.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (target.equals(Audio489585_PlaylistManager.class.getName())) {
                manager.onHandleIntent(intent);
            }
            // Idling after each intent lets its results run, and any service they start is picked
            // up by the next pass of the loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Audio489585 openFromHome() {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.activity_000_list);
        // Relies on Audio489585 being the second entry of the home list.
        shadowOf(list).performItemClick(1);
        Intent started = shadowOf(home).getNextStartedActivity();
        screens.add(Robolectric.buildActivity(Audio489585.class, started).setup());
        return screens.get(screens.size() - 1).get();
    }

    private String shownTitle(Audio489585 screen) {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void opensWithItsTonesPlaysTheFirstAndMovesBetweenThem() {
        Audio489585 screen = openFromHome();
        deliver();

        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(5, recycler.getAdapter().getItemCount());
        // A fresh launch plays the list's first tone as soon as the service is bound.
        assertTrue(audio.isPlaying());
        assertEquals("Tone G", audio.getCurrentItem().title);
        assertTrue(shownTitle(screen).startsWith("Tone G"));

        screen.findViewById(R.id.next).performClick();
        deliver();
        assertEquals("Tone B", audio.getCurrentItem().title);
        assertTrue(shownTitle(screen).startsWith("Tone B"));

        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        // Row 2 is Tone D; the earlier measure and layout are what make its holder exist.
        recycler.findViewHolderForAdapterPosition(2).itemView.performClick();
        deliver();
        assertTrue(audio.isPlaying());
        assertEquals("Tone D", audio.getCurrentItem().title);

        // Previous from row 2 goes to row 1, and the index confirms the playlist cursor moved, not
        // just the title.
        screen.findViewById(R.id.prev).performClick();
        deliver();
        assertEquals("Tone B", audio.getCurrentItem().title);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aFreshLaunchLeavesAnotherPlayingListAlone() {
        // The other screen's list is set and playing before this screen opens, and must still be
        // current afterwards.
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio489419_track_files,
                R.array.Audio489419_track_titles, R.array.Audio489419_track_descriptions, R.array.Audio489419_track_types);
        other.path = "Audio489419/playlist_923090_453956_489419";
        audio.setPlaylist(other.build());
        audio.onStartCommand(new Intent(audio.getPlayAction(), null, app, AudioService.class), 0, 1);
        openFromHome();
        deliver();
        assertEquals(other.path, audio.getPlaylist().id);
        assertEquals("Tone A", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void recreationDoesNotStartTheAutoPlayTrackAgain() {
        // AutoPlayTrack 2 selects the third tone, Tone D.
        screens.add(Robolectric.buildActivity(Audio489585.class,
                new Intent(app, Audio489585.class).putExtra("AutoPlayTrack", 2)).setup());
        deliver();
        assertEquals("Tone D", audio.getCurrentItem().title);
        screens.get(0).get().findViewById(R.id.stop).performClick();
        deliver();
        assertTrue(audio.isStopped());
        // Recreation must not replay the autoplay track once the user has stopped.
        screens.get(0).recreate();
        deliver();
        assertTrue(audio.isStopped());
    }

    @Test
    public void refreshSavesItsPlaylistFileAndTheManagerLoadsItBack() {
        Audio489585 screen = openFromHome();
        deliver();

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        deliver();
        assertTrue(new File(app.getFilesDir(), FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Audio489585_PlaylistManager.getStatus(manager));

        // Clearing the static list means a non-null result below can only come from the saved
        // file.
        Audio489585_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(Audio489585_PlaylistManager.createLoadIntent(app, FILE));
        // A successful load leaves FRESH, not SAVED.
        assertEquals(PlaylistStatus.FRESH, Audio489585_PlaylistManager.getStatus(manager));
        Playlist loaded = Audio489585_PlaylistManager.getCurrentPlaylist();
        assertNotNull(loaded);
        assertEquals("Audio489585/playlist_923090_453956_489585", loaded.id);
        assertEquals(5, loaded.size());
        // File names count from one while indexes count from zero, so index 2 is tone_3.wav.
        assertEquals("Audio489585/tone_3.wav", loaded.getUri(2));
        assertEquals("Tone D", loaded.getItem(2).title);
    }

    @Test
    public void aCorruptPlaylistFileEndsInErrorLoadingAndDoesNotBlockTheNextStart() throws IOException {
        // Mode 0 is MODE_PRIVATE, which replaces any earlier file.
        FileOutputStream out = app.openFileOutput(FILE, 0);
        out.write("not a playlist".getBytes());
        out.close();
        manager.onHandleIntent(Audio489585_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio489585_PlaylistManager.getStatus(manager));
        // Loading must be cleared after the failure, or a later load request would be held back.
        assertFalse(Audio489585_PlaylistManager.isLoading(manager));
    }
}
