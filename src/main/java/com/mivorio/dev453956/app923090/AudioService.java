/*
 * Owns one MediaPlayer and the list it plays from. Commands arrive as start intents in
 * onStartCommand or as direct calls from bound screens. Every playback change goes through
 * setState, which broadcasts the state, writes status and position to the cache, starts or stops
 * the position ticker and updates the notification. play builds a new MediaPlayer for each track
 * and prepares it asynchronously; onPrepared, onCompletion and onError take over from there and
 * ignore a player that has been replaced. Manager loads come back through the static
 * onPlaylistLoaded and onPlaylistExpanded, which are posted to the main thread.
 */
package com.mivorio.dev453956.app923090;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of one Playlist with MediaPlayer. Screens bind to it (action START, which
 * changes nothing: playerType stays with the screen that hands over the list), hand it their
 * list with setPlaylist and drive it with PLAY, PAUSE, STOP, NEXT and PREVIOUS; it reports back
 * with local broadcasts. With auto-resume on, remote items play from their downloaded copy in
 * AudioCacheService when there is one, start at the saved position and write position and status
 * back to the cache.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Playing, Preparing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.mivorio.dev453956.app923090.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev453956.app923090.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev453956.app923090.audio.action.STOP";
    private static final String ACTION_NEXT = "com.mivorio.dev453956.app923090.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev453956.app923090.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev453956.app923090.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev453956.app923090.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = "com.mivorio.dev453956.app923090.extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev453956.app923090.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.mivorio.dev453956.app923090.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev453956.app923090.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.mivorio.dev453956.app923090.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev453956.app923090.extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev453956.app923090.extra.SEEK_POSITION";
    private static final String EXTRA_FILE = "com.mivorio.dev453956.app923090.extra.FILE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev453956.app923090.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev453956.app923090.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev453956.app923090.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev453956.app923090.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev453956.app923090.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev453956.app923090.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev453956.app923090.broadcast.ERROR";

    /**
     * Playback uses its own channel, separate from the "audio_cache" channel of the saver and the
     * updater.
     */
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 4711;
    /**
     * The ticker period: broadcast positions and saved progress lag playback by up to about one
     * second.
     */
    private static final int POSITION_INTERVAL_MS = 1000;

    /** The running instance, for the managers' static calls from their worker threads. */
    private static volatile AudioService instance;

    /** Who owns the service list: 0 music screens, 2 podcast screens. Echoed in STATE_CHANGED. */
    public int playerType;
    /** Index in getPlaylist() of the track the service plays, -1 for none. */
    public int currentTrackIndex = -1;

    /**
     * The same object a screen handed over: setState and setRepeatMode write into it, and its
     * current index follows the track changes.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer; position, duration and seek calls go to
     * MediaPlayer only while it is true.
     */
    private boolean prepared;
    /**
     * Set in play only when the source is the remote URL itself, not a cached copy, asset or local
     * file.
     */
    private boolean streaming;
    /**
     * The position applied in onPrepared; seekTo before preparation stores its value here.
     */
    private int startPosition;
    /**
     * Gates all cache access through getCache: while it is off, the service neither reads nor
     * writes positions and statuses.
     */
    private boolean autoResume;
    private String nowPlayingText = "";

    /**
     * A PLAY waiting for a list a manager was asked to load, null when nothing waits; the other
     * pending fields hold that request until playLoaded runs it.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private int pendingSeekTo;
    private int pendingPlayerType;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private Handler handler;

    /**
     * Bound in onCreate; cacheService stays null until the connection arrives, so tracks started
     * before that use no cached copy or saved position.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Runs on the main looper while the state is Playing. Each run broadcasts the position, stores
     * it as progress and reschedules itself; setState removes pending runs before posting, so only
     * one chain exists.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // A run that finds playback no longer active ends the chain without rescheduling.
            if (state == PlaybackState.Playing && prepared) {
                int position = player.getCurrentPosition();
                Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, position);
                intent.putExtra(EXTRA_FILE, currentItem != null ? currentItem.uri : null);
                broadcastManager.sendBroadcast(intent);
                AudioCacheService cache = getCache();
                if (cache != null && currentItem != null) {
                    cache.setProgress(currentItem.uri, position);
                }
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so the static manager callbacks can reach this instance.
        instance = this;
        // Main looper, so posted manager callbacks and ticks run on the same thread as the
        // lifecycle and command callbacks.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // BIND_AUTO_CREATE creates the cache service if needed; cacheBound records whether
        // onDestroy must unbind.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                selectCurrentTrack();
                // MANUAL marks a user skip; onCompletion passes AUTOMATIC for a track end.
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                moveTo(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                selectCurrentTrack();
                playlist.previous();
                moveTo(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: the system does not recreate the service to redeliver commands after
        // the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // A newer instance may already have replaced the static reference, so it is cleared only
        // while it still points here.
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        // A tick already queued before this point finds prepared false after releasePlayer and
        // ends.
        handler.removeCallbacks(positionTicker);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        notificationManager.cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    // region Commands

    /**
     * PLAY without TRACK_INDEX, or for the paused track, resumes. PLAYLIST_ID naming a list the
     * service does not hold asks the manager to load it and plays once onPlaylistLoaded brings it.
     * PLAY for player type 2 (a podcast list) turns auto-resume on, as playLoaded does.
     */
    private void onPlay(Intent intent) {
        // A PLAY without a player type keeps the current one.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // Reads the raw extra: only an explicit type 2 turns auto-resume on here, and other types
        // leave the setting as it is.
        if (intent.getIntExtra(EXTRA_PLAYER_TYPE, -1) == 2) {
            setAutoResume(true);
        }
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // For example, holding list "a" and asked for "b": the request is parked and nothing plays
        // now.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            requestPlaylist(intent, playlistId, seekTo);
            return;
        }
        // Without TRACK_INDEX the index stays currentTrackIndex, which lets a bare PLAY pass the
        // same-track test below.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
        // Resuming in place needs all of these: the same index and uri, a player that is not
        // stopped, and no switch from a stream to a newly downloaded file. Otherwise the track
        // starts over.
        if (index == currentTrackIndex && currentItem != null && currentItem.isSameAs(getItem(index))
                && player != null && state != PlaybackState.Stopped && sourceUnchanged(currentItem)) {
            // Same track: resume or move within it rather than starting over
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            // A player still Preparing is left alone: onPrepared starts it, and a seekTo given now
            // was stored in startPosition.
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        // With nothing selected, such as index -1 on a fresh list, playback starts at the first
        // item; a missing or empty list keeps -1, and play then stops.
        if (index < 0 && playlist != null && playlist.size() > 0) {
            index = 0;
        }
        play(index, seekTo);
    }

    private void requestPlaylist(Intent intent, String playlistId, int seekTo) {
        // Comes from the sender and asks a manager to load the list; without it the request fails
        // with an error broadcast.
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent == null) {
            sendError(getString(R.string.error_playlist_not_available));
            return;
        }
        pendingPlaylistId = playlistId;
        // Defaults to track 0 of the loaded list, unlike onPlay, which defaults to the current
        // track.
        pendingTrackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        pendingSeekTo = seekTo;
        // Saved with the request because later commands can change playerType before the list
        // arrives; playLoaded restores it.
        pendingPlayerType = playerType;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            // Shows the title while the list loads, before any track is known.
            setNowPlayingText(title);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent means no load will come, so the parked request is dropped.
            pendingPlaylistId = null;
            sendError(getString(R.string.error_playlist_not_available));
        }
    }

    /** NEXT and PREVIOUS: a running track moves on to the new one, a stopped service only selects it. */
    private void moveTo(int index) {
        // While stopped, an invalid index changes nothing and sends no TRACK_CHANGED.
        if (state == PlaybackState.Stopped) {
            if (playlist.isValidIndex(index)) {
                currentTrackIndex = index;
                sendTrackChanged();
            }
        } else {
            play(index, -1);
        }
    }

    private void pause() {
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Drops a parked PLAY, so a list that arrives after STOP does not start playing.
        pendingPlaylistId = null;
        // Saved before the release, because releasePlayer clears prepared and saveProgress needs
        // it.
        saveProgress(CacheItem.CacheStatus.STOPPED);
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    // endregion

    // region Playback

    /** Starts the item at index of the held list; seekTo < 0 means from the saved or first position. */
    private void play(int index, int seekTo) {
        // A null item, such as when no list is held, stops the service.
        AudioItem item = getItem(index);
        if (item == null) {
            stop();
            return;
        }
        // Only a different running track gets its position saved as STOPPED; replaying the same
        // track leaves the cache as the ticker last wrote it.
        if (currentItem != null && state != PlaybackState.Stopped && !currentItem.isSameAs(item)) {
            saveProgress(CacheItem.CacheStatus.STOPPED);
        }
        // Released before the new player exists; callbacks still queued from the old one fail the
        // mp != player test.
        releasePlayer();
        currentTrackIndex = index;
        currentItem = item;
        playlist.setCurrentIndex(index);
        sendTrackChanged();
        setNowPlayingText(buildNowPlayingText(item));

        AudioCacheService cache = getCache();
        // An explicit seekTo wins; seekTo < 0 falls back to a positive saved progress, else 0. So
        // -1 with 42000 saved starts at 42 s, and 0 starts at the beginning even when progress is
        // saved.
        startPosition = Math.max(seekTo, 0);
        if (seekTo < 0 && cache != null && cache.getProgress(item.uri) > 0) {
            startPosition = cache.getProgress(item.uri);
        }

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Sources are tried in order: downloaded copy, packaged asset, local file, then the
            // remote URL as a stream. Only the last sets streaming.
            String cachedPath = getCachedPath(cache, item);
            streaming = false;
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                String folder = playlist.folder;
                // Folder "music" with uri "a.mp3" opens the asset "music/a.mp3"; a null or empty
                // folder opens the uri as it is.
                String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // Closed whether or not setDataSource succeeded.
                    fd.close();
                }
            } else if (item.isLocalFile()) {
                Uri uri = Uri.parse(item.uri);
                player.setDataSource("file".equals(uri.getScheme()) ? uri.getPath() : item.uri);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // Preparing is set before prepareAsync so the notification and screens show it while
            // the player buffers.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures, including a missing asset, end the same way as player errors: an
            // error broadcast, ERROR status and Stopped.
            fail(e.getMessage());
        }
    }

    /** The downloaded copy of a remote item, when auto-resume is on and the file is there. */
    private String getCachedPath(AudioCacheService cache, AudioItem item) {
        // Only with auto-resume on (cache not null), only for remote items, and only when the
        // recorded file still exists.
        if (cache != null && item.isRemote() && cache.hasEntry(item.uri)) {
            String path = cache.getFilePath(item.uri);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a released or replaced player are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        // Seeks only to a point inside the track: a saved 300000 ms on a 240000 ms track starts at
        // 0. With an unknown duration of -1, as streams report, max gives 1, so no seek happens.
        if (startPosition > 0 && startPosition < Math.max(mp.getDuration(), 1)) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Track end: the list advances in its play order (Playlist.advance): ONE_TRACK repeats the
     * track, ALL_TRACKS wraps, OFF stops after the last track and keeps it selected.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // A finished track is stored at position 0, so the next play starts it from the beginning.
        AudioCacheService cache = getCache();
        if (cache != null && currentItem != null) {
            cache.setProgressWithStatus(currentItem.uri, 0, CacheItem.CacheStatus.STOPPED);
        }
        int from = currentTrackIndex;
        int next = -1;
        if (playlist != null) {
            selectCurrentTrack();
            playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
            next = playlist.getCurrentIndex();
        }
        if (next != -1) {
            // Passing 0 rather than -1 starts the next track from the beginning, even when the
            // cache holds a saved position for it.
            play(next, 0);
        } else {
            if (playlist != null) {
                playlist.setCurrentIndex(from);
            }
            releasePlayer();
            setState(PlaybackState.Stopped);
            stopSelf();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Errors from an old player are swallowed. Returning true tells MediaPlayer the error was
        // handled, so onCompletion does not follow it.
        if (mp == player) {
            fail("(" + what + ", " + extra + ")");
        }
        return true;
    }

    /**
     * Shared end of setup and playback errors: the state becomes Stopped, but stopSelf is not
     * called, so the service stays started.
     */
    private void fail(String detail) {
        String title = currentItem != null ? currentItem.title : "";
        sendError(getString(R.string.error_playing_track, title, detail != null ? detail : ""));
        AudioCacheService cache = getCache();
        if (cache != null && currentItem != null) {
            cache.setStatus(currentItem.uri, CacheItem.CacheStatus.ERROR);
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            // After this, player is null, so every method that checks player != null skips it.
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    /** False when the track now has a downloaded copy but is being streamed (it is restarted from the file). */
    private boolean sourceUnchanged(AudioItem item) {
        // Streaming a track whose download finishes meanwhile gives false, so the next PLAY
        // restarts it from the file at the saved position.
        return !streaming || getCachedPath(getCache(), item) == null;
    }

    /** Lets the list advance from the playing track, not from a selection a screen moved. */
    private void selectCurrentTrack() {
        if (playlist.isValidIndex(currentTrackIndex)) {
            playlist.setCurrentIndex(currentTrackIndex);
        }
    }

    private void saveProgress(CacheItem.CacheStatus status) {
        AudioCacheService cache = getCache();
        // Needs a prepared player, so nothing is saved while a track is still Preparing.
        if (cache != null && currentItem != null && prepared) {
            cache.setProgressWithStatus(currentItem.uri, player.getCurrentPosition(), status);
        }
    }

    private AudioCacheService getCache() {
        // Every cache read and write in this class goes through here, so autoResume switches them
        // all at once.
        return autoResume ? cacheService : null;
    }

    private AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    // endregion

    // region State, broadcasts and notification

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the held list so that the list's state matches the service's.
            playlist.state = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // currentItem may be null and travels as a Parcelable extra.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcastManager.sendBroadcast(intent);

        AudioCacheService cache = getCache();
        if (cache != null && currentItem != null) {
            if (newState == PlaybackState.Playing) {
                // Playing records STREAMING for a remote stream and PLAYING otherwise, and Paused
                // stores the position with PAUSED. Stopped writes nothing here, which is why stop
                // and onCompletion save for themselves.
                cache.setStatus(currentItem.uri, streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
            } else if (newState == PlaybackState.Paused) {
                saveProgress(CacheItem.CacheStatus.PAUSED);
            }
        }

        // Always removed first, so repeated Playing states never start a second ticker chain.
        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing) {
            handler.post(positionTicker);
        }
        updateNotification();
    }

    private void updateNotification() {
        // Playing and Preparing keep the service in the foreground. Paused leaves a notification
        // that can be dismissed, posted through notify, and Stopped removes it.
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (state == PlaybackState.Paused) {
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(true);
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(state != PlaybackState.Paused);
        // Tapping opens the activity that owns the list, reusing it if it is on top, and marks the
        // launch with fromNotification; without an owner the notification has no tap action.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName);
            open.putExtra("fromNotification", true);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT: each build updates the extras of the one
            // pending intent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void setNowPlayingText(String text) {
        // null becomes "", so getNowPlayingText never returns null.
        nowPlayingText = text != null ? text : "";
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    /** "Title (artist, album, year)" with the parts that are present. */
    private static String buildNowPlayingText(AudioItem item) {
        // Title "Ep 1", artist "A" and album "B" give "Ep 1 (A, B)"; a missing title falls back to
        // the uri, and no details drops the parentheses.
        String title = item.title != null && !item.title.isEmpty() ? item.title : item.uri;
        StringBuilder details = new StringBuilder();
        for (String part : new String[] {item.artist, item.album, item.year}) {
            if (part != null && !part.isEmpty()) {
                details.append(details.length() > 0 ? ", " : "").append(part);
            }
        }
        return details.length() > 0 ? title + " (" + details + ")" : title;
    }

    private void sendTrackChanged() {
        Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    // endregion

    // region Manager callbacks

    /** Called on a manager's worker thread after a fresh load; plays a track waiting for that list. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Copied to a local so the posted runnable uses the instance seen at call time.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Posted to the main looper, so the list is handled on the same thread as commands and
            // player callbacks.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playLoaded(loaded);
                }
            });
        }
    }

    /**
     * Called with the list a manager has just expanded (the pre-expansion instance). When the
     * service holds that list but is not on a track, it lets go of its track index: the expanded
     * list a screen hands over next may order its items differently.
     */
    public static void onPlaylistExpanded(final Playlist source) {
        final AudioService service = instance;
        if (service != null && source != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only a stopped service holding the same list drops its index; a running one
                    // keeps it, and setPlaylist later finds the item by uri in the new order.
                    if (source.isSamePlaylist(service.playlist) && service.state == PlaybackState.Stopped) {
                        service.currentTrackIndex = -1;
                    }
                }
            });
        }
    }

    private void playLoaded(Playlist loaded) {
        // A load nobody waits for, or one for another id, is ignored: pending "b" with "a" loaded
        // does nothing.
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
            return;
        }
        pendingPlaylistId = null;
        setPlaylist(loaded);
        // Restores the player type saved with the request, and auto-resume follows it: on for type
        // 2, off for any other.
        playerType = pendingPlayerType;
        setAutoResume(playerType == 2);
        play(pendingTrackIndex, pendingSeekTo);
    }

    // endregion

    // region Public API

    public Playlist getPlaylist() {
        return playlist;
    }

    /** A list with the playing item keeps it playing; the track index is looked up in the new list. */
    public void setPlaylist(Playlist p) {
        playlist = p;
        if (p != null && currentItem != null) {
            // Recomputed from currentItem because the new list may hold the items in another
            // order.
            currentTrackIndex = p.indexOf(currentItem);
        } else {
            currentTrackIndex = -1;
        }
        // The new list takes over Playing, Preparing or Paused only when it contains the current
        // item; otherwise its own state is left unchanged.
        if (p != null && currentTrackIndex >= 0 && state != PlaybackState.Stopped) {
            p.state = state;
        }
    }

    public void setAutoResume(boolean enable) {
        // Takes effect at the next cache access; the current player keeps its source until the
        // next play.
        autoResume = enable;
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * These action strings let screens build command intents for onStartCommand.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded, so duration, position and now-playing text are valid. */
    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return player != null && streaming;
    }

    public boolean isPlayingFromFile() {
        return player != null && !streaming;
    }

    public int getDuration() {
        // Returns -1 until the player is prepared, and again after a release or failure.
        return prepared ? player.getDuration() : -1;
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        // Before preparation the value waits in startPosition, which onPrepared applies only if it
        // falls inside the duration.
        if (prepared) {
            player.seekTo(ms);
        } else {
            startPosition = ms;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Stored both here and in the held list; getRepeatMode prefers the list's value.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** The held list's mode when it has one, otherwise the last mode set here. */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when no list is held or the list has no mode.
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    // endregion
}
