/*
 * Drives the Audio489419 screen end to end under Robolectric. Each test opens it from
 * Activity000's list, the way a user would, then works playback, menus, dialogs and the playlist
 * manager against one real AudioService. StartedServices creates the services and runs the intents
 * the screen starts. The shadow application answers a bind to AudioService with that same
 * instance's binder, so the screen and the test see one shared state. An HTTP server started once
 * for the class answers the remote entries, and static playlist and cache state is cleared after
 * every test.
 */
package com.mivorio.dev453956.app923090;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Audio489419 as the home screen opens it, with the stand-in host of stubs/host on 127.0.0.1:8923. */
@RunWith(RobolectricTestRunner.class)
public class Audio489419Test {
    private static final String PKG = "com.mivorio.dev453956.app923090.";
    /**
     * Static and started in serveHost, so every test in the class shares one server instead of
     * rebinding the port.
     */
    private static HttpServer server;
    /**
     * A new instance comes with each test object, so services started by one test never reach the
     * next.
     */
    private final StartedServices services = new StartedServices();
    private Application app;
    private AudioService audio;
    /**
     * Stays null until open or a test builds the screen, which is why tearDown checks it before
     * destroying.
     */
    private ActivityController<Audio489419> controller;

    @BeforeClass
    public static void serveHost() throws Exception {
        server = StandInHost.start(StandInHost::serveFile);
    }

