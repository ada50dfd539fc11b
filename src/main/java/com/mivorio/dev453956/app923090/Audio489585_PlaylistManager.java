/*
 * Runs playlist work in the background: it loads a playlist file, expands the current playlist
 * from string-array resources, and saves it, reporting each outcome through local broadcasts. Work
 * intents are handled one at a time on the IntentService worker thread in onHandleIntent, while
 * cancel intents are caught in onStartCommand on the main thread so they can reach a job already
 * running. setStatus records progress both in a field and in SharedPreferences, which the static
 * helpers such as getStatus read without a service instance. A static playlist is shared by load,
 * expand and save, so expand and save act on whatever the last successful load, expansion or
 * setCurrentPlaylist left there.
 */
package com.mivorio.dev453956.app923090;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>

 */
public class Audio489585_PlaylistManager extends IntentService {

    /**
     * Names the SharedPreferences file that holds the status; it has no trailing dot, unlike the
     * value getPrefix returns.
     */
    private static final String PREFIX = "com.mivorio.dev453956.app923090.Audio489585." + "PlaylistManager";

    private static final String ACTION_PREFIX = "com.mivorio.dev453956.app923090.Audio489585." +  "PlaylistManager" + ".action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev453956.app923090.Audio489585." +  "PlaylistManager" + ".broadcast.";
    /**
     * These go out only through LocalBroadcastManager, so receivers must register with it in the
     * same process to see them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Carries EXTRA_STATUS with the status name, plus the filename or playlist id when the failing
     * path knows them.
     */
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys use a shorter prefix than actions and broadcasts, so always take keys from these
     * constants rather than rebuilding them from PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev453956.app923090." + "PlaylistManager" + ".extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Resource IDs of string arrays read by the expand path.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; used only when a load intent has no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    private static final String STATUS_KEY = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
     */
    private volatile PlaylistStatus status;

    /**
     * Volatile because onStartCommand cancels these on the main thread while onHandleIntent uses
     * them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by a cancel intent and never cleared in this class; a new service instance starts with
     * it false.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance for as long as the process lives and is shared
     * by every instance.
     */
    private static Playlist currentPlaylist;
    /**
     * Set once a manager in this process has written a status. Before that, a stored LOADING,
     * EXPANDING or SAVING was left by a process that was killed mid-work and counts as UNKNOWN.
     */
    private static volatile boolean statusWritten;

