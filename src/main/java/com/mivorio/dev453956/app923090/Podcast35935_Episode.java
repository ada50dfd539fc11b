/*
 * Shows one podcast episode from a shared playlist, with play, pause and seek controls, download
 * and cache actions, and a share action. In onStart it binds to AudioService, which plays audio,
 * and starts and binds AudioCacheService, which holds downloaded files, cache statuses and saved
 * positions per URI; onStop unbinds both. The pair playlist plus trackIndex picks the shown item:
 * showTrack fills the views and updateProgress syncs the seek bar with the service or with the
 * saved position. Three local broadcast receivers react to playback, download and cache events,
 * but only for the shown URI or track. Commands use the bound services directly and fall back to
 * startService intents when a service is not bound.
 */
package com.mivorio.dev453956.app923090;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The overrides further down (setContentView, onToolbarSwatchReady, the analytics and navigation
 * getters) are hooks called by MivorioActivity, so their return values steer the base class's
 * layout and toolbar handling.
 */
public class Podcast35935_Episode extends MivorioActivity {

    //region Fields
    private int toolbarColor;
    /**
     * Static, so every instance of this screen shares one checker; only isParentReachable uses it.
     */
    private static MivorioActivity.NavigationChecker navigationHelper = new MivorioActivity.NavigationChecker();
    /**
     * Registered in onStart and unregistered and set to null in onStop, so at most one instance is
     * registered at any time.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Set when a bind to AudioService is requested and cleared in onStop; together with audioBound
     * it keeps onStart from binding again while a connection is still pending.
     */
    private boolean audioBinding;
    /**
     * Non-null only while the binder connection holds a live service; every use is guarded by a
     * null check or by isCurrentTrack/isPlaylistActive, which require it.
     */
    private AudioService audioService;
    /**
     * True only from a successful onServiceConnected until disconnect or onStop; startAudioService
     * uses it to choose between binding and just refreshing progress.
     */
    private boolean audioBound;
    /**
     * Created with the activity on the main thread; used to post the delayed status restore after
     * a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * May be swapped for the service's own instance once connected, so getCurrentIndex on it then
     * follows what the service is playing rather than what is shown.
     */
    private Playlist playlist;
    /**
     * Looked up again by updateProgress and getSeekBar and set to null in onStop, so after a
     * restart it is found anew in the current layout.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeText;
    /**
     * Flipped by the blink runnable on each tick; it holds the visibility to apply on the next
     * tick.
     */
    private boolean timeTextVisible;
    private TextView totalTimeText;
    private TextView statusText;
    /**
     * Index into playlist of the shown item, -1 while nothing is shown; it is written to the saved
     * state under "Track" and read back in onCreate.
     */
    private int trackIndex = -1;
    private View buttonsView;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean showShareItem = true;
    private ProgressBar downloadProgress;
    /**
     * Static, so it applies to every instance; when false, neither menu offers download entries.
     */
    private static boolean downloadsEnabled = true;
    /**
     * These four items are set in onCreateOptionsMenu and stay null before it, which is why every
     * updater checks them before use.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Default for the play button and context Play; onStart replaces it with the user's preference
     * from PodcastPreferences.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Default tint until applyIconColor resolves one from the toolbar theme or from the toolbar
     * swatch.
     */
    private int iconColor = 0xdfffffff;
    /**
     * Set in onCreate; onStart and onStop register and unregister all three receivers through this
     * one manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when the cache binder connects, even when the service behind it is gone; cleared on
     * disconnect and in onStop.
     */
    private boolean cacheServiceBound;
    /**
     * Marks that onStart has started and bound the cache service; onStop only unbinds
     * cacheConnection when this is set.
     */
    private boolean cacheServiceStarted;
    /**
     * Resolved in onCreate from ActivityIds when still -1 and then used to build the podcast name
     * at the end of showTrack.
     */
    int podcastId = -1;
    //endregion

    //region Listener implementations
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Single instances, so setPlayPauseVisible can switch the buttons area's click handler between
     * play and pause without allocating.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();
    //endregion

    //region Service connections
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Reconciles this screen's playlist with the one the service holds. If the screen has a
        // playlist and the service has a different one, the service only takes ours when it is not
        // preparing, playing or paused, so an ongoing playback is never replaced. If both are the
        // same, the service's instance is adopted. If the screen has none, it adopts the service's
        // playlist when that one was set by this screen class.
        @Override
        public void onServiceConnected(ComponentName name, final IBinder service) {
            // The binder carries a reference that may already be cleared; on null the method
            // returns without marking the binding as bound.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) return;

            audioBound = true;
            // Called before the playlist reconciliation, so the seek bar reflects the service's
            // state even when this screen has no playlist yet.
            updateProgress();
            if (playlist != null) {
                Playlist parentPlaylist = audioService.getPlaylist();

                // A service playlist that is null or has zero items counts as free, and ours is
                // handed over unconditionally in the else branch.
                if (parentPlaylist != null && parentPlaylist.size() != 0) {
                    if (!playlist.isSamePlaylist(parentPlaylist)) {
                        // Example: the service is Stopped on another podcast's playlist; none of
                        // the three states match, so ours replaces it. If it were Paused, ours
                        // would be kept only locally and isPlaylistActive would stay false.
                        if (parentPlaylist.state != AudioService.PlaybackState.Preparing &&
                                parentPlaylist.state != AudioService.PlaybackState.Playing &&
                                parentPlaylist.state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            // The value 2 is the same one this screen sends as PLAYER_TYPE and
                            // checks in STATE_CHANGED and TRACK_CHANGED, so the receivers only
                            // follow playback that a screen of this kind started.
                            audioService.playerType = 2;
                        }
                    } else {
                        // Sharing the service's instance makes getCurrentIndex reflect the track
                        // the service moves to, which the goto item and the STATE_CHANGED filter
                        // depend on.
                        playlist = parentPlaylist;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The options menu is rebuilt here because the goto item's visibility depends on
                // whether the playlists now match.
                supportInvalidateOptionsMenu();

                // When the service is paused on the shown track and its current item matches the
                // playlist's, the blinking of the time text is stopped, so a paused track shows a
                // steady time.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        AudioItem audioServiceCurrentItem = audioService.getCurrentItem();
                        if (currentItem.isSameAs(audioServiceCurrentItem)) {
                            stopBlinking();
                        }
                    }
                }
            } else {
                // Without a playlist of its own, the screen follows what the service plays, but
                // only when the service's playlist is non-empty, was started with player type 2,
                // and names this class as its owner, either by exact class name or by containing
                // the owner name.
                Playlist parentPlaylist = audioService.getPlaylist();

                if (parentPlaylist != null && parentPlaylist.size() > 0 &&
                        audioService.playerType == 2) {
                    String className = Podcast35935_Episode.this.getClass().getName();
                    if (className.equals(parentPlaylist.ownerClassName) ||
                            className.contains(parentPlaylist.ownerName)) {
                        playlist = parentPlaylist;
                        // Shows the service's current track, so a screen reopened without an
                        // intent lands on what is playing.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Called when the service process dies; the binding remains, so the flags are only cleared
        // here and rebinding is left to the system.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Once connected, the cache service is pointed at the shared cache file and the podcast's own
     * cache file, then the shown item's status, saved position and download entries are refreshed.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            // The binding stands even when the binder no longer holds the service, so the flag is
            // set before the null check.
            cacheServiceBound = true;
            if (audioCacheService == null) return;

            // The same two file names are selected again in onStart when the binding is still
            // alive, and they are the only names the LOADED broadcast reacts to.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetch("Podcast35935_cache.dat");
            // Without a playlist there is nothing to show status for, and the download menu is
            // left as it is.
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    updateCacheStatus(item.uri);

                    // The saved position is restored only when the service is not already on this
                    // track; if it is, updateProgress owns the seek bar and a stored position
                    // could move it back.
                    boolean restoredProgress = false;
                    if (audioService != null) {
                        Playlist parentPlaylist = audioService.getPlaylist();
                        boolean isPlaying = false;
                        // The track is only treated as playing when the service's playlist matches
                        // and its current index equals the shown one.
                        if (playlist.isSamePlaylist(parentPlaylist)) {
                            if (audioService.currentTrackIndex == trackIndex) {
                                isPlaying = true;
                            }
                        }
                        if (isPlaying) {
                            restoredProgress = true;
                        }
                    }
                    if (!restoredProgress) {
                        restoreProgress(item.uri);
                    }
                }

                // Runs after the status update so the download, cancel and delete items reflect
                // the cache now that it can be queried.
                updateDownloadMenu();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };
    //endregion

    //region Activity overrides
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The base onCreate installs the layout through the setContentView override, so the views
        // looked up below exist from here on.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast35935_activity_title);

        // The controls are placed into the music_controls stub; if the stub is absent the lookups
        // below simply find no buttons and leave them null.
        ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.episode_controls);
            // View.NO_ID lets the inflated root keep the id set in its layout.
            placeholder.setInflatedId(View.NO_ID);

            View rootView = placeholder.inflate();
            if (rootView == null) {
               placeholder.setVisibility(View.GONE);
            }
        }
        // Each view is looked up only if not yet held, since setPlayPauseVisible may have already
        // fetched it.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the play, pause and buttons views for a context menu makes a long press
            // open onCreateContextMenu with the playback and download actions.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // The id is looked up by the podcast screen's class name and kept for the rest of the
        // activity's life.
        if (podcastId == -1) {
            podcastId = ActivityIds.getId(this, "com.mivorio.dev453956.app923090.Podcast35935");
        }