    @AfterClass
    public static void stopHost() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every source reports 5000 ms, which is why the seek bar maximum is 5000 and the total
        // time reads 0:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // This is the instance whose state every assertion reads; the binder it hands out below is
        // what the screen talks to.
        audio = services.bindable(AudioService.class, "audio.action.START");
        services.bindable(AudioCacheService.class, "AudioCache.action.START");
        // Without this, a bind by component name would reach no service, and the screen could
        // never control the instance the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent()));
    }

    /** Stops the screen and services and drops the static lists, which outlive the test. */
    @After
    public void tearDown() {
        // The screen goes down through the lifecycle order first, while the services it is bound
        // to still exist.
        if (controller != null) controller.pause().stop().destroy();
        services.destroyAll();
        // The current playlist and the registered cache maps are static, so leaving them set would
        // leak one test's list into the next.
        Audio489419_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Audio489419_cache.dat", null);
    }

    /** Runs started services and the main looper until done holds (10 s at most). */
    private void pumpUntil(BooleanSupplier done) throws Exception {
        services.pumpUntil("condition", done);
    }

    private Audio489419 open() throws Exception {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        String[] screens = home.getResources().getStringArray(R.array.activity_000_classes);
        // The row index is looked up from the home screen's class array, so the test does not
        // depend on where Audio489419 sits in the list.
        shadowOf((ListView) home.findViewById(R.id.activity_000_list))
                .performItemClick(Arrays.asList(screens).indexOf(Audio489419.class.getName()));
        // Built from the intent the home screen started, so any extras it adds reach the screen
        // just as on a device.
        controller = Robolectric.buildActivity(Audio489419.class, shadowOf(home).getNextStartedActivity()).setup();
        // The playlist reaches the service asynchronously, and rows and buttons are only
        // meaningful once it has one.
        pumpUntil(() -> audio.getPlaylist() != null);
        return controller.get();
    }

    private static View row(Audio489419 screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A zero measure spec is UNSPECIFIED; the later 2000 px layout is what makes the
        // RecyclerView create holders, without which findViewHolderForAdapterPosition returns
        // null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Text of the TextView id in a view, dialog or screen. */
    private static String text(Object parent, int id) {
        // Anything that is neither a View nor a Dialog is cast to Activity, so any other parent
        // type throws ClassCastException.
        View view = parent instanceof View ? ((View) parent).findViewById(id)
                : parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((Activity) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private Audio489419 openAndPlay(int position) throws Exception {
        Audio489419 screen = open();
        row(screen, position).performClick();
        // The click only sends a request, so playback has to be pumped through before callers
        // assert on it.
        pumpUntil(audio::isPlaying);
        return screen;
    }

    private static int visibility(Audio489419 screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    /** Builds the row's context menu through the screen and picks the entry of the group. */
    private static void contextAction(Audio489419 screen, int position, int group) {
        // A real context menu lets the screen add its entries exactly as it would for a long
        // press.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by group id, not item id, and the first entry in that group is
            // the one selected.
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no context entry " + group);
    }

    @Test
    public void listShowsTheTracks() throws Exception {
        Audio489419 screen = open();
        String[] titles = screen.getResources().getStringArray(R.array.Audio489419_track_titles);
        // Exactly one adapter row is expected per title in the resource array.
        assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(screen, i), R.id.track_row_title));
        }
    }

    @Test
    public void aFreshLaunchLeavesAnotherPlayingListAlone() throws Exception {
        // Builds the other screen's list and starts it playing before this screen opens, as if
        // that screen were already active.
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio489585_track_files,
                R.array.Audio489585_track_titles, R.array.Audio489585_track_descriptions, R.array.Audio489585_track_types);
        other.path = "Audio489585/playlist_923090_453956_489585";
        audio.setPlaylist(other.build());
        audio.onStartCommand(new Intent(audio.getPlayAction(), null, app, AudioService.class), 0, 1);
        pumpUntil(audio::isPlaying);
        open();
        pumpUntil(() -> true);
        // Runs any start intents the screen queued while opening, so a stray play request would
        // already have replaced the list before the asserts.
        services.run();
        assertEquals(other.path, audio.getPlaylist().id);
        assertEquals("Tone G", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void recreationDoesNotStartTheAutoPlayTrackAgain() throws Exception {
        // AutoPlayTrack 2 is the third row, which is Tone E (rows: 0 Tone A, 1 Tone C sharp, 2
        // Tone E).
        controller = Robolectric.buildActivity(Audio489419.class,
                new Intent(app, Audio489419.class).putExtra("AutoPlayTrack", 2)).setup();
        pumpUntil(() -> audio.isPlaying() && "Tone E".equals(audio.getCurrentItem().title));
        controller.get().findViewById(R.id.stop).performClick();
        pumpUntil(audio::isStopped);
        // Recreation hands the screen its saved state, and the extra must not start Tone E a
        // second time.
        controller.recreate();
        pumpUntil(() -> true);
        services.run();
        assertTrue(audio.isStopped());
    }

    @Test
    public void tappingARowPlaysItWithTheTimeRunning() throws Exception {
        Audio489419 screen = openAndPlay(1);
        assertEquals("Tone C sharp", audio.getCurrentItem().title);
        assertEquals(View.VISIBLE, visibility(screen, R.id.pause));
        assertEquals(View.GONE, visibility(screen, R.id.play));
        assertEquals("0:05", text(screen, R.id.time_total));
        // Advancing the clock 2100 ms moves the player on; the display truncates to whole seconds,
        // so 2.1 s shows as 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(screen, R.id.time_current));
    }

    @Test
    public void pauseNextPreviousAndStop() throws Exception {
        Audio489419 screen = openAndPlay(0);
        screen.findViewById(R.id.pause).performClick();
        pumpUntil(audio::isPaused);
        assertEquals(View.VISIBLE, visibility(screen, R.id.play));
        screen.findViewById(R.id.next).performClick();
        // Next from row 0 lands on row 1, Tone C sharp, and previous goes back to Tone A; each
        // waits for playing because the skip restarts playback.
        pumpUntil(() -> "Tone C sharp".equals(audio.getCurrentItem().title) && audio.isPlaying());
        screen.findViewById(R.id.prev).performClick();
        pumpUntil(() -> "Tone A".equals(audio.getCurrentItem().title) && audio.isPlaying());
        screen.findViewById(R.id.stop).performClick();
        pumpUntil(audio::isStopped);
        assertEquals(View.VISIBLE, visibility(screen, R.id.play));
        // Stopping resets the shown position to 0:00 as well as the button.
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void seekBarMovesThePlayingTrack() throws Exception {
        Audio489419 screen = openAndPlay(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        // Calling the listener directly with fromUser true acts like a drag to 3000 ms, which a
        // SeekBar in Robolectric would not produce by itself.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The 100 ms allowance covers any drift between the seek and the read.
        assertEquals(3000, audio.getPosition(), 100);
        assertEquals("0:03", text(screen, R.id.time_current));
    }

    private static Menu optionsMenu(Audio489419 screen) {
        // The PopupMenu serves only as a source of a real Menu to inflate into;
        // onPrepareOptionsMenu is what sets the checked states.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossARestart() throws Exception {
        Audio489419 screen = open();
        // Trace: shuffle on, repeat indicator to ONE_TRACK, menu sets ALL_TRACKS, menu turns
        // shuffle off, indicator turns it on again, so shuffle on and repeat all is what must
        // survive.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertTrue(optionsMenu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // Destroys the first screen; the next open replaces controller, so tearDown only destroys
        // the second one.
        controller.pause().stop().destroy();

        Menu menu = optionsMenu(open());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    private Dialog trackInfo(Audio489419 screen, int position) throws Exception {
        // Clearing the shadow's dialogs keeps getLatestDialog from returning one left over from an
        // earlier step.
        ShadowDialog.reset();
        contextAction(screen, position, 6);
        // The info dialog appears only after asynchronous work, so the test waits for the support
        // AlertDialog itself.
        pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoForAnAssetAndForTheLiveStream() throws Exception {
        Audio489419 screen = open();
        Dialog asset = trackInfo(screen, 0);
        assertEquals("Tone A", text(asset, R.id.title_text));
        assertEquals("One second at 440 Hz", text(asset, R.id.description_text));
        assertEquals(View.GONE, asset.findViewById(R.id.shoutcast_text).getVisibility());
        asset.dismiss();
        // Robolectric prepares a managed dialog only when it creates it, so the next info builds a new one
        screen.removeDialog(2);

        // Row 3 is the live stream, whose title and metadata come from what the server sends.
        Dialog stream = trackInfo(screen, 3);
        assertTrue(text(stream, R.id.title_text).endsWith("Stand-in Song, Title"));
        // The expected bitrate text is formatted through the screen's own string, so the assertion
        // follows the resource and not a fixed phrase.
        assertTrue(text(stream, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void setsTheNotificationSound() throws Exception {
        Audio489419 screen = open();
        // The notification sound is written only when settings and storage permissions are granted
        // and storage is mounted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the provider under the media authority, so the screen's insert lands in its
        // rows list.
        Robolectric.buildContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class).create("media");
        // Group 2 on row 2 sets Tone E as the notification sound.
        contextAction(screen, 2, 2);
        pumpUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        List<ContentValues> rows = SetRingtoneServiceTest.MediaStoreStandIn.rows;
        // The last inserted row is the one just written, whatever rows came before it.
        assertEquals("Tone E", rows.get(rows.size() - 1).getAsString(MediaStore.MediaColumns.TITLE));
    }

    @Test
    public void sharesThePlayingTrackAndARow() throws Exception {
        Audio489419 screen = openAndPlay(0);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // getNextStartedActivity removes the share intent from the queue, so the next call returns
        // the context-menu share.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Tone A"));

        // Group 4 shares row 3, the stream, whose text ends with its name and URL.
        contextAction(screen, 3, 4);
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("Stand-in radio http://127.0.0.1:8923/stream"));
    }

    @Test
    public void aCorruptSavedPlaylistEndsInErrorLoadingNotLoading() throws Exception {
        Audio489419 screen = open();
        // Corrupted after open, so the screen's own load has already finished and only this
        // explicit load reads the bad file.
        Files.write(new File(app.getFilesDir(), "Audio489419_playlist.json").toPath(), "not json".getBytes());
        screen.startService(Audio489419_PlaylistManager.createLoadIntent(screen, "Audio489419_playlist.json"));
        pumpUntil(() -> Audio489419_PlaylistManager.getStatus(app) == PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void restartDropsADownloadedMarkWhoseFileIsGone() throws Exception {
        open();
        AudioCacheService cache = services.get(AudioCacheService.class);
        String remote = "http://127.0.0.1:8923/remote_tone.wav";
        // Marks the entry downloaded with no file ever written, so the check on restart has to
        // drop the mark.
        cache.setStatus(remote, CacheItem.CacheStatus.DOWNLOADED);
        // A stop and start without destroy, so the same screen instance goes through its restart
        // path.
        controller.pause().stop().start();
        pumpUntil(() -> cache.getStatus(remote) == CacheItem.CacheStatus.NONE);
    }

    @Test
    public void refreshExpandsAndSavesThePlaylistWhichTheManagerLoadsBack() throws Exception {
        Audio489419 screen = open();
        File saved = new File(app.getFilesDir(), "Audio489419_playlist.json");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // Both are needed: the file on disk for the load below and the SAVED status showing the
        // manager has finished with it.
        pumpUntil(() -> saved.isFile() && Audio489419_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED);
        Playlist expanded = Audio489419_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, expanded.size());

        screen.startService(Audio489419_PlaylistManager.createLoadIntent(screen, "Audio489419_playlist.json"));
        TrackListAdapter adapter = (TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // The identity checks prove a new list was loaded and that the adapter now shows items of
        // that list rather than the expanded one.
        pumpUntil(() -> Audio489419_PlaylistManager.getCurrentPlaylist() != expanded
                && adapter.getItem(4) == Audio489419_PlaylistManager.getCurrentPlaylist().getItem(4));
        Playlist loaded = Audio489419_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.id, loaded.id);
        assertEquals(expanded.getItem(4).uri, loaded.getItem(4).uri);
        // The service must hold the very object the manager loaded, not a copy.
        assertSame(loaded, audio.getPlaylist());
    }
}
