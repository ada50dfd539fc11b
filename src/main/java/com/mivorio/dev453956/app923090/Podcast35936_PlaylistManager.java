/*
 * Handles playlist load, expand and save requests on the IntentService worker thread, one intent
 * at a time, and reports each outcome as a local broadcast. Each step writes a PlaylistStatus
 * through setStatus into a private SharedPreferences file, so static checks such as
 * isLoadingOrExpanding can read progress from other components without binding. A static field
 * holds the process's shared playlist: a successful load or expand replaces it, an expand starts
 * from it and a save writes it. Cancel intents are caught on the main thread in onStartCommand,
 * which marks the running task cancelled before the worker reaches that intent.
 */
package com.mivorio.dev453956.app923090;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast35936_PlaylistManager extends IntentService {
    // IntentService can perform, e.g. ACTION_LOAD action
    private static final String ACTION_LOAD = Podcast35936_PlaylistManager.getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = Podcast35936_PlaylistManager.getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = Podcast35936_PlaylistManager.getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = Podcast35936_PlaylistManager.getActionPrefix() + "action.CANCEL";

    // Default playlist file maximum age
    private static final long PLAYLIST_DEFAULT_MAX_AGE_MILLISECS = 24L*60L*60L*1000L; // Default is 24 hours

    // Shared intent extra parameters
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev453956.app923090.PlaylistManager.extra.FILENAME";
    /**
     * Milliseconds; a value of 0 or less skips the freshness check in loadPlaylist, and a load
     * intent without this extra uses the 24-hour default (86,400,000 ms).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev453956.app923090.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Resource identifiers used to expand playlist
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev453956.app923090.PlaylistManager.extra.FILES_RES_ID";
    /**
     * This id, the files id and the two below each name a string-array resource; the expand branch
     * reads all four and passes them to the expander in files, titles, descriptions, types order.
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev453956.app923090.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev453956.app923090.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev453956.app923090.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read together with the filename extra: an empty filename turns saving off, while a missing
     * one leaves it on, and savePlaylist then ends with ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev453956.app923090.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // PlaylistStatus broadcast action types
    private static final String ACTION_ERROR =
            Podcast35936_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

    // PlaylistStatus broadcast actions for playlist loading
    private static final String ACTION_PLAYLIST_LOADED =
            Podcast35936_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            Podcast35936_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    // PlaylistStatus broadcast actions for file saving
    private static final String ACTION_PLAYLIST_SAVED =
            Podcast35936_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // PlaylistStatus broadcast actions for playlist expansion
    private static final String ACTION_PLAYLIST_EXPANDED =
            Podcast35936_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    // Shared intent extra parameters
    private static final String EXTRA_STATUS =
            "com.mivorio.dev453956.app923090.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev453956.app923090.PlaylistManager.extra.PLAYLIST_ID";

    // Shared preferences
    private static final String PREFS_NAME = "com.mivorio.dev453956.app923090.Podcast35936.PlaylistManager";
    /**
     * The value is stored as the PlaylistStatus constant name, so renaming a constant makes
     * valueOf fail on a value already saved.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    // Current playlist
    private static Playlist currentPlaylist = null;

    // Set once this process has read or written the persisted status (see getStatus)
    private static volatile boolean statusChecked = false;

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     * Nothing resets it, so once set, later load and expand intents on this instance end as
     * cancelled unless an earlier check fails them first.
     */
    private volatile boolean cancelled = false;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Kept in fields so onStartCommand and onDestroy, which run on the main thread, can mark the
     * task the worker is running as cancelled.
     */
    private volatile Playlist.PlaylistLoader fileTask = null;
    private volatile Playlist.PlaylistExpander expanderTask = null;

    /**
     * Copy of the last value given to setStatus; broadcastError and the not-loaded broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast35936_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast35936_PlaylistManager");
    }

    // Returns an intent to load a playlist asynchronously
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Podcast35936_PlaylistManager.ACTION_LOAD, null, context,
                Podcast35936_PlaylistManager.class);

        intent.putExtra(Podcast35936_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check, so intents built here load the file
        // whatever its age.
        intent.putExtra(Podcast35936_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    // Loads a playlist instance from a file, checking the last modification
    // date against a maximum age: ignore the check and load the playlist
    // regardless by setting maxAgeMillisecs to 0; if maxAgeMillisecs > 0 then this
    // playlist is only loaded if it not over the maximum age and its age is not negative.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        fileTask = new Playlist.PlaylistLoader();

        if (fileTask != null) {
            try {
                // Taken before the load, so the age is measured from when the request started.
                long currentTimeMillis = System.currentTimeMillis();

                fileTask.load(this, filename);

                // If the PlaylistFile task was cancelled or failed exit now...
                if (fileTask.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled load returns null without writing a status; onHandleIntent then sees
                // the cancelled loader and stores CANCELLED_LOADING.
                if (fileTask.isCancelled() || fileTask.isFailed()) return playlist;

                // Check if the playlist is fresh, meaning younger than a max age
                long ageMillisecs = currentTimeMillis - fileTask.lastModified;
                // With the 24-hour default, a file changed 25 hours ago has an age of 90,000,000
                // ms, above 86,400,000, and is STALE; a lastModified ahead of the clock gives a
                // negative age and is STALE too; with maxAgeMillisecs 0 neither test applies.
                if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                    // PlaylistStatus is (too) STALE so don't load anything...
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // Read the file and create a new Playlist instance
                playlist = fileTask.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name. Each call reads SharedPreferences again, so it
     * reflects the latest setStatus from the worker thread.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusPref = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREFS_KEY_STATUS))) {
            statusPref = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        // An in-progress status left by an earlier process is stale: reset it once per process
        if (!statusChecked) {
            // The flag is set before the check, so only the first call in a process may reset;
            // setStatus sets it too, so an in-progress status this process has written is never
            // reset here.
            statusChecked = true;
            if ((statusPref == PlaylistStatus.LOADING) || (statusPref == PlaylistStatus.EXPANDING) ||
                    (statusPref == PlaylistStatus.SAVING)) {
                statusPref = PlaylistStatus.UNKNOWN;
                // Written back so other readers also get UNKNOWN instead of the leftover value.
                prefs.edit().putString(PREFS_KEY_STATUS, statusPref.name()).commit();
            }
        }

        return statusPref;
    }

    /**
     * Static so the static action names above can be built from it during class initialisation;
     * every action and broadcast name starts with this prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev453956.app923090."+"Podcast35936."+ "PlaylistManager.";
    }

    /**
     * Replaces the shared playlist used by ACTION_EXPAND and ACTION_SAVE without writing a status
     * or sending a broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Called by the save branch with the shared playlist and by the expand branch with the new
     * playlist. A null playlist or a null or empty filename ends with ERROR_SAVING and an error
     * broadcast before the loader is created.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Check arguments
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename,null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);

        fileTask = new Playlist.PlaylistLoader(playlist);
        if (fileTask == null) return;

        try {
            // Write the file
            fileTask.save(this, filename);

            // SAVED is stored before the broadcast, so a receiver that calls getStatus already
            // reads it.
            setStatus(PlaylistStatus.SAVED);

            // Broadcast playlist saved message
            Intent playlistSavedIntent = new Intent();
            playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(playlistSavedIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename,null);
        }
    }

    // Saves current state of this playlist to shared preferences
    private void setStatus(PlaylistStatus statusValue) {
        status = statusValue;
        // Keeps getStatus from resetting the LOADING, EXPANDING or SAVING value that this process
        // has just written.
        statusChecked = true;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_KEY_STATUS, statusValue.name());
                // commit waits until the value is on disk; this is acceptable because every caller
                // of setStatus runs on the worker thread.
                prefsEditor.commit();
            }
        }
    }

    // Broadcast a playlist error message
    private void broadcastError(String filename,String playlistId) {
        Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction(ACTION_ERROR);
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(playlistErrorIntent);
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist stores a playlist.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These read the persisted status. A LOADING or EXPANDING value left by a process that ended
     * mid-task is reset by getStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return ((getStatus(contextWrapper) == PlaylistStatus.EXPANDING));
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any intent is handled; every broadcast goes through it and reaches only
        // receivers registered in this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    // If this service is destroyed then cancel the running async playlist tasks.
    @Override
    public void onDestroy() {
        // The loader is marked cancelled only while the status is not SAVING, so a save already
        // writing is left to finish.
        if ((status != PlaylistStatus.SAVING) && (fileTask != null) &&
                (fileTask.isLoading() || fileTask.isSaving()))
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // Only an expander that is running or pending is cancelled, through its own cancel().
        if ((expanderTask != null) &&
                (expanderTask.isRunning() || expanderTask.isPending()))
                expanderTask.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time; a null intent or an unknown
        // action does nothing.
        String action = null;
        String filename = null;
        // Used only when a load intent has no max-age extra.
        long maxAgeMillisecs = PLAYLIST_DEFAULT_MAX_AGE_MILLISECS;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        String expandedId = null;

        if (intent != null) action = intent.getAction();
        else return;

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored first, so a bad filename passes through LOADING before
            // ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            // Load playlist from file
            filename = intent.getStringExtra(EXTRA_FILENAME);
            maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,PLAYLIST_DEFAULT_MAX_AGE_MILLISECS);

            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename,null);
                return;
            }

            Playlist playlist = loadPlaylist(filename,maxAgeMillisecs);

            // Any of the three cancel flags, including one set on the main thread during the load,
            // makes the result CANCELLED_LOADING even if a playlist was read.
            if (cancelled || (fileTask != null && fileTask.isCancelled()) ||
                    (expanderTask != null && expanderTask.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename,null);
                return;
            }

            // Successfully loaded playlist...
            if (playlist != null) {
                // ..so broadcast the fact
                if (playlist != null) {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast, so a receiver calling
                    // getCurrentPlaylist gets the new one.
                    currentPlaylist = playlist;
                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                }
            } else { //..or failed loading
                // ..so broadcast error message with the current PlaylistStatus
                Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status is whatever loadPlaylist stored, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistNotLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            Playlist playlist = null;

            // Expansion starts from the playlist already in currentPlaylist; with none it ends at
            // once with ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);

            // Expand a master playlist into a standard one
            Playlist masterPlaylist = getCurrentPlaylist();

            if (masterPlaylist != null) {
                expandedId = masterPlaylist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null,null);
                return;
            }

            // Each id must name a string-array resource; a missing extra gives 0, which
            // getStringArray cannot resolve, so it throws Resources.NotFoundException.
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename with the flag set still gives true here, so savePlaylist is called
            // and ends with ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));

            // Checked once before expanding; a cancel that arrives during expand is seen below
            // through expanderTask.isCancelled.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null,masterPlaylist.id);
                return;
            } else if (masterPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    expanderTask = new Playlist.PlaylistExpander(masterPlaylist.id,masterPlaylist.title);

                    if (expanderTask != null) {
                        String[] playlistFiles = res.getStringArray(filesResId);
                        String[] trackTitles = res.getStringArray(titlesResId);
                        String[] trackDescriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Set master playlist attributes, so that these are
                        // inherited by the expanded playlist instance
                        expanderTask.folder = masterPlaylist.folder;
                        expanderTask.title = masterPlaylist.title;
                        expanderTask.description = masterPlaylist.description;
                        expanderTask.trackType = masterPlaylist.trackType;
                        expanderTask.ownerClassName = masterPlaylist.ownerClassName;

                        // build() turns the expander's result into the new Playlist that the code
                        // below broadcasts and stores.
                        playlist = expanderTask.expand(playlistFiles,trackTitles,trackDescriptions,trackTypes).build();
                    }
                }
            } else {
                playlist = null;
            }

            // Allow this async task to be cancelled at any time, so if it was user-
            // cancelled just exit now
            if (expanderTask != null && expanderTask.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null,expandedId);
                return;
            }

            // Broadcast the expanded playlist if the expansion succeeded
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the master playlist, and does so before currentPlaylist
                // changes.
                AudioService.onPlaylistExpanded(masterPlaylist);

                if (playlist != null) {
                    Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // From here the expanded playlist replaces the master as the shared playlist,
                    // so a later ACTION_SAVE writes it.
                    currentPlaylist = playlist;
                    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(playlistExpandedIntent);
                }

                // Save the playlist that was just expanded if so requested
                if (saveAfterExpanding) this.savePlaylist(playlist,filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null,expandedId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Set here and again in savePlaylist; the shared playlist is saved, and a null one
            // ends as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            filename = intent.getStringExtra(EXTRA_FILENAME);
            this.savePlaylist(currentPlaylist,filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel all playlist tasks and stop the service
                cancelled = true; // Intercept and cancel all async tasks
                if (fileTask != null) fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expanderTask != null) expanderTask.cancel();
                // When the stopped service is destroyed, onDestroy also cancels any task still
                // running.
                Podcast35936_PlaylistManager.this.stopSelf();
            }
        }

        // The cancel intent is still passed to IntentService and queued; its branch in
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
