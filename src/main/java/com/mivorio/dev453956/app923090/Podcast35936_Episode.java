/*
 * Shows one podcast episode taken from a shared playlist, lets the user play, pause, seek, stream,
 * download or delete it, and keeps the screen in step with an audio service and an audio cache
 * service. onStart binds to both services and registers three local broadcast receivers, and
 * onStop saves the cache, unbinds and unregisters them, so each visible period of the activity has
 * its own binding and receivers. The service connections reconcile the screen's playlist with the
 * one the audio service holds, and showTrack fills the episode views. The receivers then react to
 * playback state, position, download progress and cache changes, but only for the file of the
 * track on screen, which getCurrentFile resolves. Shared fields such as playlist, trackIndex,
 * audioService and cacheService are read everywhere, and most methods check them for null because
 * either service can be absent.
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

public class Podcast35936_Episode extends MivorioActivity {
    /**
     * Theme lookup id; -1 means not yet resolved, and onCreate fills it once from ActivityIds so a
     * recreated instance that already has it skips the lookup.
     */
    int themeId = -1;

    /**
     * Shared by all instances because it is static; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.NavigationChecker navigationChecker = new MivorioActivity.NavigationChecker();
    /**
     * Static switch read by onPrepareOptionsMenu and the context menu; while true, Download and
     * Delete options depend only on the cache state of the track.
     */
    private static boolean downloadEnabled = true;

    /**
     * Found lazily by the download receiver and hideDownloadProgress, so it stays null until a
     * download event or a track change first needs it.
     */
    private ProgressBar downloadProgress;

// Handler

    private final Handler mainHandler;

// Playlist fields

    private Playlist playlist;
    /**
     * Playlist index of the episode on screen; -1 means none. showTrack only changes it when the
     * playlist has an item at the new index, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;

// Preference fields

    private boolean shareEnabled = true;
    /**
     * Play mode used by the Play button and the context Play option; onStart reloads it from the
     * preferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

// Menu fields

    private MenuItem gotoCurrentTrackItem;
    /**
     * These menu references are only set once onCreateOptionsMenu has run, so updateCacheMenuItems
     * and updateGotoCurrentItem treat null as "menu not built yet" and do nothing.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

// Callback fields

    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;

// Controls fields

    private SeekBar seekBar;
    /**
     * Cached by setCurrentTime on first use; the blink runnable and startBlinking only act once it
     * has been found, so blinking cannot begin before a time has been shown.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Container around the Play and Pause buttons; updatePlayButtons swaps its click listener so
     * tapping anywhere on it does the same as the visible button.
     */
    private View buttonsView;

// Status fields

    private TextView statusText;
    /**
     * Next visibility for the blinking time: true shows the view on the next tick, false hides it,
     * and each tick flips it.
     */
    private boolean blinkOn;

// Audio service fields

    private AudioService audioService;
    /**
     * True only after onServiceConnected got a live service reference; cleared on disconnect and
     * in onStop.
     */
    private boolean audioBound;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * issue a second bind while the first is still pending.
     */
    private boolean audioBindRequested;
    private AudioServiceReceiver audioReceiver;

// Download service fields

    private FileDownloaderReceiver downloaderReceiver;

// Audio cache service fields

    private AudioCacheService cacheService;
    /**
     * Set in onServiceConnected even when the service reference comes back null, and cleared on
     * disconnect and in onStop.
     */
    private boolean cacheBound;
    /**
     * Same role as audioBindRequested but for the cache service binding made in onStart.
     */
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver cacheReceiver;

// Broadcast fields

    private LocalBroadcastManager broadcastManager;

// Toolbar fields

    private int toolbarSwatchColor;
    /**
     * Tint for the control icons and texts; applyToolbarColor replaces it with the theme colour or
     * a swatch colour, and this starting value stays only when neither is found.
     */
    private int toolbarColor = -536870913;