    /**
     * The string names the worker thread; the status starts UNKNOWN until the first setStatus.
     */
    public Audio489585_PlaylistManager() {
        super("Audio489585_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its modification time, so intents
     * built here never produce STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
			ACTION_LOAD,
			null,
			context,
			Audio489585_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the stored status, so any component can ask; EXPANDING counts as loading here and as
     * saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return
            status == PlaylistStatus.LOADING
                ||
            status == PlaylistStatus.EXPANDING
        ;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return
            status == PlaylistStatus.SAVING
                ||
            status == PlaylistStatus.EXPANDING
        ;
    }

    /**
     * Returns null for a missing file, an IO error, a stale file, or a cancelled or failed read.
     * A cancelled read leaves the status unchanged; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Age is now minus lastModified, with now taken before the read. With the one-day default,
        // a file modified 2 hours earlier gives 7,200,000 ms and is FRESH; one modified 25 hours
        // earlier gives 90,000,000 ms, becomes STALE and returns null. A negative age (modified in
        // the future) is also STALE unless maxAgeMillis is 0 or less.
        Playlist playlist = null;
        // Stored in the field before the read so a cancel arriving during load can reach this
        // loader.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled()
                    && !playlistLoader.isFailed()
                    ) {
                    long age = now - playlistLoader.lastModified;
                    if (maxAgeMillis <= 0
                        ||
                        (
                            age >= 0 && age <= maxAgeMillis
                        )
                        ) {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before any work so isLoading reports true for the whole job.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The flag covers a cancel that arrived before any loader existed; either
                    // cancel path ends in CANCELLED_LOADING and an error broadcast with the
                    // filename.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                    else {
                        // Catches a loader or expander whose own state is cancelled even when the
                        // flag above was not set.
                        if (
                            (playlistLoader != null && playlistLoader.isCancelled())
                                ||
                                (playlistExpander != null && playlistExpander.isCancelled())
                            ) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename,null);
                        }
                        else {
                            if (playlist != null) {
                                if (playlist != null) {
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The shared playlist is replaced only on success, so a failed
                                    // or stale load keeps the previous one.
                                    currentPlaylist = playlist;
                                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                    broadcastManager.sendBroadcast(broadcastIntent);
                                }
                            }
                            else {
                                // The status extra tells receivers why, such as NOT_FOUND, STALE
                                // or ERROR_LOADING.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
                else {
                    // A null or empty filename ends here; the error broadcast then carries the
                    // filename only when it is non-null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the shared playlist; the original is kept as sourcePlaylist for
                // AudioService and its id for error broadcasts.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final Playlist sourcePlaylist = playlist;
                    final String playlistId = playlist.id;
                    // Each ID defaults to 0 when missing, and getStringArray throws
                    // Resources.NotFoundException for an ID that is not a resource, so the intent
                    // must carry all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                    );
                    // A cancel before expansion starts ends the job here with the playlist id in
                    // the error broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlist.id);
                        playlist = null;
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it;
                            // the constructor takes only id and title, so the remaining metadata
                            // is copied from the source below.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.website = playlist.website;
                                expander.ownerClassName = playlist.ownerClassName;
                                playlist = expander
                                    .expand(files,titles,descriptions,trackTypes)
                                    .build()
                                ;
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }
                    // Cancellation is checked first, so it wins even when build returned a
                    // playlist.
                    if (
                        playlistExpander != null && playlistExpander.isCancelled()
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                    else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, while the
                        // broadcast carries the id of the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs on the same worker thread, moving the status from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
                else {
                    // With no shared playlist there is no id to report, so the error broadcast has
                    // neither extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the shared playlist holds; savePlaylist reports ERROR_SAVING if
                // it is null.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, not after queued jobs,
            // so the flag and the cancel calls reach a job in progress.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is marked cancelled through its state field.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping leads to onDestroy, which cancels the loader and expander again if they
                // are still active.
                stopSelf();
            }
        }
        // The cancel intent is still passed on to IntentService, which is why onHandleIntent has a
        // branch that does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
	public void onCreate() {
		super.onCreate();
        // Created here so every broadcast sent from onHandleIntent has a manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
        // A loader is left alone while SAVING so that destroying the service does not cancel a
        // save in progress; an active expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (
                (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
            ) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (
            (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The field, the process flag and the stored value are all updated; commit writes
     * synchronously on the worker thread, so getStatus called from elsewhere afterwards sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        statusWritten = true;
        SharedPreferences settings = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers call setStatus before this, as every path here
     * does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the shared playlist written by the worker thread; callers on other threads may see
     * it change between calls.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load field so cancellation and onDestroy see the saver; onDestroy
            // leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this,filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * With no stored key the result is UNKNOWN. A stored LOADING, EXPANDING or SAVING read before
     * any setStatus in this process becomes UNKNOWN; once one is written, stored values are
     * returned as they are. valueOf throws IllegalArgumentException for a stored name that is not
     * a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(
                    settings.getString(STATUS_KEY,PlaylistStatus.UNKNOWN.name())
                );
                if (!statusWritten && (status == PlaylistStatus.LOADING
                    || status == PlaylistStatus.EXPANDING || status == PlaylistStatus.SAVING)) {
                    status = PlaylistStatus.UNKNOWN;
                }
            }
        }
        return status;
    }

    /**
     * Lets other code supply the playlist that expand and save use, without a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getPrefix() {
        // Includes the trailing dot, giving
        // "com.mivorio.dev453956.app923090.Audio489585.PlaylistManager.".
        return PREFIX + ".";
    }
}