        //region Set up from state
        if (savedInstanceState != null) {
            // The saved index is taken even when the playlist is still null; onStart shows it once
            // a playlist has been obtained.
            trackIndex = savedInstanceState.getInt("Track");

            // showTrack requires a playlist, so restoring the view is skipped until one is held.
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        //endregion

        //region Initialize from intent if it's not been set yet
        if (playlist != null && trackIndex == -1) {
            // Reads the index passed by the caller; the playlist itself comes from
            // Podcast35935_PlaylistManager, not from the intent.
            final Intent intent = getIntent();
            if (intent != null) {
                int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast35935_PlaylistManager.getCurrentPlaylist();
                showTrack(intentTrackIndex);
            }
        }
        //endregion

        //region Ad
        LinearLayout layoutParent = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is placed in contentAdLayout; onDelayedAdLoad repeats this later.
        AdLoader.loadAd(this, layoutParent);
        //endregion

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 makes applyIconColor take the tint from the toolbar theme, until
        // onToolbarSwatchReady supplies the swatch's text colour.
        applyIconColor(-1);
    }

    /**
     * Builds the long-press menu anew on each open. Items 11 to 19 stand for download and play,
     * download, cancel, stream, play, pause, stop, rewind and delete, and onContextItemSelected
     * dispatches on the same numbers. A remote item not yet in the cache gets download and stream
     * choices; a local or cached item gets play, pause and stop.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // Only the header title is shown when the cache service is unbound or no playlist is held,
        // since every other entry depends on both.
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) return;

        AudioItem playlistItem = playlist.getItem(trackIndex);
        boolean isExternal = false;

        if (playlistItem != null) {
            isExternal = playlistItem.isRemote();
        }

        // Remote items that already have a cache entry fall to the else branch and are treated
        // like local files.
        if (isExternal && !audioCacheService.hasEntry(getCurrentUri())) {
            // Download entries appear only while the status is not QUEUED, DOWNLOADING, DOWNLOADED
            // or PLAYING.
            if (downloadsEnabled && isDownloadable(getCurrentUri())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            // Cancel appears while the status is QUEUED or DOWNLOADING, which excludes the two
            // download entries above for the same status.
            if (isQueued(getCurrentUri())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // Stream is offered for every other status, such as NONE, QUEUED, CANCELLED or ERROR,
            // but not while the file is streaming, downloading, downloaded, playing or paused.
            boolean canPlay = false;
            CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
            String uri = getCurrentUri();
            if (audioCacheService != null) {
                cacheStatus = audioCacheService.getStatus(uri);
            }
            switch (cacheStatus) {
                case STREAMING:
                case DOWNLOADING:
                case DOWNLOADED:
                case PLAYING:
                case PAUSED:
                    break;
                default:
                    canPlay = true;
                    break;
            }

            if (canPlay) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            // isCurrentTrack returns true only with a bound service, so the later audioService
            // calls in these conditions run with a non-null service.
            if (isCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
            // With no service bound, isCurrentTrack is false, so the condition short-circuits
            // before audioService is touched and Play is added.
            if (audioService == null) {
                // Play is offered unless the shown track is the one the service is playing, in
                // which case Pause takes its place.
                if (!isCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                if (isCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind needs a seek bar that has been looked up and a position above zero.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        // Delete is offered for any cached entry, local or remote, independent of the branch
        // above.
        if (audioCacheService.hasEntry(getCurrentUri())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }
    //endregion

    //region Menu handling
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The menu items are kept so the updaters can switch their visibility later without
        // waiting for onPrepareOptionsMenu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share item is pinned to the toolbar with a share icon.
        if (showShareItem) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The base class receives the inflater too; the true argument is passed through as is.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the ids added in onCreateContextMenu. Download cases use the bound cache service and
     * otherwise send an intent to AudioCacheService; playback cases go through startPlayback,
     * pausePlayback or a STOP intent to AudioService. Every handled id returns true, even when a
     * guard skipped the action, so the base class never sees them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11: {
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // A fresh request code from IdGenerator makes each play PendingIntent
                        // distinct, so a later one does not replace an earlier one for another
                        // track.
                        final int requestCode = IdGenerator.nextId();
                        final PendingIntent playIntent = Podcast35935.buildPlayIntent(this, playlist, trackIndex, trackItem.title, requestCode);

                        // The bound call and the intent fallback both carry the autoplay intent,
                        // so playback starts when the download finishes either way.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(getCurrentUri(), false, true, playIntent);
                        } else {
                            final Intent cacheIntent = new Intent("com.mivorio.dev453956.app923090.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev453956.app923090.extra.FROM_URI", getCurrentUri());
                            cacheIntent.putExtra("com.mivorio.dev453956.app923090.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev453956.app923090.extra.AUTOPLAY_INTENT", playIntent);
                            startService(cacheIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }

                return true;
            }
            // A plain download: autoplay is off and no play intent is attached.
            case 12: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    final Intent cacheIntent = new Intent("com.mivorio.dev453956.app923090.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev453956.app923090.extra.FROM_URI", getCurrentUri());
                    cacheIntent.putExtra("com.mivorio.dev453956.app923090.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }

                return true;
            }
            // Cancel only goes through the bound service; with the cache service unbound nothing
            // is sent.
            case 13: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }

                return true;
            }
            // Stream forces STREAM mode regardless of the preference, whereas Play uses
            // playerMode.
            case 14: {
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();

                return true;
            }
            case 15: {
                startPlayback(playerMode);
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause acts only when the shown track is the service's current one; pausePlayback
            // checks the same again.
            case 16: {
                if (isCurrentTrack()) {
                    pausePlayback();
                }

                return true;
            }
            // Stop is sent as an intent to AudioService rather than a binder call, and only when
            // the service plays this screen's playlist.
            case 17: {
                if (isPlaylistActive()) {
                    final Intent intent = new Intent("com.mivorio.dev453956.app923090.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            }
            // Rewind moves the service to 0, stores 0 as the saved position of the playlist's
            // current item, and resets the seek bar only when that item is also the shown one.
            case 18: {
                if (isPlaylistActive()) {
                    // isPlaylistActive implies a bound service, so the direct call is safe from a
                    // null service here.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    // getSeekBar looks the view up first, so seekBar is non-null in the body.
                    if (getSeekBar() != null && isCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            }
            case 19: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    // Cache service not bound, ask it to delete the file.
                    final Intent cacheIntent = new Intent("com.mivorio.dev453956.app923090.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev453956.app923090.extra.FROM_URI", getCurrentUri());
                    startService(cacheIntent);
                }

                return true;
            }
        }

        // Ids not handled above go to the base class, which returns its own result.
        return super.onContextItemSelected(item);
    }

    /**
     * The toolbar menu mirrors the download, cancel, delete, rewind and stop actions of the
     * context menu and adds preferences, goto current track and share. Each handled case returns
     * true, so only unknown ids fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        Toast toast;
        int toastMessageId;

        switch (item.getItemId()) {
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    // Cache service not bound, ask it to start the download.
                    final Intent cacheIntent = new Intent("com.mivorio.dev453956.app923090.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev453956.app923090.extra.FROM_URI", getCurrentUri());
                    cacheIntent.putExtra("com.mivorio.dev453956.app923090.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }

                return true;
            }

            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }

                return true;
            }

            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    // Cache service not bound, ask it to delete the file.
                    final Intent cacheIntent = new Intent("com.mivorio.dev453956.app923090.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev453956.app923090.extra.FROM_URI", getCurrentUri());
                    startService(cacheIntent);
                }

                return true;
            }

            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }

            // Jumps the view to the playlist's current index, which follows the service only once
            // the service's playlist instance has been adopted.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();

                    // An index of -1 means no current track and leads to the toast below instead
                    // of a jump.
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                        return true;
                    } else {
                        toastMessageId = R.string.no_current_track;
                    }
                } else {
                    toastMessageId = R.string.error_no_playlist;
                }

                toast = Toast.makeText(Podcast35935_Episode.this, toastMessageId, Toast.LENGTH_LONG);
                toast.show();
                return true;
            }

            // Same steps as context item 18: seek to 0, clear the saved position of the current
            // item, and reset the bar if that item is shown.
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            }

            case R.id.stop: {
                if (isPlaylistActive()) {
                    final Intent stopIntent = new Intent("com.mivorio.dev453956.app923090.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }

                return true;
            }

            // Builds the shared text as "title (byline1, byline2, date) uri", skipping missing
            // parts. Example: title "Ep 5", author "Ann", no album, a parsable date: "Ep 5 (Ann,
            // <short date>) <uri>". Without a shown item, the activity title is shared instead.
            case R.id.share: {
                String details = "";
                String activityTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        String title = track.title;
                        String byline1 = track.author;
                        String byline2 = track.album;
                        String date = track.pubDate;

                        boolean hasByline1 = byline1 != null && byline1.length() > 0;
                        boolean hasByline2 = byline2 != null && byline2.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        // The brackets are opened whenever any of the three fields is non-empty,
                        // and a date that DateParser cannot parse then adds nothing to them.
                        if (hasByline1 || hasByline2 || hasDate) {
                            title += " (";

                            if (hasByline1) {
                                title += byline1;

                                if (hasByline2) {
                                    title += ", " + byline2;
                                }

                                // The date is abbreviated by DateUtils for the device locale and
                                // appended with a comma after a byline.
                                if (hasDate) {
                                    final Date trackDate = DateParser.parse(date);
                                    if (trackDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, trackDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasByline2) {
                                title += byline2;

                                if (hasDate) {
                                    final Date dateTime = DateParser.parse(date);
                                    if (dateTime != null) {
                                        title += ", " + DateUtils.formatDateTime(this, dateTime.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                final Date dateTime = DateParser.parse(date);
                                if (dateTime != null) {
                                    title += DateUtils.formatDateTime(this, dateTime.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title += ")";
                        }

                        // The item URI is appended after a space in every case, so the recipient
                        // gets a link to the episode.
                        title += " ";
                        title += track.uri;
                        details = title;
                    }
                    // Replaces the activity title only when an item was found; details stays empty
                    // otherwise and is not used.
                    if (track != null) activityTitle = details;
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // listening_to wraps the text, which is either the detailed track line or the
                // activity title.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
                intent = shareIntent;
                startActivity(intent);

                return true;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Runs each time the menu is about to show, including after supportInvalidateOptionsMenu. Goto
     * is visible when the playlists match and the service's current index is a real one different
     * from the shown track. Download, cancel and delete are recomputed with the same rules as
     * updateDownloadMenu and hidden when downloads are off, the cache is unbound or no playlist is
     * held.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentTrackIndex = playlist.getCurrentIndex();

                // Example: shown track 2, service on track 4 of the same playlist: visible.
                // Service on track 2, or index -1: hidden.
                boolean itemEnabled = isPlaylistActive && currentTrackIndex != -1 && currentTrackIndex != trackIndex;
                gotoTrackItem.setVisible(itemEnabled);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String currentUri = getCurrentUri();

            AudioItem playlistItem = playlist.getItem(trackIndex);
            boolean isExternal = false;

            if (playlistItem != null) {
                isExternal = playlistItem.isRemote();
            }
            // A remote item with no cache entry; download and cancel then split on its status.
            boolean isDownloadable = isExternal && !audioCacheService.hasEntry(currentUri);

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && isDownloadable(currentUri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueued(currentUri));
            }

            // Delete is only offered for remote items that have a cache entry, unlike the context
            // menu, which offers it for any cached entry.
            if (deleteItem != null) {
                deleteItem.setVisible(isExternal && audioCacheService.hasEntry(getCurrentUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        // The base class result decides whether the menu is shown.
        return super.onPrepareOptionsMenu(menu);
    }
    //endregion

    @Override
    public void onBackPressed() {
        // The activity is finished explicitly before the base handling.
        finish();
        super.onBackPressed();
    }

    /**
     * Only delegates; all unbinding and unregistering is done in onStop.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Undoes what onStart set up: the cache is saved, both services are unbound, the three
     * receivers are unregistered, and the cached status text and seek bar views are dropped. Each
     * step is guarded by its flag, so repeated calls skip what is already undone.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving comes first, while audioCacheService still points to the bound service; it is set
        // to null further down.
        AudioCacheService.saveCache(this, audioCacheService);

        // Unbinding is keyed on audioBinding rather than audioBound, so a bind requested but not
        // yet connected is also released.
        if (audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }

        // Only the binding is released; a service started with startService keeps running until it
        // is stopped.
        if (cacheServiceStarted) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        // Setting the receivers to null lets onStart create and register fresh ones on the next
        // start.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Dropped so the next lookups find the views again; seekBar is also what progressUpdater
        // checks to end its loop.
        statusText = null;
        seekBar = null;
    }

    /**
     * Loads the playlist when needed, shows the saved or requested track, reads the play mode,
     * binds both services, registers the three receivers and refreshes the seek bar. Views filled
     * here that need a service are filled again by the connection callbacks, since binding
     * completes later.
     */
    @Override
    protected void onStart() {
        super.onStart();


        // A playlist already held, for example one adopted from the service before a stop, is
        // kept.
        if (playlist == null) {
            playlist = Podcast35935_PlaylistManager.getCurrentPlaylist();
        }

        // The saved index wins over the intent; the intent's index is used only when none was
        // saved and when it is not -1.
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                final Intent intent = getIntent();
                if (intent != null) {
                    int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intentTrackIndex != -1) {
                        showTrack(intentTrackIndex);
                    }
                }
            }
        }

        // Read on every start, so a change made in the preferences screen applies on return.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Both flags must be clear, so a pending or live connection is not bound twice.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev453956.app923090.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app923090.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so its downloads continue after this
        // screen unbinds in onStop.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent intent = new Intent("com.mivorio.dev453956.app923090.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT asks the system to treat the service as being as important as this
            // screen while it is bound.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            // With a live binding, the connection callback does not run again, so the cache files
            // are selected here instead.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetch("Podcast35935_cache.dat");
        }

        // The playback receiver handles state, now-playing text, position, track and error
        // broadcasts.
        if (audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev453956.app923090.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev453956.app923090.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev453956.app923090.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev453956.app923090.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev453956.app923090.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so broadcasts are matched by action with
            // this category.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        // The downloader receiver handles progress, completion, cancel and error broadcasts.
        if (fileDownloaderReceiver == null) {
            final IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev453956.app923090.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev453956.app923090.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev453956.app923090.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev453956.app923090.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, downloadFilter);
            }
        }

        // The cache receiver handles load, download, status, deletion, cancel and error
        // broadcasts.
        if (audioCacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev453956.app923090.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev453956.app923090.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev453956.app923090.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev453956.app923090.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev453956.app923090.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev453956.app923090.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.mivorio.dev453956.app923090.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev453956.app923090.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
            }
        }

        // Refreshes against the service if it is still bound; otherwise the audio connection calls
        // it again on connect.
        updateProgress();
    }

    /**
     * Loads the ad a second time when the base class signals that a delayed load is due.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Only delegates; teardown happens in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only the track index is saved; the playlist is fetched again from
     * Podcast35935_PlaylistManager or the service.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // onCreate reads this value back under the same key.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Only delegates; the index is restored in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Only delegates; refreshing happens in onStart.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Handles a new request for this screen while it exists, such as a tap on a play notification.
     * The intent is stored so later getIntent calls see it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            // A null playlist from the manager keeps the one already held.
            Playlist intentPlaylist = Podcast35935_PlaylistManager.getCurrentPlaylist();
            if (intentPlaylist != null) {
                playlist = intentPlaylist;
            }

            // Without a TRACK_INDEX extra the shown track is left unchanged.
            int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (intentTrackIndex != -1) {
                showTrack(intentTrackIndex);
            }
        }
    }

    /**
     * Called by the base class to install the episode layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Receives the toolbar swatch; -1 for colorRgb leaves the backgrounds as they are, and
     * textColor goes to applyIconColor, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int colorRgb, int textColor) {
        // Both the controls and the header take the toolbar colour so they match the toolbar.
        if (colorRgb != -1) {
            toolbarColor = colorRgb;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Runs whether or not a swatch colour came, so the icon tint is always resolved once the
        // swatch is ready.
        applyIconColor(textColor);
    }

    /**
     * Returning false leaves the window colour to the base class.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Tells the base class to show the toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Marks this as a detail screen for the base class.
     */
    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * The class names of possible parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The "material" argument is passed as is to the navigation checker.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Returns the screen's title string for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast35935_activity_title);
    }

    /**
     * Returns a fixed type label for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Sets iconColor and applies it to the play and pause icons and all the control texts. A
     * textColor of -1 means no colour was given, and the colour comes from the toolbar theme; if
     * that theme attribute is missing, the previous iconColor stays in place.
     */
    private void applyIconColor(final int textColor) {
        if (textColor != -1) {
            iconColor = textColor;
        } else {
            // getResourceId returns 0 when the attribute is not set, which keeps the default
            // colour.
            int textThemeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (textThemeId != 0) {
                iconColor = ThemeAttrs.getActiveColor(ThemeAttrs.resolveTheme(this, textThemeId));
            }
        }

        // SRC_IN replaces the icon colour with iconColor while keeping the icon's shape and
        // transparency.
        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }

        final TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(iconColor);
        }

        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(iconColor);
        }

        final TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(iconColor);
        }

        final TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(iconColor);
        }
    }

    //region Update interface
    private void setCurrentTime(String timeText) {
        // The time view is fetched lazily and cached; startBlinking relies on this cached view and
        // does nothing until it is set.
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total time view.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    /**
     * Returns the URI of the shown item, or an empty string when no playlist or item exists;
     * isCurrentFile never matches an empty string.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }

        return "";
    }

    /**
     * Returns the cached seek bar, looking it up when it is null, so callers may still get null if
     * the layout has none.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Adds an item only if its id is not in the menu yet, so each id appears once however many
     * branches would add it.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
        MenuItem item = menu.findItem(itemId);
        if (item == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
        }
    }

    /**
     * Asks the cache for the URI's status and falls back to defaultStatus when the cache is
     * unbound or the status is NONE. Example: a file in the cache as DOWNLOADED while playing
     * shows DOWNLOADED; a file with no entry shows the given PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheState(String uri, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus result = CacheItem.CacheStatus.NONE;

        if (audioCacheService != null) {
            result = audioCacheService.getStatus(uri);
        }

        if (result == CacheItem.CacheStatus.NONE) {
            result = defaultStatus;
        }

        return result;
    }

    /**
     * The argument means playing: true shows the pause button, hides play and makes a tap on the
     * buttons area pause; false does the opposite.
     */
    private void setPlayPauseVisible(boolean visible) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // The click on the buttons area follows the same state, so a tap there matches the visible
        // button.
        if (buttonsView != null) {
            buttonsView.setOnClickListener(visible ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Fills the screen for the item at showTrackIndex and makes it the shown track. Title,
     * position in the list, date, description, cache status, duration, saved position and menus
     * are updated, then the play controls are set from the service's state. An index with no item
     * leaves everything unchanged, including trackIndex.
     */
    private void showTrack(int showTrackIndex) {
        if (playlist == null) return;

        // getItem returns null for indexes without an item, which ends the method before
        // trackIndex changes.
        AudioItem item = playlist.getItem(showTrackIndex);
        if (item == null) return;

        trackIndex = showTrackIndex;
        String trackTitle = item.title;
        String description = item.description;
        String dateDisplay = "";

        // A parsable date is shown relative to now, for example "3 days ago"; an unparsable one is
        // shown as raw text.
        if (item.pubDate != null && item.pubDate.length() > 0) {
            Date trackDate = DateParser.parse(item.pubDate);
            Date currentDate = new Date();

            if (trackDate != null) {
                // MINUTE_IN_MILLIS is the smallest unit, so times under a minute appear as 0
                // minutes.
                dateDisplay = DateUtils.getRelativeTimeSpanString(trackDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateDisplay = item.pubDate;
            }
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(trackTitle);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // Shown as one-based: index 0 in a list of 12 passes 1 and 12 to x_of_y.
            String trackDisplay = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

            if (trackText != null) {
                trackText.setText(trackDisplay);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateDisplay != null && dateDisplay.length() > 0) {
            if (dateText != null) {
                dateText.setText(dateDisplay);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            // A null description shows the no_description text; an empty one is shown as empty.
            descriptionText.setText(description == null ? getString(R.string.no_description) : description);
        }

        String artist = "";
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        //region Handle cache
        updateCacheStatus(item.uri);
        final String currentUri = item.uri;
        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            cacheStatus = audioCacheService.getStatus(currentUri);
        }
        // The download progress bar stays only while the cache reports DOWNLOADING; with the cache
        // unbound it is hidden.
        if (cacheStatus != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }
        //endregion

        if (item.duration > 0) {
            // item.duration is in seconds, while the seek bar works in milliseconds: 90 seconds
            // gives a maximum of 90000.
            String totalTime = TextFormatter.formatSeconds(item.duration);
            setTotalTime(totalTime);

            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // After setMax, so the saved position is not clamped to the previous maximum.
        restoreProgress(item.uri);

        // Both menu updaters run after trackIndex changes, since their visibility depends on the
        // shown item.
        updateGotoMenuItem();
        updateDownloadMenu();

        // Without a bound service the play controls keep their previous state; the connection's
        // updateProgress sets them later.
        if (audioService != null) {
            boolean audioPlaying = audioService.isPlaying();

            setPlayPauseVisible(audioPlaying);
            AudioService.PlaybackState playbackState = audioService.getState();

            String uri;

            // The same four-state handling is used by AudioServiceReceiver for STATE_CHANGED
            // broadcasts.
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateProgress();
                startBlinking();

                uri = getCurrentUri();
                CacheItem.CacheStatus status = resolveCacheState(uri, CacheItem.CacheStatus.PLAYING);
                showStatus(status);
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                stopBlinking();

                showStatus(CacheItem.CacheStatus.PAUSED);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlinking();

                uri = getCurrentUri();
                CacheItem.CacheStatus status = resolveCacheState(uri, CacheItem.CacheStatus.STOPPED);
                showStatus(status);
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(trackIndex);
                    if (playItem != null) {
                        // Buffering is shown only for a remote item that has no cache entry, or
                        // when the cache is unbound, since cached files load locally.
                        if (playItem.isRemote() && (audioCacheService == null || !audioCacheService.hasEntry(playItem.uri))) {
                            String message = getString(R.string.buffering);
                            showStatusMessage(message);
                        }
                    }
                }
            }
        }

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ActivityIds.getName(this, podcastId)).append(")");
    }

    /**
     * Sets the bar to 0 and the time to "0:00"; the time is set even when no seek bar is found.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Syncs the seek bar with the service when it is prepared on the shown track, and otherwise
     * with the cache's saved position. It also attaches the drag listener and sets the play or
     * pause button. It needs a bound service; without one the method changes nothing.
     */
    private void updateProgress() {
        // Looked up on every call rather than using the cached field, so it also refreshes after
        // onStop has cleared it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            // The shown track counts as in playback only when the playlists match and the
            // service's current index equals trackIndex.
            boolean isPlayback = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            if (isPlayback) {
                isPlayback = audioService.currentTrackIndex == trackIndex;
            }

            if (audioService.isPrepared() && isPlayback) {
                // The maximum comes from the service in milliseconds, overriding the item's
                // duration set in showTrack.
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();

                String timeText;

                // Positions of 0 or less show "0:00"; others are formatted from milliseconds, for
                // example 75000.
                if (position > 0) {
                    seekBar.setProgress(position);
                    timeText = TextFormatter.formatMillis(position);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);

                String totalTimeText = "0:00";
                int duration = audioService.getDuration();
                if (duration > 0) {
                    totalTimeText = TextFormatter.formatMillis(duration);
                }
                setTotalTime(totalTimeText);

                // Starts the once-per-second progress loop only while playing; each call while
                // playing posts another update.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                int position = 0;
                AudioItem playItem = null;

                if (playlist != null) {
                    playItem = playlist.getItem(trackIndex);
                }

                // With the cache unbound the bar is set to 0 and the time text stays as it was.
                if (audioCacheService != null && playItem != null) {
                    position = audioCacheService.getProgress(playItem.uri);
                    String timeText;

                    if (position > 0) {
                        seekBar.setProgress(position);
                        timeText = TextFormatter.formatMillis(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                } else {
                    seekBar.setProgress(0);
                }
            }

            // The listener is replaced on each call, so only the newest one is attached.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags are handled, so setProgress calls made by this class do not
                    // feed back into the service.
                    if (fromUser && audioService != null) {
                        boolean isPlayback = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlayback) {
                            isPlayback = audioService.currentTrackIndex == trackIndex;
                        }

                        // Dragging seeks the service only when the shown track is the one playing;
                        // otherwise only the saved position changes.
                        if (isPlayback) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TextFormatter.formatMillis(progress));

                        // The dragged position is saved for the shown URI, so it becomes the start
                        // position when playback begins later.
                        if (audioCacheService != null) {
                            String uri = getCurrentUri();
                            audioCacheService.setProgress(uri, progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button shows only when the service is playing this very track.
            setPlayPauseVisible(audioService.isPlaying() && isPlayback);
        }
    }

    /**
     * Shows the goto item when the service plays this playlist and its current index differs from
     * the shown track. The menu is rebuilt only when the visibility actually changes.
     */
    private void updateGotoMenuItem() {
        if (gotoTrackItem != null) {
            boolean currentVisibleState = gotoTrackItem.isVisible();
            boolean desiredVisibleState = false;

            // isPlaylistActive already requires a playlist, so the null test on playlist never
            // adds a case here.
            if (audioService != null && trackIndex != -1 && isPlaylistActive() &&
                    (playlist == null || playlist.getCurrentIndex() != trackIndex)) {
                desiredVisibleState = true;
            }

            // Rebuilding runs onPrepareOptionsMenu, which sets the same item again with its own
            // rule.
            if (currentVisibleState != desiredVisibleState) {
                gotoTrackItem.setVisible(desiredVisibleState);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Sets the download, cancel and delete items for the shown item, with the same rules as
     * onPrepareOptionsMenu except that downloadsEnabled is not checked. Each item is changed only
     * when its visibility differs, and the menu is rebuilt at most once at the end. With no cache
     * service or no playlist, all three are hidden.
     */
    private void updateDownloadMenu() {
        MenuItem downloadMenuItem = downloadItem;
        MenuItem cancelDownloadMenuItem = cancelDownloadItem;
        MenuItem deleteMenuItem = deleteItem;
        AudioCacheService cacheService = audioCacheService;
        Playlist selectedPlaylist = playlist;
        boolean invalidateMenu = false;

        if (cacheService != null && selectedPlaylist != null) {
            String uri = getCurrentUri();
            AudioItem playlistItem = selectedPlaylist.getItem(trackIndex);
            boolean isExternal = false;

            if (playlistItem != null) {
                isExternal = playlistItem.isRemote();
            }
            // Download needs a remote item without a cache entry and a status outside QUEUED,
            // DOWNLOADING, DOWNLOADED and PLAYING.
            boolean isDownloadable = isExternal && !audioCacheService.hasEntry(uri);

            if (downloadMenuItem != null) {
                boolean currentVisibleState = downloadMenuItem.isVisible();
                boolean desiredVisibleState = isDownloadable && isDownloadable(uri);

                // Comparing first avoids a menu rebuild on every progress broadcast, which calls
                // this method.
                if (currentVisibleState != desiredVisibleState) {
                    downloadMenuItem.setVisible(desiredVisibleState);
                    invalidateMenu = true;
                }
            }

            if (cancelDownloadMenuItem != null) {
                boolean currentVisibleState = cancelDownloadMenuItem.isVisible();
                // Cancel is offered for QUEUED and DOWNLOADING, as in the context menu.
                boolean desiredVisibleState = isDownloadable && isQueued(uri);

                if (currentVisibleState != desiredVisibleState) {
                    cancelDownloadMenuItem.setVisible(desiredVisibleState);
                    invalidateMenu = true;
                }
            }

            if (deleteMenuItem != null) {
                boolean currentVisibleState = deleteMenuItem.isVisible();
                boolean desiredVisibleState = isExternal && audioCacheService.hasEntry(getCurrentUri());

                if (currentVisibleState != desiredVisibleState) {
                    deleteMenuItem.setVisible(desiredVisibleState);
                    invalidateMenu = true;
                }
            }
        } else {
            if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
                downloadMenuItem.setVisible(false);
                invalidateMenu = true;
            }

            if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
                cancelDownloadMenuItem.setVisible(false);
                invalidateMenu = true;
            }

            if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
                deleteMenuItem.setVisible(false);
                invalidateMenu = true;
            }
        }

        // One rebuild covers all three changes.
        if (invalidateMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows the status's own text, except for STOPPED and READY, which clear the line.
     */
    private void showStatus(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // Example: PAUSED shows its text from getText, while STOPPED leaves the line blank.
            if (status != CacheItem.CacheStatus.STOPPED &&
                    status != CacheItem.CacheStatus.READY) {
                String statusMessage = status.getText(this);
                statusText.setText(statusMessage);
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Shows free text in the status line, such as buffering, download progress or an error
     * message.
     */
    private void showStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * True only for a non-empty file equal to the shown item's URI.
     */
    private boolean isCurrentFile(String file) {
        String currentUri = getCurrentUri();
        return (file != null && file.length() > 0 && file.equals(currentUri));
    }

    /**
     * True when the service plays this screen's playlist and is on the shown index; false with no
     * service or no playlist.
     */
    private boolean isCurrentTrack() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            if (audioService.currentTrackIndex == trackIndex) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when the service holds this screen's playlist, whatever its current track.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Needs the cached time view, so it does nothing before setCurrentTime or setTotalTime's
     * sibling lookup has found the view; the view is made visible so blinking starts from shown.
     */
    private void startBlinking() {
        if (blinkHandler != null && currentTimeText != null) {
            blinkHandler.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stopping does not reset the view's visibility; it stays as the last tick left it.
     */
    private void stopBlinking() {
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
    }

    /**
     * False when the cache is unbound; otherwise true for every status other than QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING.
     */
    private boolean isDownloadable(String uri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);

        boolean result =
                status != CacheItem.CacheStatus.QUEUED &&
                        status != CacheItem.CacheStatus.DOWNLOADING &&
                        status != CacheItem.CacheStatus.DOWNLOADED &&
                        status != CacheItem.CacheStatus.PLAYING;

        return result;
    }

    /**
     * False when the cache is unbound; true for QUEUED and DOWNLOADING only.
     */
    private boolean isQueued(String uri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);

        boolean result =
                status == CacheItem.CacheStatus.QUEUED ||
                        status == CacheItem.CacheStatus.DOWNLOADING;

        return result;
    }

    /**
     * Fetches the progress bar once and hides it; the progress receiver shows it again.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the cache status of the URI; with the cache unbound the status line is left alone.
     */
    private void updateCacheStatus(String uri) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(uri);

            showStatus(status);
        }
    }

    /**
     * Only a positive saved position is applied, so a saved 0 keeps the bar where it is.
     */
    private void restoreProgress(String uri) {
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(uri);

            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(TextFormatter.formatMillis(position));
                }
            }
        }
    }

    /**
     * Starting the service keeps it running after this screen unbinds; the bind is added only when
     * no connection is live, otherwise the progress is refreshed at once.
     */
    private void startAudioService(Intent intent) {
        startService(intent);

        if (!audioBound) {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateProgress();
        }
    }

    private int getSeekPosition() {
        int result = 0;

        if (getSeekBar() != null) {
            result = seekBar.getProgress();
        }

        return result;
    }

    /**
     * Starts the shown track. Local files and assets play at once. A remote item plays from the
     * cache when it has an entry, streams in STREAM mode, and is otherwise downloaded with an
     * autoplay intent. In each case the seek bar position is passed as the start point and saved
     * in the cache. Stream items and any other non-remote items do nothing past the playlist
     * handover.
     */
    private void startPlayback(PlayerType playerType) {
        // An invalid index, including -1, ends the call before the service's playlist is changed.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

        // Hand the current playlist to the audio service.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoResume(true);
        }

        // Checked again after the handover, since the service already holds the playlist at this
        // point.
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        // Local and asset items need neither cache nor download.
        if (item.isLocalFile() || item.isAsset()) {
            Intent intent = new Intent("com.mivorio.dev453956.app923090.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app923090.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev453956.app923090.extra.PLAYER_TYPE", 2);
            // The seek bar position is the start point, so a position dragged or restored before
            // pressing play is honoured.
            int seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev453956.app923090.extra.SEEK_TO", seekTo);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekTo);
            }
            // The status is set before the intent is sent, so the screen shows PLAYING while the
            // service prepares.
            showStatus(CacheItem.CacheStatus.PLAYING);
            startAudioService(intent);
            return;
        }

        // From here on only remote items that are not streams continue.
        if (item.isStream() || !item.isRemote()) return;

        // Remote playback needs the cache to tell cached from uncached files, so without it only a
        // toast is shown.
        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        // The file is already downloaded, play it.
        if (audioCacheService.hasEntry(item.uri)) {
            Intent intent = new Intent("com.mivorio.dev453956.app923090.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app923090.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev453956.app923090.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev453956.app923090.extra.SEEK_TO", seekTo);
            audioCacheService.setProgress(item.uri, seekTo);
            CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.PLAYING;
            // When the service already plays this same URI by streaming, the status stays
            // STREAMING instead of PLAYING.
            if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                if (audioService.isStreaming()) {
                    newStatus = CacheItem.CacheStatus.STREAMING;
                }
            }
            showStatus(newStatus);
            startAudioService(intent);
            return;
        }

        // In STREAM mode the file is played from the network without downloading first.
        if (playerType == PlayerType.STREAM) {
            Intent intent = new Intent("com.mivorio.dev453956.app923090.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app923090.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev453956.app923090.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev453956.app923090.extra.SEEK_TO", seekTo);
            audioCacheService.setProgress(item.uri, seekTo);
            CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.STREAMING;
            // When the service already plays this URI from a file, the status shows PLAYING
            // instead of STREAMING.
            if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                if (audioService.isPlayingFromFile()) {
                    newStatus = CacheItem.CacheStatus.PLAYING;
                }
            }
            showStatus(newStatus);
            startAudioService(intent);
            return;
        }

        // A file already queued or downloading is not downloaded again, and nothing else happens.
        boolean canDownload = isDownloadable(item.uri);
        if (!canDownload) return;

        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
            // The download needs external storage; otherwise a toast explains why nothing started.
            if (NetworkUtil.isExternalStorageAvailable()) {
                // The file is not downloaded yet. Download it first.
                audioCacheService.setProgress(item.uri, getSeekPosition());
                // The position is saved before the download, so the autoplay intent starts from
                // where the bar stood.
                boolean result = audioCacheService.downloadFile(uri, false, true, Podcast35935.buildPlayIntent(this, playlist, trackIndex, item.title, IdGenerator.nextId()));
                if (!result) {
                    // The download could not be started
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Pauses only when the service is on the shown track of this playlist; otherwise nothing is
     * sent.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null) return;

        boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        if (isPlaylist) {
            if (audioService.currentTrackIndex != trackIndex) {
                isPlaylist = false;
            }
        }

        if (!isPlaylist) return;

        // The cache status is set to PAUSED before the service is asked to pause, so the cache and
        // status line agree.
        if (audioCacheService != null) {
            audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
        }

        // The pause is sent as an intent to AudioService rather than as a binder call.
        Intent intent = new Intent("com.mivorio.dev453956.app923090.audio.action.PAUSE", null,
                getApplicationContext(), AudioService.class);
        startService(intent);
    }
    //endregion

    //region Progress handling
    private Runnable progressUpdater = new Runnable() {
        // Moves the seek bar and time text while the service plays or is paused on the shown
        // track. It reposts itself every 1000 ms only while playing, so a pause ends the loop
        // after the current tick, and onStop ends it by clearing seekBar.
        @Override
        public void run() {
            // The position is read only when the shown track is the service's current one; other
            // tracks keep their own bar.
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlayback = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                if (isPlayback) {
                    isPlayback = (audioService.currentTrackIndex == trackIndex);
                }

                if (isPlayback) {
                    int position = audioService.getPosition();
                    String timeText;

                    if (position > 0) {
                        seekBar.setProgress(position);
                        timeText = TextFormatter.formatMillis(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                }
                // Only playing reposts; a paused service is read once and the loop stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    //endregion

    //region Blinker
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        // Each tick flips the time text between visible and invisible, using timeTextVisible as
        // the next state.
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
                timeTextVisible = !timeTextVisible;
            }
        }
    });
    //endregion

    //region Helper classes
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Reacts to downloader broadcasts for the shown URI only: progress, cancel and error.
         * Completion is not handled here; the cache receiver covers it.
         */
        public FileDownloaderReceiver() {
        }

        /**
         * Each branch reads FROM_URI and compares it with the shown URI, so events for other
         * downloads are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app923090.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.FROM_URI");

                if (url != null && url.length() > 0 && url.equals(getCurrentUri())) {
                    long progress = intent.getLongExtra("com.mivorio.dev453956.app923090.extra.PROGRESS_BYTES", 0L);
                    long totalSize = intent.getLongExtra("com.mivorio.dev453956.app923090.extra.TOTAL_BYTES", 0L);

                    // With a known total, both a text and the bar are updated; with a total of 0
                    // or less, only the bytes so far are shown.
                    if (totalSize > 0L) {
                        String progressMessage = TextFormatter.formatProgress(context, progress, totalSize, context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusMessage(progressMessage);
                        // Both byte counts go through toProgressUnits, so the bar works in its
                        // units rather than in raw bytes.
                        int progressInt = TextFormatter.toProgressUnits(progress);
                        int totalSizeInt = TextFormatter.toProgressUnits(totalSize);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalSizeInt);
                            downloadProgress.setProgress(progressInt);
                            // The bar is hidden once progress reaches the total in these units,
                            // and shown while below it.
                            downloadProgress.setVisibility(progressInt < totalSizeInt ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // Without a total only the downloaded amount can be shown.
                        String progressMessage = TextFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
                        showStatusMessage(progressMessage);
                    }

                    // Refreshes cancel and download visibility, since progress implies the file is
                    // downloading.
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev453956.app923090.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.FROM_URI");

                if (url != null && url.length() > 0 && url.equals(getCurrentUri())) {
                    showStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev453956.app923090.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.FROM_URI");

                if (url != null && url.length() > 0 && url.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.ERROR_MESSAGE");

                    // A non-empty message from the broadcast is shown inside error_message;
                    // otherwise the ERROR status text is shown.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showStatus(CacheItem.CacheStatus.ERROR);
                    }

                    hideDownloadProgress();
                    updateDownloadMenu();
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts: loads of the two cache files this screen selected, and download,
     * status, deletion, cancel and error events for the shown URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        /**
         * Every branch except LOADED filters on the shown URI; STATUS_CHANGE reads the FILE extra
         * instead of FROM_URI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app923090.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.FILENAME");

                if (filename != null) {
                    // Only loads of the two files chosen in onStart and the connection callback
                    // affect this screen.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast35935_cache.dat")) {
                        updateDownloadMenu();
                    }
                }
            } else if ("com.mivorio.dev453956.app923090.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.FROM_URI");

                // A download start only changes the menu; the progress text comes from the
                // downloader receiver.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev453956.app923090.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev453956.app923090.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Completed and already-cached files are handled alike: progress hidden, menu
                // refreshed, DOWNLOADED shown.
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateDownloadMenu();
                    showStatus(CacheItem.CacheStatus.DOWNLOADED);

                    // The service's current position is stored with the DOWNLOADED status. A
                    // position of -1 means the audio service is not bound or is on another track,
                    // and then only the status is stored.
                    if (audioCacheService != null && playlist != null) {
                        // The service position is taken only when the shown track is the service's
                        // current one.
                        int position = -1;
                        if (isCurrentTrack()) {
                            position = audioService.getPosition();
                        }
                        if (position != -1) {
                            audioCacheService.setProgressWithStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev453956.app923090.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.FROM_URI");

                // The deleted message shows for 4500 ms, after which the line returns to the
                // playback or cache status.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    showStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        // The delayed runnable reads the services when it runs, so it uses
                        // whatever is bound then.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Playing and paused take precedence over the cache status; with
                                // neither, the cache's status for the shown URI is shown.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showStatus(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showStatus(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        showStatus(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    showStatus(audioCacheService.getStatus(getCurrentUri()));
                                }
                                updateDownloadMenu();
                            }
                        }, 4500L);
                    }

                    // The toast shows alongside the status line message.
                    Toast toast = Toast.makeText(Podcast35935_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if ("com.mivorio.dev453956.app923090.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancel from the cache shows CANCELLED and refreshes the menu, without touching
                // the progress bar.
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    showStatus(CacheItem.CacheStatus.CANCELLED);
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev453956.app923090.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showStatus(CacheItem.CacheStatus.ERROR);
                    }

                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev453956.app923090.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.FILE");

                // The FILE extra must equal the shown URI.
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
                    String statusName = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.STATUS");
                    if (statusName != null) {
                        // valueOf throws IllegalArgumentException unless the name matches a
                        // CacheStatus constant exactly, so the broadcast must carry an enum name.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                        showStatus(status);
                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    /**
     * Follows the audio service's broadcasts: state changes for the shown track, positions for the
     * shown file, track changes within this playlist, and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        /**
         * STATE_CHANGED also resets the controls for broadcasts about other tracks, while the
         * other actions only act on matching items.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app923090.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.STATE");
                // A missing PLAYER_TYPE reads as 0, which never matches the value 2 this screen
                // uses.
                int playerType = intent.getIntExtra("com.mivorio.dev453956.app923090.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev453956.app923090.extra.CURRENT_ITEM");

                // The update needs the broadcast's item to be the playlist's current one and that
                // index to be the shown one; otherwise the else branch resets the controls.
                if (playerType == 2 && playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must name a PlaybackState constant; valueOf throws on any
                    // other name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    boolean playing = (playbackState == AudioService.PlaybackState.Playing);
                    setPlayPauseVisible(playing);

                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateProgress();
                        startBlinking();

                        String uri = getCurrentUri();
                        CacheItem.CacheStatus status = resolveCacheState(uri, CacheItem.CacheStatus.PLAYING);
                        showStatus(status);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlinking();

                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                        showStatus(status);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();

                        String uri = getCurrentUri();
                        CacheItem.CacheStatus status = resolveCacheState(uri, CacheItem.CacheStatus.STOPPED);
                        showStatus(status);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isRemote() && (audioCacheService == null || !audioCacheService.hasEntry(item.uri))) {
                                    String message = getString(R.string.buffering);
                                    showStatusMessage(message);
                                }
                            }
                        }
                    }

                    // Only a change to Playing can move the service to a track other than the
                    // shown one, so the goto item is checked then.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoMenuItem();
                    }
                } else {
                    // The broadcast is not about the track shown here.
                    resetSeekBar();
                    setPlayPauseVisible(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev453956.app923090.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are matched by file URI, not by index, so they apply whenever the
                // shown item is the file being played.
                String uri = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.FILE");
                // The position is in milliseconds, the same unit the seek bar uses after
                // updateProgress.
                if (isCurrentFile(uri)) {
                    // Position reported by the audio service
                    int position = intent.getIntExtra("com.mivorio.dev453956.app923090.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TextFormatter.formatMillis(position));
                    }

                    // Update the seek position in the cache
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(uri, position);
                    }
                }
            } else if ("com.mivorio.dev453956.app923090.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for the now playing text.
            } else if ("com.mivorio.dev453956.app923090.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing index reads as -1, for which showTrack finds no item and changes
                // nothing.
                final int newIndex = intent.getIntExtra("com.mivorio.dev453956.app923090.extra.TRACK_INDEX", -1);

                // The screen follows the service to the new track only when it plays this playlist
                // with player type 2.
                if (newIndex != trackIndex && isPlaylistActive() && audioService.playerType == 2) {
                    showTrack(newIndex);
                }
            } else if ("com.mivorio.dev453956.app923090.broadcast.ERROR".equals(action)) {
                // The error status is shown only while a service is bound, whatever track the
                // error is about.
                if (audioService != null) {
                    showStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }
    //endregion

    //region Listener implementations
    private final class PlayClickListener implements View.OnClickListener {
        /**
         * Starts playback of the shown track in the user's play mode.
         */
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View view) {
            // playerMode is read from preferences in onStart, so a tap before onStart uses STREAM.
            startPlayback(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses the shown track if it is the service's current one.
     */
    private final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View view) {
            // pausePlayback checks that this track is the one playing, so a tap on another track
            // does nothing.
            pausePlayback();
        }
    }
    //endregion
}