// Service connections

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Called when the connection with the service is established

        public void onServiceConnected(ComponentName className, IBinder service) {
            // Because we have bound to an explicit
            // service that is running in this process, we will
            // receive an IBinder from onBind(Intent) that is really
            // the actual Binder implementation instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            // The binder hands over the service through a reference that can yield null; in that
            // case the method stops before marking the connection bound.
            if (audioService == null) {
                return;
            }

            // Remember that we are bound to the service
            audioBound = true;

            // Refreshes the seek bar, times and buttons now that the service's position and state
            // can be read.
            updatePlaybackUi();

            // Two cases follow: this screen already has a playlist and must be reconciled with the
            // service's, or it has none and may adopt the one the service is playing.
            if (playlist != null) {
                Playlist nowPlaying = audioService.getPlaylist();

                // An empty or missing service playlist means nothing is loaded there, so this
                // screen's playlist is handed over directly in the else branch.
                if (nowPlaying != null && nowPlaying.size() != 0) {
                    // When isSamePlaylist matches, the service's own instance is adopted, so
                    // current index and state read here are the ones the service updates.
                    if (playlist.isSamePlaylist(nowPlaying)) {
                        // We are playing a track from the same playlist
                        playlist = nowPlaying;
                    } else {
                        // A different playlist replaces the service's only when it is not
                        // Preparing, Playing or Paused, so an active session started elsewhere
                        // keeps running.
                        if (nowPlaying.state != AudioService.PlaybackState.Preparing && nowPlaying.state != AudioService.PlaybackState.Playing && nowPlaying.state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value this screen also sends in its PLAY and START
                    // intents and checks in the reconnection and broadcast handlers to recognise
                    // its own playback.
                    audioService.playerType = 2;
                }

                // The Go to current track option depends on the service playlist just chosen, so
                // the options menu is rebuilt.
                supportInvalidateOptionsMenu();

                // When the service is paused on the track shown here, the time display should stay
                // steady, so any blinking is stopped.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            }
            else {
                // Pick up the playlist that the service is already playing
                Playlist nowPlaying = audioService.getPlaylist();

                // With no playlist of its own, the screen takes the service's playlist only if it
                // is non-empty, was set with player type 2, and names this activity as its owner,
                // then shows its current track.
                if (nowPlaying != null && nowPlaying.size() > 0) {
                    if (audioService.playerType == 2) {
                        String activityClassName = Podcast35936_Episode.this.getClass().getName();
                        // Ownership matches when the stored class name equals this activity's
                        // class name, or when this class name contains the stored owner name.
                        if (activityClassName.equals(nowPlaying.ownerClassName) || activityClassName.contains(nowPlaying.ownerName)) {
                            playlist = nowPlaying;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }

            }
        }

        // Called when the connection with the service disconnects unexpectedly

        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes every later check see the service as gone until onStart
            // binds again.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Connects to the cache service that stores download status and saved play positions per
     * episode URI.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established

        public void onServiceConnected(ComponentName className, IBinder service) {
            // Because we have bound to an explicit
            // service that is running in this process, we will
            // receive an IBinder from onBind(Intent) that is really
            // the actual Binder implementation instance.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            // Marked bound before the null check, so a null reference still stops onStart from
            // binding again.
            cacheBound = true;

            if (cacheService != null) {
                // Load the caches
                cacheService.setCurrentFile("audio_cache.dat");
                // The two cache names loaded here are the same two that the LOADED branch of
                // AudioCacheServiceReceiver accepts before refreshing the menu.
                cacheService.prefetch("Podcast35936_cache.dat");

                // Status and saved position can only be shown now, since the cache was unreachable
                // when showTrack ran before the connection arrived.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);

                    if (track != null) {
                        // Display the cache status of the track
                        refreshStatus(track.uri);

                        // True when the audio service has this playlist loaded and sits on the
                        // track shown here.
                        boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

                        // A track loaded in the audio service gets its position live from
                        // updatePlaybackUi and seekUpdater, so the saved cache position is shown
                        // only for other tracks.
                        if (!isCurrentTrack) {
                            // Display the saved playing position
                            restoreProgress(track.uri);
                        }
                    }

                    // Update the Download and Delete menu items
                    updateCacheMenuItems();
                }
            }
        }

        // Called when the connection with the service disconnects unexpectedly

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };

// Handler for blinking the current time

    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            // Flips the current time view each time the blink handler runs it, starting from
            // visible when blinkOn is true.
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkOn ? View.VISIBLE : View.INVISIBLE));
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the audio service position for the track on screen and reposts itself every 1000 ms
     * while playback is running; once playback pauses or stops it is not posted again.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // A service playing a different track or playlist still keeps the loop alive, but
                // the seek bar is only moved for this screen's track.
                boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

                if (isCurrentTrack) {
                    int seekPos = audioService.getPosition();
                    // Zero or a negative position is shown as the start, 0:00.
                    if (seekPos > 0) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TextFormatter.formatMillis(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Posting on the seek bar ties the next tick to that view; a paused service ends
                // the loop here.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    {
        // Handler() binds to the looper of the thread constructing the activity; the deleted-file
        // status refresh is posted through it.
        mainHandler = new Handler();
        playClickListener = new PlayClickListener();
        pauseClickListener = new PauseClickListener();
    }

// Event listeners

    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Plays the shown track with the play mode loaded from the preferences.
            playTrack(playerType);
            getActivityTitleForAnalytics();
        }
    }

    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Only pauses when the audio service is on this screen's track; see pausePlayback.
            pausePlayback();
        }
    }

