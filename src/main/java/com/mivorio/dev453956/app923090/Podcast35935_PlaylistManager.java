/*
 * Loads a playlist file, builds an expanded playlist from string-array resources, and saves
 * playlists, reporting each outcome as a local broadcast. IntentService runs load, expand and save
 * requests one at a time on a worker thread in onHandleIntent. CANCEL is seen earlier in
 * onStartCommand on the main thread, where it sets flags and cancels the loader and expander that
 * the worker checks. Every status change goes through setStatus into SharedPreferences, so other
 * components can query progress through readStatus and the static helpers. The static
 * currentPlaylist carries the playlist from LOAD to EXPAND and SAVE, so expand and save act on
 * whatever was loaded or expanded last in this process.
 */
package com.mivorio.dev453956.app923090;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev453956.app923090.Playlist.PlaylistExpander;
import com.mivorio.dev453956.app923090.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service to load, expand and save playlists.
 */
public class Podcast35935_PlaylistManager extends IntentService {

	// IntentService actions
	private static final String ACTION_LOAD = "com.mivorio.dev453956.app923090.Podcast35935.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev453956.app923090.Podcast35935.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev453956.app923090.Podcast35935.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev453956.app923090.Podcast35935.PlaylistManager.action.CANCEL";

	// IntentService broadcast actions
	private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev453956.app923090.Podcast35935.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev453956.app923090.Podcast35935.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev453956.app923090.Podcast35935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev453956.app923090.Podcast35935.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev453956.app923090.Podcast35935.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// IntentService Intent keys
	private static final String EXTRA_FILENAME = "com.mivorio.dev453956.app923090.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev453956.app923090.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev453956.app923090.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev453956.app923090.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev453956.app923090.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev453956.app923090.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev453956.app923090.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev453956.app923090.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev453956.app923090.PlaylistManager.extra.STATUS";

	// Preferences
	private static final String PREFS_NAME = "com.mivorio.dev453956.app923090.Podcast35935.PlaylistManager";
	/**
	 * The stored value is a PlaylistStatus constant name written by setStatus and read back with
	 * valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";

	// Current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// False until this process has read or written the persisted status once
	private static volatile boolean statusChecked;

	// Broadcaster posts intents to local receivers
	private LocalBroadcastManager broadcaster;

	// Current playlist
	private static Playlist currentPlaylist;

	// Current loader or expander
	private volatile PlaylistLoader loader;
	/**
	 * Written on the worker thread and read in onStartCommand and onDestroy on the main thread, so
	 * volatile lets a cancel reach the instance currently in use.
	 */
	private volatile PlaylistExpander expander;

	// Cancelled flag
	private volatile boolean cancelled;