// Broadcast receivers

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {

            // Each branch below handles one action from the filter built in onStart, and every
            // update is limited to the track shown here.
            String action = intent.getAction();
            String stateText;
            int playerType;
            AudioItem currentItem;
            AudioService.PlaybackState state;

            // STATE_CHANGED carries the new state name, the player type and the item the service
            // is on.
            if ("com.mivorio.dev453956.app923090.broadcast.STATE_CHANGED".equals(action)) {
                stateText = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.STATE");
                playerType = intent.getIntExtra("com.mivorio.dev453956.app923090.extra.PLAYER_TYPE", 0);
                currentItem = intent.getParcelableExtra("com.mivorio.dev453956.app923090.extra.CURRENT_ITEM");

                // Update the play buttons if we are playing a track from this playlist

                boolean updatePlayButtons = playerType == 2
                        && playlist != null
                        && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem());

                // Playback UI is only updated when the broadcast is for player type 2, concerns
                // this playlist's current item, and that item is the track on screen; valueOf
                // needs the state extra to be an exact constant name or it throws.
                if (updatePlayButtons) {
                    // Update the status text
                    state = AudioService.PlaybackState.valueOf(stateText);

                    // Only enable play when stopped, paused or track finished
                    updatePlayButtons(state == AudioService.PlaybackState.Playing);

                    // Only Playing shows the Pause button; every other state shows Play.
                    if (state == AudioService.PlaybackState.Playing) {
                        // Display the total duration
                        updatePlaybackUi();

                        // Start the blinking text
                        startBlinking();

                        // A cached status other than NONE takes precedence over PLAYING, so a
                        // downloaded episode keeps showing its cache status while playing.
                        setStatusText(resolveStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));

                    } else if (state == AudioService.PlaybackState.Paused) {
                        // Stop the blinking text
                        stopBlinking();

                        setStatusText(CacheItem.CacheStatus.PAUSED);

                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // Reset the seek bar
                        resetSeekBar();

                        // Start the blinking text
                        startBlinking();

                        // Stopped resets the position and, as with Playing, prefers the cached
                        // status over STOPPED, which setStatusText shows as empty text.
                        setStatusText(resolveStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));

                    } else if (state == AudioService.PlaybackState.Preparing) {
                        // Start the blinking text
                        startBlinking();

                        // Buffering is only reported for a remote track with no cache entry, since
                        // a cached file needs no network loading.
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null && track.isRemote() && (cacheService == null || !cacheService.hasEntry(track.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // Update 'Go to current track'
                    if (state == AudioService.PlaybackState.Playing) {
                        // Once a track is playing, the Go to current track option may need showing
                        // or hiding.
                        updateGotoCurrentItem();
                    }
                } else {
                    // Update the seek bar, time and button visibility
                    resetSeekBar();
                    // Any other track's state change leaves this screen showing a stopped track
                    // with the Play button and a blinking zero time.
                    updatePlayButtons(false);

                    // Start the blinking text
                    startBlinking();
                }
            }
            else if ("com.mivorio.dev453956.app923090.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED names the file, so only the shown episode's position is
                // applied.
                String filename = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.FILE");
                if (isCurrentItem(filename)) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev453956.app923090.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TextFormatter.formatMillis(seekPos));
                    }

                    if (cacheService != null) {
                        // The position is also stored in the cache, so it can be restored when
                        // this episode is opened again later.
                        cacheService.setProgress(filename, seekPos);
                    }
                }
            }
            else if ("com.mivorio.dev453956.app923090.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            }
            else if ("com.mivorio.dev453956.app923090.broadcast.TRACK_CHANGED".equals(action)) {
                // The local trackIndex shadows the field; the field is reached through
                // Podcast35936_Episode.this.
                int trackIndex = intent.getIntExtra("com.mivorio.dev453956.app923090.extra.TRACK_INDEX", -1);
                // The screen follows the service to the new track only when it differs from the
                // one shown, the service was started with player type 2 and the playlist matches.
                if (trackIndex != Podcast35936_Episode.this.trackIndex && audioService != null && audioService.playerType == 2 && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    showTrack(trackIndex);
                }
            }
            else if ("com.mivorio.dev453956.app923090.broadcast.ERROR".equals(action)) {
                // The error status is only set while the audio service is still connected.
                if (audioService != null) {
                    // Update the status text
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Shows download progress and outcome from the file downloader, only when the broadcast's
     * FROM_URI equals the file of the track on screen.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {

            String action = intent.getAction();
            String fromUri;
            long progressBytes;
            long totalBytes;

            if ("com.mivorio.dev453956.app923090.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.FROM_URI");
                // A null or empty URI never matches, which also keeps an unset getCurrentFile
                // result from matching.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                	// Display the status
                    progressBytes = intent.getLongExtra("com.mivorio.dev453956.app923090.extra.PROGRESS_BYTES", 0);
                    totalBytes = intent.getLongExtra("com.mivorio.dev453956.app923090.extra.TOTAL_BYTES", 0);

                    // A total of zero means the size is unknown, so only the received byte count
                    // is shown and the progress bar is left as it was.
                    if (totalBytes > 0) {
                        setStatusMessage(TextFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both values pass through the same toProgressUnits conversion, so the
                        // bar's range and position use one scale.
                        int progress = TextFormatter.toProgressUnits(progressBytes);
                        int max = TextFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            // The bar hides once progress reaches the maximum; if received and
                            // total bytes are equal, both convert to the same units and the bar
                            // goes away.
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TextFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Progress can move the item from queued to downloading, which changes whether
                    // Download or Cancel should be offered.
                    updateCacheMenuItems();
               }
            }
            else if ("com.mivorio.dev453956.app923090.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // Cancelled and failed downloads both hide the progress bar and recompute the
                    // menu, so Download can be offered again.
                    setStatusText(CacheItem.CacheStatus.CANCELLED);

                    hideDownloadProgress();

                	// Update the Download and Delete menu items
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev453956.app923090.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.ERROR_MESSAGE");

                    // A non-empty message from the downloader is shown inside the error_message
                    // text; otherwise the generic ERROR status text appears.
                    if (errorMessage != null && errorMessage.length() > 0) {
                    	setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    hideDownloadProgress();

                	// Update the Download and Delete menu items
                    updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * Mirrors cache service events for the shown episode into the status line, progress bar and
     * Download, Cancel and Delete menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {

            String action = intent.getAction();
            String filename;
            String fromUri;
            String status;
            CacheItem.CacheStatus cacheStatus;

            if ("com.mivorio.dev453956.app923090.AudioCache.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.FILENAME");
                // Only the two caches loaded by this screen trigger a menu refresh; a LOADED event
                // for another cache is ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast35936_cache.dat"))) {
                    // Update the Download and Delete menu items
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev453956.app923090.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.FROM_URI");
                // A download starting moves the file into a state where Cancel, not Download,
                // should be offered.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // Update the Download and Delete menu items
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev453956.app923090.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev453956.app923090.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // DOWNLOADED and ALREADY_IN_CACHE are treated alike: the file is now local, so
                    // the bar is hidden and Delete replaces Download.
                    hideDownloadProgress();

                    // Update the Download and Delete menu items
                    updateCacheMenuItems();

                    setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                    // Recording DOWNLOADED in the cache keeps the status across sessions, and the
                    // playing position is saved alongside it when the service is on this track.
                    if (cacheService != null && playlist != null) {
                        // -1 marks "the audio service is not on this track". Then only the status
                        // is recorded and the saved position is left as it was.
                        int currentPosition = -1;
                        if (isPlayingCurrentTrack()) {
                            currentPosition = audioService.getPosition();
                        }

                        if (currentPosition != -1) {
                            cacheService.setProgressWithStatus(fromUri, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev453956.app923090.AudioCache.broadcast.DELETED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.FROM_URI");
                // Deletion first shows a short deleted message, then the status is restored later
                // by the posted runnable.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {

                    // Display message if this is the current file
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (mainHandler != null) {
                        // After 4500 ms the real status replaces the deleted message: PLAYING or
                        // PAUSED from the audio service if it reports either, otherwise the status
                        // stored in the cache.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CacheItem.CacheStatus status;

                                // When the audio service is connected but neither playing nor
                                // paused, the cache status is used, as in the branch without an
                                // audio service.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    }
                                    else if (cacheService != null) {
                                        status = cacheService.getStatus(getCurrentFile());
                                        setStatusText(status);
                                    }
                                } else if (cacheService != null) {
                                    status = cacheService.getStatus(getCurrentFile());
                                    setStatusText(status);
                                }

                                // Display the Download and Delete menu items
                                updateCacheMenuItems();
                            }
                        }, 4500L);
                    }

                    // Let the user know the file has been deleted
                    Toast.makeText(
                            Podcast35936_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev453956.app923090.AudioCache.broadcast.CANCELLED".equals(action)) {
                // The cancel and error branches reuse the filename variable for the FROM_URI
                // extra, and match it against the shown file the same way.
                filename = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {

                    setStatusText(CacheItem.CacheStatus.CANCELLED);

                    // Update the Download and Delete menu items
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev453956.app923090.AudioCache.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {

                    String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.ERROR_MESSAGE");

                    // As in the downloader receiver, a non-empty service message takes the place
                    // of the generic ERROR status.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    // Update the Download and Delete menu items
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev453956.app923090.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    status = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.STATUS");

                    if (status != null) {
                        // The status extra must be an exact CacheStatus constant name; valueOf
                        // throws for any other string, while a null extra is skipped by the check
                        // above.
                        cacheStatus = CacheItem.CacheStatus.valueOf(status);

                        setStatusText(cacheStatus);

                        // Update the Download and Delete menu items
                        updateCacheMenuItems();
                    }
                }
            }
       }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Cleanup runs in onStop, so everything released here is acquired again in onStart.
        super.onStop();

        // The cache is saved before the binding is released, because cacheService is set to null a
        // few lines later.
        AudioCacheService.saveCache(this, cacheService);

        // Unbind from the audio service
        if (audioBindRequested) {
            // Unbinding is keyed on the request flag rather than on the bound flag, so a bind that
            // was requested but has not connected yet is also released; all three flags are reset
            // so onStart binds again.
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        // Unbind from the cache service
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Unregister the receivers
        if (audioReceiver != null) {
            // Receivers are unregistered and nulled so onStart registers fresh ones the next time
            // the activity is shown.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping these cached views makes the lazy lookups find them again after the activity
        // restarts.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The playlist is taken from the playlist manager only when this instance has none, so one
        // restored or set by onNewIntent is kept.
        if (playlist == null) {
            playlist = Podcast35936_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int indexToShow = -1;
            // A track already on screen is redrawn; otherwise the index passed in TRACK_INDEX is
            // shown, and -1 shows nothing.
            if (trackIndex != -1) {
                indexToShow = trackIndex;
                showTrack(indexToShow);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    indexToShow = intent.getIntExtra("TRACK_INDEX", -1);
                    if (indexToShow != -1) {
                        showTrack(indexToShow);
                    }
                }
            }
        }
        
        // Re-read on every start so a mode changed in the preferences screen takes effect on
        // return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service if this is the first time
        if (!audioBound && !audioBindRequested) {
            // The flag is set before bindService so a second onStart cannot bind again before the
            // first connection arrives.
            audioBindRequested = true;

            Intent startIntent = new Intent("com.mivorio.dev453956.app923090.audio.action.START", null, getApplicationContext(), AudioService.class);
            // The audio service is only bound here, not started, so it is created on demand by
            // BIND_AUTO_CREATE.
            startIntent.putExtra("com.mivorio.dev453956.app923090.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service if this is the first time
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent startIntent = new Intent("com.mivorio.dev453956.app923090.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the cache service as well as binding it keeps it alive after onStop
            // unbinds, for example while a download is running.
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound) {
            // Already bound with a live service: the caches are loaded again just as in
            // onServiceConnected.
            if (cacheService != null) {
                // Load the caches
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.prefetch("Podcast35936_cache.dat");
            }
        }

        // Register a broadcast receiver to communicate with the audio service
        if (audioReceiver == null) {
            // The actions here are exactly the ones AudioServiceReceiver handles.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev453956.app923090.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev453956.app923090.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev453956.app923090.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev453956.app923090.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev453956.app923090.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            // The three receivers are registered with the local broadcast manager, so they only
            // receive broadcasts sent within this app's process.
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        // Register a broadcast receiver to communicate with the downloader service
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev453956.app923090.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev453956.app923090.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev453956.app923090.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev453956.app923090.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // Register a broadcast receiver to communicate with the audio cache service
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev453956.app923090.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev453956.app923090.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev453956.app923090.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev453956.app923090.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev453956.app923090.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev453956.app923090.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.mivorio.dev453956.app923090.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev453956.app923090.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        
        // Update the current playback time and status
        updatePlaybackUi();
    }

    @Override
    protected void onRestoreInstanceState(
            Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Read back under the same key in onCreate.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be obtained before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast35936_activity_title);

        // Include the audio control for podcast episodes
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The ViewStub is replaced by the episode_controls layout; if inflation yields no view the
        // stub is hidden instead.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID lets the inflated view keep the id given in its own layout.
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        // Register the play & pause buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // The context menu is registered on both buttons and their container, so a long press on
        // any of them opens the same audio options.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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

        // Resolved once per instance; showTrack reads it when it looks up the activity name by
        // this id.
        if (themeId == -1) {
            themeId = ActivityIds.getId(this, "com.mivorio.dev453956.app923090.Podcast35936");
        }

        // A saved "Track" index from a previous instance replaces the default -1 before any track
        // is shown.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // With a playlist and no track yet, the playlist is refreshed from the manager and the
        // TRACK_INDEX extra is shown; an index of -1 or one outside the playlist leaves the screen
        // unchanged.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int indexToShow = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast35936_PlaylistManager.getCurrentPlaylist();
                showTrack(indexToShow);
            }
        }
        
        // onDelayedAdLoad repeats this same call into the same container.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Make sure the typical volume controls adjust the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyToolbarColor to take the colour from the toolbar theme attribute.
        applyToolbarColor(-1);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent for this running activity replaces the stored one, so later getIntent calls
        // see it, and the manager's current playlist replaces the current one if it is not null.
        if (intent != null) {
            setIntent(intent);

            Playlist newPlaylist = Podcast35936_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int indexToShow = intent.getIntExtra("TRACK_INDEX", -1);
            if (indexToShow != -1) {
                showTrack(indexToShow);
            }
        }
    }

    @Override
    protected void setContentView() {
        // Called by the superclass to set the layout for this screen.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast35936_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int bodyTextRgb) {
        // A swatch of -1 leaves the header and controls backgrounds as they are; the text colour
        // is still applied.
        if (swatchRgb != -1) {
            toolbarSwatchColor = swatchRgb;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }

            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        // The body text colour from the swatch becomes the icon and text tint, or -1 falls back to
        // the theme colour.
        applyToolbarColor(bodyTextRgb);
    }

    private void applyToolbarColor(int customTextColor) {
        // -1 means resolve the colour from the toolbar_theme attribute; if that attribute is
        // missing, toolbarColor keeps its earlier value.
        if (customTextColor == -1) {
            int res = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the attribute is not defined in the current theme.
            if (res != 0) {
                customTextColor = ThemeAttrs.getActiveColor(ThemeAttrs.resolveTheme(this, res));
                toolbarColor = customTextColor;
            }
        } else {
            toolbarColor = customTextColor;
        }

        // SRC_IN keeps the shape of the play and pause icons and fills them with toolbarColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Closes this screen on Back.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the content ad after the superclass has handled the delayed load.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Playlist methods

    private void showTrack(int trackIndex) {

        String title;
        String description;
        String author;
        String duration;
        String pubDate;
        String trackDisplay;

        // An index with no item, such as -1, leaves trackIndex and every view unchanged.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // The field is set first because the helpers called below, such as getCurrentFile
                // and updateGotoCurrentItem, read it.
                this.trackIndex = trackIndex;

                title = item.title;
                description = item.description;
                author = "";

                pubDate = item.pubDate;
                // A missing or empty date becomes an empty string, which hides the date view
                // below.
                if (pubDate != null && pubDate.length() > 0) {
                    Date dt = DateParser.parse(pubDate);
                    Date currentTime = new Date();
                    if (dt != null) {
                        // Shows the age at minute resolution with abbreviated units and month
                        // names; if DateParser cannot parse the date, the raw pubDate text is
                        // shown.
                        pubDate = DateUtils.getRelativeTimeSpanString(dt.getTime(), currentTime.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                } else {
                    pubDate = "";
                }


                TextView label = (TextView) findViewById(R.id.title_text);
                if (label != null) {
                    label.setText(title);
                }

                label = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // Displayed as one-based: index 0 in a playlist of 12 items passes 1 and 12 to
                    // the x_of_y string.
                    trackDisplay = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (label != null) {
                        label.setText(trackDisplay);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }

                label = (TextView) findViewById(R.id.date_text);
                if (pubDate != null && pubDate.length() > 0) {
                    if (label != null) {
                        label.setText(pubDate);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }

                label = (TextView) findViewById(R.id.description_text);
                if (label != null) {
                    // A null description falls back to the no_description string.
                    label.setText(description != null ? description : getString(R.string.no_description));
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                // The artist heading, divider line and text are shown or hidden together depending
                // on whether author is non-empty.
                if (author.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(author);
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

                refreshStatus(item.uri);
                String file = item.uri;
                // The download bar stays only while the new track is still downloading, so a bar
                // left from another episode is hidden.
                if (getCacheStatus(file) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Shows the saved position for this episode; when the audio service holds its live
                // position, the later update can overwrite it.
                restoreProgress(item.uri);

                // Item durations are in seconds while the seek bar works in milliseconds, so 95
                // seconds gives a maximum of 95000; a duration of 0 leaves total time and maximum
                // unchanged.
                if (item.duration > 0) {
                    duration = TextFormatter.formatSeconds(item.duration);
                    setTotalTime(duration);

                    if (getSeekBar() != null) {
                        // getSeekBar fills the seekBar field, which is why the field can be used
                        // directly after the null check.
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGotoCurrentItem();

                // Update the Download and Delete menu items
                updateCacheMenuItems();

                // Button state and status text follow the state the audio service reports now,
                // handled the same way as a STATE_CHANGED broadcast.
                if (audioService != null) {

                    // Update the play buttons with the playback status
                    updatePlayButtons(audioService.isPlaying());

                    // Update the status text with the playback status
                    AudioService.PlaybackState status = audioService.getState();

                    // The branches below repeat the state handling in AudioServiceReceiver, but
                    // updatePlayButtons above uses isPlaying whatever track the service is on.
                    if (status == AudioService.PlaybackState.Playing) {
                        updatePlaybackUi();

                        startBlinking();

                        setStatusText(resolveStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
                    }
                    else if (status == AudioService.PlaybackState.Paused) {
                        stopBlinking();

                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (status == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();

                        startBlinking();

                        setStatusText(resolveStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
                    }
                    else if (status == AudioService.PlaybackState.Preparing) {
                        // Start the blinking text
                        startBlinking();

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(this.trackIndex);
                            if (track != null && track.isRemote() && (cacheService == null || !cacheService.hasEntry(track.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityIds.getName(this, themeId)).append(")");
            }
        }
    }

    /**
     * Looks up the seek bar once and caches it; returns null when the layout has none.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Shows Pause while playing and Play otherwise, and points the container's click at the
     * matching listener so it behaves like the visible button.
     */
    private void updatePlayButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            // Lookups are retried on every call, so buttons that did not exist yet are picked up
            // later.
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets up the seek bar from the audio service when it is on this track, otherwise from the
     * saved cache position, then attaches the seek listener and the button state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

            // Live duration and position are used only when the service is prepared and is on this
            // playlist and track.
            if (audioService.isPrepared() && isCurrentTrack) {
                // Display the total time and set the maximum duration for the seek bar
                seekBar.setMax(audioService.getDuration());

                int seekPos = audioService.getPosition();
                if (seekPos > 0) {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TextFormatter.formatMillis(seekPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTime((duration > 0 ? TextFormatter.formatMillis(duration) : "0:00"));

                // Starts the once-per-second position loop while the service is playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
            else {
                AudioItem item = null;

                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                // Without the cache service or a track, the bar is reset to 0 and the time text is
                // left unchanged.
                if (cacheService != null && item != null) {
                    int seekPos = cacheService.getProgress(item.uri);
                    if (seekPos > 0) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TextFormatter.formatMillis(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // A new listener replaces the previous one on every call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Update the current time display and service and the persistent playing position
                    if (fromUser && audioService != null) {
                        // Only changes made by the user are handled, so setProgress calls made by
                        // this class do not produce seekTo calls, and the service only seeks when
                        // it is on this track.
                        boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TextFormatter.formatMillis(progress));

                        // The chosen position is saved for the shown file even when it is not
                        // playing, so Play later starts from there through getSeekPosition.
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Do nothing
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Do nothing
                }
            });

            // Pause is shown only when the service is playing and is on this track; any other case
            // shows Play.
            updatePlayButtons(audioService.isPlaying() ? isCurrentTrack : false);
        }
    }

    /**
     * Puts the bar and time text back at the start, e.g. after a Stopped state.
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
     * startService keeps the audio service running once this screen unbinds; binding is only
     * requested when no connection exists, otherwise the UI is just refreshed.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * A saved position of 0 or less leaves the bar as it is, so a track that was never played
     * keeps its current display.
     */
    private void restoreProgress(String fromUri) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(fromUri);
            if (progress > 0) {
                // Display the saved position for the seek bar
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TextFormatter.formatMillis(progress));
                }
            }
        }
    }

    /**
     * Does nothing until the cache service is connected.
     */
    private void refreshStatus(String filename) {
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(filename);
            setStatusText(status);
        }
    }

    /**
     * Prefers the cache's status and uses the given default only when the cache says NONE or is
     * unreachable; e.g. DOWNLOADED wins over PLAYING.
     */
    private CacheItem.CacheStatus resolveStatus(String filename, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

        if (cacheService != null) {
            status = cacheService.getStatus(filename);
        }
        if (status != CacheItem.CacheStatus.NONE) {
            return status;
        } else {
            return defaultStatus;
        }
    }

    /**
     * Returns the URI of the shown track, or an empty string when there is no playlist or no item
     * at trackIndex.
     */
    private String getCurrentFile() {
        String currentFile = "";
        AudioItem item = null;

        if (playlist != null) {
            item = playlist.getItem(trackIndex);
            if (item != null) {
                currentFile = item.uri;
            }
        }

        return currentFile;
    }

    /**
     * The parameter shadows the field, so the context Stream option can force STREAM while the
     * Play button passes the preferred mode.
     */
    private void playTrack(PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service gets this playlist before any PLAY intent, so the TRACK_INDEX extra
            // refers to this screen's list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoResume(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and assets play at once from the seek bar's current position, which
                // is also stored as the saved progress.
                if (item.isLocalFile() || item.isAsset()) {
                    int position = getSeekPosition();

                    Intent intent = new Intent("com.mivorio.dev453956.app923090.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev453956.app923090.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev453956.app923090.extra.PLAYER_TYPE", 2);
                    intent.putExtra("com.mivorio.dev453956.app923090.extra.SEEK_TO", position);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, position);
                    }

                    // Status is shown as PLAYING before the service confirms it; later broadcasts
                    // replace it.
                    setStatusText(CacheItem.CacheStatus.PLAYING);
                    startAndBind(intent);
                }
                else if (item.isStream()) {
                    // Do nothing
                }
                else if (item.isRemote()) {
                    if (cacheService == null) {
                        // Display an error if the cache service is unavailable
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    } else {
                        // A remote episode with a cache entry is played through the service, with
                        // STREAMING shown only if the service is already on this item and reports
                        // that it is streaming.
                        if (cacheService.hasEntry(item.uri)) {
                            Intent intent = new Intent("com.mivorio.dev453956.app923090.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev453956.app923090.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev453956.app923090.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            intent.putExtra("com.mivorio.dev453956.app923090.extra.SEEK_TO", position);
                            cacheService.setProgress(item.uri, position);

                            CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;

                            if (audioService != null && audioService.getCurrentItem() != null && isCurrentItem(audioService.getCurrentItem().uri)) {
                                if (audioService.isStreaming()) {
                                    status = CacheItem.CacheStatus.STREAMING;
                                }
                            }

                            setStatusText(status);
                            startAndBind(intent);
                        } else {
                            // Play the file in the cache or stream if player set to stream
                            if (playerType == PlayerType.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev453956.app923090.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev453956.app923090.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev453956.app923090.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                intent.putExtra("com.mivorio.dev453956.app923090.extra.SEEK_TO", position);
                                cacheService.setProgress(item.uri, position);

                                // Not cached and in STREAM mode: the episode is played over the
                                // network, shown as STREAMING unless the service is already on
                                // this item and reports playing from a file.
                                CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;

                                if (audioService != null && audioService.getCurrentItem() != null && isCurrentItem(audioService.getCurrentItem().uri)) {
                                    if (audioService.isPlayingFromFile()) {
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                }

                                setStatusText(status);
                                startAndBind(intent);
                            } else {
                                // Download the file and play after download
                                if (canDownload(item.uri)) {
                                    // Otherwise the episode is downloaded first, with a play
                                    // intent attached so playback can start once the file is
                                    // ready; canDownload blocks this when it is already queued,
                                    // downloading, downloaded or playing.
                                    String uri = item.uri;

                                    if (uri != null && uri.length() > 0) {
                                        // A download needs external storage; without it a message
                                        // is shown and nothing is queued.
                                        if (NetworkUtil.isExternalStorageAvailable()) {
                                            int currentPosition = getSeekPosition();

                                            cacheService.setProgress(item.uri, currentPosition);

                                            // The position is saved first so the later playback
                                            // can start from it; a false result from downloadFile
                                            // shows an error message.
                                            if (!cacheService.downloadFile(uri, false, true, Podcast35936.createPlayIntent(this, playlist, trackIndex, item.title, IdGenerator.nextId()))) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            // Inform the user the SD card is not available
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the service holds this playlist and its current index is the shown track.
     */
    private boolean isPlayingCurrentTrack() {
        // Is the current track of this playlist loaded in the service?
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * True when the service holds this playlist, whatever track it is on.
     */
    private boolean isPlayingPlaylist() {
        // Is this playlist loaded in the service?
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void pausePlayback() {

        // A pause request is sent only for the track shown here; for any other track nothing
        // happens.
        if (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex) {
        	
        	// The PAUSED status is written to the cache before the intent is sent, so the shown
        	// file's stored status is already set before the service handles it.
        	if (cacheService != null) {
                cacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }
        	
            // Pause the playback if active
            Intent intent = new Intent("com.mivorio.dev453956.app923090.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * The seek bar position in milliseconds, or 0 when there is no seek bar; it becomes SEEK_TO
     * and the saved progress.
     */
    private int getSeekPosition() {
        int position = 0;

        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }

        return position;
    }

    /**
     * An empty filename never matches, even when getCurrentFile also returns an empty string.
     */
    private boolean isCurrentItem(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
    }

    private void startBlinking() {
        if (blinker != null) {
            // Blinking only starts once the time view has been found, and the view is made visible
            // so the cycle begins from a shown state.
            if (currentTimeView != null) {
                blinker.start();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stops the blink cycle; the time view keeps the visibility it had at the last tick.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * False without the cache service; otherwise true unless the file is queued, downloading,
     * downloaded or playing.
     */
    private boolean canDownload(String fromUri) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = getCacheStatus(fromUri);
        return status != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Used to decide whether a Cancel option applies.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = getCacheStatus(fromUri);
        return status == CacheItem.CacheStatus.QUEUED
                || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * NONE when the cache service is not connected.
     */
    private CacheItem.CacheStatus getCacheStatus(String fromUri) {
        if (cacheService == null) {
            return CacheItem.CacheStatus.NONE;
        }

        return cacheService.getStatus(fromUri);
    }

    /**
     * Shows free text such as buffering or byte counts, which replaces any status text.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY show no text; every other status shows its own text.
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getText(this));
            }
        }
    }

    /**
     * Finds the time view once and caches it for the blink handler too.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Hides the download bar if the layout has one.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The references kept here let updateCacheMenuItems and updateGotoCurrentItem change
        // visibility without waiting for onPrepareOptionsMenu.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Share is either forced onto the toolbar with its icon or removed from the menu.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The inflater and menu are handed to the superclass overload with true as its last
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // Go to current track appears only when the service holds this playlist and its
                // current index is set and differs from the track shown.
                gotoCurrentTrackItem.setVisible(playing && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Without the download switch, the cache service or a playlist, all three cache items are
        // hidden.
        if (downloadEnabled && cacheService != null && playlist != null) {
            String fromUri = getCurrentFile();

            AudioItem item = playlist.getItem(trackIndex);
            // Only a remote episode with no cache entry can be downloaded; Delete needs the entry
            // to exist, so Download and Delete are never shown together.
            boolean canBeDownloaded = item != null && item.isRemote() && !cacheService.hasEntry(fromUri);

            if (downloadItem != null) {
                downloadItem.setVisible(canBeDownloaded && canDownload(fromUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canBeDownloaded && isQueuedOrDownloading(fromUri));
            }
            if (deleteItem != null) {
               deleteItem.setVisible(item != null && item.isRemote() && cacheService.hasEntry(getCurrentFile()));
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

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent;

        // Each case below returns true once handled; ids not listed go to the superclass.
        switch (item.getItemId()) {
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            return true;
        case R.id.rewind:
            // Rewind to the start of the track
            if (isPlayingPlaylist()) {
                // Rewind seeks the service to 0 when it holds this playlist, and clears the saved
                // position of the playlist's current item, which need not be the track shown.
                audioService.seekTo(0);

                if (cacheService != null) {
                    if (playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null) {
                            cacheService.setProgress(track.uri, 0);
                        }
                    }
                }

                // Update the seek bar and elapsed time
                if (getSeekBar() != null && isPlayingCurrentTrack()) {
                    // The seek bar is only reset when the service is on the shown track.
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            return true;
        case R.id.goto_current_track:
            if (playlist != null) {
                int currentTrack = playlist.getCurrentIndex();
                // -1 means the playlist has no current track, which is reported with a message.
                if (currentTrack != -1) {
                    showTrack(currentTrack);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return true;
        case R.id.share:
            // Defaults to the activity title; with a playlist and a track, the episode title and
            // URI replace it.
            String shareText = getTitle().toString();
            String podcastTitle = getTitle().toString();

            if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    String episodeTitle = track.title;
                    String author = track.author;
                    String album = track.album;
                    String pubDate = track.pubDate;

                    boolean isAuthor = author != null && author.length() > 0;
                    boolean isAlbum = album != null && album.length() > 0;
                    boolean isPubDate = pubDate != null && pubDate.length() > 0;

                    // Details are added in brackets in a fixed order; e.g. author "Ann", no album
                    // and a parsable date gives "Title (Ann, <date>)", and a date that does not
                    // parse is left out.
                    if (isAuthor || isAlbum || isPubDate) {
                        Date dt;

                        episodeTitle += " (";
                        if (isAuthor) {
                            episodeTitle += author;
                            if (isAlbum) {
                                episodeTitle += ", " + album;
                            }
                            if (isPubDate) {
                                dt = DateParser.parse(pubDate);
                                if (dt != null) {
                                    episodeTitle += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (isAlbum) {
                            episodeTitle += album;
                            if (isPubDate) {
                                dt = DateParser.parse(pubDate);
                                if (dt != null) {
                                    episodeTitle += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (isPubDate) {
                            dt = DateParser.parse(pubDate);
                            if (dt != null) {
                                episodeTitle += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        episodeTitle += ")";
                    }

                    // The episode URI follows the title so the shared text includes the link.
                    shareText = episodeTitle + " " + track.uri;
                }
            } else {
                // With no playlist, the share text stays the activity title.
                shareText = podcastTitle;
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The composed text is wrapped in the listening_to string and sent as plain text.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));

            startActivity(intent);
            return true;
        case R.id.delete:
            // Delete the current item
            if (cacheService != null) {
                // Deletes through the bound service, or sends a DELETE intent with FROM_URI when
                // it is not bound.
                cacheService.deleteCachedFile(getCurrentFile());
            } else {
                intent = new Intent("com.mivorio.dev453956.app923090.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev453956.app923090.extra.FROM_URI", getCurrentFile());
                startService(intent);
            }
            return true;
        case R.id.download:
            // Download the episode
            if (cacheService != null) {
                // Downloads through the bound service, or sends a DOWNLOAD intent with AUTOPLAY
                // false when it is not bound.
                cacheService.download(getCurrentFile(), false);
            } else {
                intent = new Intent("com.mivorio.dev453956.app923090.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev453956.app923090.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.mivorio.dev453956.app923090.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;
        // Cancel needs the bound cache service; without it the selection does nothing.
        case R.id.cancel_download:
            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentFile());
            }
            return true;
        // Stop is sent only when the service holds this playlist.
        case R.id.stop:
            // Stop playback
            if (isPlayingPlaylist()) {
                intent = new Intent("com.mivorio.dev453956.app923090.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }

            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The menu is checked for null after the superclass call, and nothing is added if it is
        // null.
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Include the available options if a download is available
        if (cacheService != null && playlist != null) {
            // Without the cache service or a playlist the menu gets only its header title.
            AudioItem item = playlist.getItem(trackIndex);

            // The first branch is for a remote episode that is not cached; local and cached
            // episodes get the plain Play, Pause and Stop set in the else branch.
            if (item != null && item.isRemote() && !cacheService.hasEntry(getCurrentFile())) {
                // Download and play now option
                if (downloadEnabled && canDownload(getCurrentFile())) {
                    // Ids 11 to 19 used here are the cases handled in onContextItemSelected.
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                // Cancel Download option
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Stream option
                CacheItem.CacheStatus status = getCacheStatus(getCurrentFile());
                // Stream is offered unless the file is already streaming, downloading, downloaded,
                // playing or paused.
                if (cacheService != null
                        && status != CacheItem.CacheStatus.STREAMING
                        && status != CacheItem.CacheStatus.DOWNLOADING
                        && status != CacheItem.CacheStatus.DOWNLOADED
                        && status != CacheItem.CacheStatus.PLAYING
                        && status != CacheItem.CacheStatus.PAUSED) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause needs the service playing this track; Stop also covers the paused state.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    // Pause playback option
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    // Stop playback option
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else {
                // Play is offered unless the service is both connected and playing this very
                // track.
                if (audioService == null || (!audioService.isPlaying() || !isPlayingCurrentTrack())) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears once the seek bar has moved past 0, reading the cached field without
            // a new lookup.
            if (seekBar != null && seekBar.getProgress() > 0) {
            	// Rewind option
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            
            // Delete is added whenever the shown file has a cache entry, whichever branch ran
            // above.
            if (cacheService.hasEntry(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem track;
        Intent intent;

        // Ids match the ones added in onCreateContextMenu; each handled id returns true.
        switch (item.getItemId()) {
            case 11:
                // Download and play the episode after the download's complete
                if (playlist != null && (track = playlist.getItem(trackIndex)) != null) {
                    // A new request code per download keeps each play PendingIntent separate,
                    // since PendingIntents with equal intents and request codes are treated as the
                    // same one.
                    int requestCode = IdGenerator.nextId();
                    PendingIntent autoplayIntent = Podcast35936.createPlayIntent(this, playlist, trackIndex, track.title, requestCode);

                    // With the bound service the download is started directly; otherwise a
                    // DOWNLOAD intent with AUTOPLAY true and the play intent goes to the service.
                    if (cacheService != null) {
                        cacheService.downloadFile(getCurrentFile(), false, true, autoplayIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev453956.app923090.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev453956.app923090.extra.FROM_URI", getCurrentFile());
                        downloadIntent.putExtra("com.mivorio.dev453956.app923090.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev453956.app923090.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(downloadIntent);
                    }

                    getActivityTitleForAnalytics();
                } else {
                    // Without a playlist or a track, the selection is consumed and nothing is
                    // done.
                    return true;
                }
                return true;
            case 12:
                // Download the episode
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev453956.app923090.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app923090.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev453956.app923090.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                // Cancel the downloading
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            // Stream forces STREAM mode whatever the preferred mode is, unlike Play below.
            case 14:
                // Stream the episode
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15:
                // Play the episode with the default play mode
                playTrack(playerType);
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause playback if we are playing the current track
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                // Stop playback if we are playing the current playlist
                if (isPlayingPlaylist()) {
                    intent = new Intent("com.mivorio.dev453956.app923090.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // Rewind if we are playing the current playlist
                if (isPlayingPlaylist()) {
                    // Same rewind handling as the Rewind options item: seek to 0, clear the saved
                    // position of the playlist's current item, and reset the bar only for the
                    // shown track.
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        if (playlist != null) {
                            track = playlist.getCurrentItem();
                            if (track != null) {
                                cacheService.setProgress(track.uri, 0);
                            }
                        }
                    }

                    // Update the seek bar and elapsed time
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Same delete handling as the Delete options item.
            case 19:
                // Delete the track

                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev453956.app923090.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app923090.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                // No cases match, call the superclass
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Recomputes Download, Cancel and Delete visibility with the rules of onPrepareOptionsMenu and
     * flags any item whose visibility changed.
     */
    private void updateCacheMenuItems() {
        boolean changed = false;

        if (cacheService != null && playlist != null) {
            String fromUri = getCurrentFile();

            AudioItem track = playlist.getItem(trackIndex);
            boolean canBeDownloaded = track != null && track.isRemote() && !cacheService.hasEntry(fromUri);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean shouldBeVisible = canBeDownloaded && canDownload(fromUri);
                // Only an actual change counts, so repeated progress broadcasts do not rebuild the
                // menu each time.
                if (visible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Cancel shows for QUEUED or DOWNLOADING, as in onPrepareOptionsMenu.
                boolean shouldBeVisible = canBeDownloaded && isQueuedOrDownloading(fromUri);
                if (visible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean shouldBeVisible = track != null && track.isRemote() && cacheService.hasEntry(getCurrentFile());
                if (visible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }

        // The options menu is only rebuilt when at least one item changed.
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows Go to current track when the service holds this playlist and the playlist's current
     * index is not the track on screen.
     */
    private void updateGotoCurrentItem() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlayingPlaylist();

            // Hides the item again when the track on screen already is the playlist's current one.
            if (shouldBeVisible && playlist != null && playlist.getCurrentIndex() == trackIndex) {
                shouldBeVisible = false;
            }

            if (visible != shouldBeVisible) {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private static void addMenuItem(ContextMenu menu, int itemId, int stringResId) {
        // Skips ids already in the menu, so the same option is never added twice.
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, stringResId);
        }
    }
}