	/**
	 * Check if currently loading a playlist (or expanding the playlist)
	 */
	static boolean isLoading(ContextWrapper context) {
		// Reads the persisted status rather than the instance field, so it works from any
		// component without a service instance; the first call in a process may also reset a stale
		// status.
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if currently expanding the playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check if currently saving the playlist (or expanding it)
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age; without this extra
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast35935_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Read the status of this service from shared preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN when the preferences or the key are absent.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
			// A LOADING, EXPANDING or SAVING left by a killed process is stale at process start.
			if (!statusChecked && (status == PlaylistStatus.LOADING
					|| status == PlaylistStatus.EXPANDING || status == PlaylistStatus.SAVING)) {
				status = PlaylistStatus.UNKNOWN;
				settings.edit().putString(PREF_STATUS, status.name()).commit();
			}
		}
		// Set even when the key is absent, so the stale reset runs only on the first read in a
		// process. Example: the process dies during SAVING; the next process's first read returns
		// UNKNOWN and rewrites it, and later reads return whatever setStatus wrote.
		statusChecked = true;
		return status;
	}

	/**
	 * Matches the start of every ACTION_ and BROADCAST_ACTION_ constant here, but not the EXTRA_
	 * keys, which use a shorter prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev453956.app923090.Podcast35935.PlaylistManager.";
	}

	/**
	 * Static, so the playlist outlives the service instance, which IntentService stops once its
	 * queue drains.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the given playlist, broadcasting an error if this fails.
	 * 
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails without writing anything and still
		// produces an error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so cancel and onDestroy can reach it; onDestroy leaves it
			// running while status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is set only after save returns without an IOException, and only then
					// is the saved broadcast sent.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					// Add data
					broadcast
							.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The broadcast takes its status from the field, so callers must call setStatus first. The
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		// Add data
		broadcast.setAction(BROADCAST_ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Write the status of this service to shared preferences
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// Marking statusChecked means a later readStatus in this process will not treat this
		// service's own in-progress status as stale. commit writes synchronously, so the value is
		// persisted when this returns.
		this.status = status;
		statusChecked = true;
		// Set status in shared prefs
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Constructor
	 */
	public Podcast35935_PlaylistManager() {
		super("Podcast35935_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any onHandleIntent call; every broadcast from this service goes only to
		// receivers in this app.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Load the playlist file unless it is older than maxAgeMillis
	 * 
	 * @param filename
	 * @param maxAgeMillis
	 * @return Playlist or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		try {
			loader = new PlaylistLoader();
			if (loader != null) {
				// The clock is read before loading, so elapsed runs from the file's lastModified
				// to the start of the load.
				long ms = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load changes no status here and returns null; onHandleIntent detects
				// the cancellation afterwards.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long elapsed = ms - loader.lastModified;
					// Example: maxAgeMillis 86400000 and a file modified 90000000 ms earlier gives
					// STALE and null. A lastModified in the future gives a negative elapsed and is
					// also STALE unless maxAgeMillis is 0 or less.
					if ((maxAgeMillis <= 0)
							|| (elapsed >= 0 && elapsed <= maxAgeMillis)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			// Caught before IOException because FileNotFoundException is a subclass of it; a
			// missing file gets its own NOT_FOUND status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		String filename;
		long maxAgeMillis;
		Playlist playlist = null;
		Intent broadcast = null;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so readers of the preferences see a load in progress while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// The expander is checked too, because the field may still hold one from an
					// earlier EXPAND handled by this instance.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())
							) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							broadcast = new Intent();
							// Add data
							broadcast
									.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing was loaded.
						broadcast = new Intent();
						// Add data
						broadcast
								.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Uses currentPlaylist as the source, so a LOAD or an earlier EXPAND must have run
				// in this process; otherwise the request ends as ERROR_EXPANDING with no playlist
				// id.
				Playlist sourcePlaylist = getCurrentPlaylist();
				String playlistId = null;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// Missing extras default to 0, so callers must supply all four array resource
					// ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean playlistSaved = false;
					// A null filename passes this check; savePlaylist then reports ERROR_SAVING
					// after expanding.
					if (!"".equals(filename)) {
						playlistSaved = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel that arrived before expansion starts ends the request early, with
					// no expander built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						playlist = null; // Shouldn't be set here anyhow
						return;
					} else if (sourcePlaylist != null) {
						// Get string arrays
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(
									sourcePlaylist.id,
									sourcePlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								// The source's metadata is copied onto the expander before expand
								// so the built playlist keeps it.
								expander.author = sourcePlaylist.author;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.description = sourcePlaylist.description;
								expander.website = sourcePlaylist.website;
								expander.ownerClassName = sourcePlaylist.ownerClassName;
								playlist = expander.expand(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					// Cancellation during expansion wins over any playlist that expand may have
					// produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, while currentPlaylist is
						// replaced by the expanded one below.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (playlist != null) {
							broadcast = new Intent();
							// Add data
							broadcast
									.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// Saving comes after the expanded broadcast, so status moves from EXPANDED
						// to SAVING, then SAVED or ERROR_SAVING.
						if (playlistSaved) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever LOAD or EXPAND last stored; a null playlist is reported as
				// ERROR_SAVING.
				playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL reaches a request that
		// onHandleIntent is still working on.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Never reset, so any later request handled by this same instance is treated as
				// cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while status is SAVING, so a save in progress is not marked
		// cancelled; an expander that is pending or running is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
