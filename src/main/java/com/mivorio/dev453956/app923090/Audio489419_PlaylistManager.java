/*
 * Runs playlist work on the IntentService worker thread, one intent at a time, for four actions:
 * LOAD, EXPAND, SAVE and CANCEL. Each step persists a PlaylistStatus under the STATUS key in
 * private SharedPreferences, so any component can query progress through the static getStatus
 * helpers without binding to the service. Results go out as local broadcasts, and the loaded or
 * expanded playlist is kept in a static field that EXPAND and SAVE later read. CANCEL is caught in
 * onStartCommand on the main thread, which sets flags that the worker checks after loading or
 * expanding.
 */
package com.mivorio.dev453956.app923090;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio489419_PlaylistManager
	extends IntentService
{
	/**
	 * Shared by every instance and the static accessors. A successful LOAD or EXPAND replaces it,
	 * EXPAND expands it and SAVE writes it, so EXPAND and SAVE depend on an earlier LOAD or
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy, on the
	 * main thread, read it to cancel.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL and never cleared in this class, so every later LOAD or EXPAND handled by
	 * the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * In-memory copy of the last status written; broadcastError and the not-loaded broadcast read
	 * their STATUS extra from it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set once a manager in this process has written a status. Before that, a stored LOADING,
	 * EXPANDING or SAVING was left by a process that was killed mid-work and counts as UNKNOWN.
	 */
	private static volatile boolean statusWritten;

	public Audio489419_PlaylistManager()
	{
		// The name passed to IntentService labels its worker thread.
		super("Audio489419_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so any saved file is accepted; an
	 * intent without this extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent localIntent = new Intent("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.action.LOAD",
				null, context, Audio489419_PlaylistManager.class);
		localIntent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILENAME", filename);
		localIntent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return localIntent;
	}

	/**
	 * Returns null on cancel, load error, stale data or missing file. Stale, missing-file, failed
	 * reads and I/O errors set their status. Cancel leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Stored in the field before load starts so a CANCEL arriving mid-read can mark this
		// loader cancelled.
		this.playlistStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (this.playlistStore != null)
		{
			try
			{
				// The time is taken before the read, so age is measured from when loading began.
				long now = System.currentTimeMillis();
				this.playlistStore.load(this, filename);
				if ((!this.playlistStore.isCancelled()) && (!this.playlistStore.isFailed()))
				{
					// Example: with maxAgeMillis 86,400,000 and a file saved two days earlier, age
					// is 172,800,000, which is larger, so the result is STALE; a lastModified
					// after now gives a negative age, which is also STALE.
					long age = now - this.playlistStore.lastModified;
					// Too old (or saved in the future) for the requested maximum age.
					if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = this.playlistStore.toPlaylist(this);

					// FRESH is written and AudioService told before onHandleIntent publishes the
					// playlist and broadcasts it.
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (this.playlistStore.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled load reaches here with a null playlist and no status change;
				// onHandleIntent then detects the cancel and writes CANCELLED_LOADING.
				return playlist;
			}
			catch (FileNotFoundException localFileNotFoundException)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			}
			catch (IOException localIOException)
			{
				localIOException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
		// Mode 0 is MODE_PRIVATE, and the file name matches the one setStatus writes to.
		SharedPreferences localSharedPreferences = context.getSharedPreferences("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager", 0);
		if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
		{
			String storedName = localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name.
			localPlaylistStatus = PlaylistStatus.valueOf(storedName);
			// Example: a process killed while SAVING leaves SAVING stored; the new process reads
			// UNKNOWN until any setStatus in it sets statusWritten, after which stored values are
			// taken as they are.
			if (!statusWritten && ((localPlaylistStatus == PlaylistStatus.LOADING) ||
				(localPlaylistStatus == PlaylistStatus.EXPANDING) || (localPlaylistStatus == PlaylistStatus.SAVING)))
			{
				localPlaylistStatus = PlaylistStatus.UNKNOWN;
			}
		}
		return localPlaylistStatus;
	}

	public static String getActionPrefix()
	{
		// Every action and broadcast name used here begins with this prefix.
		return "com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename is rejected; the error broadcast then
		// carries no filename or an empty one.
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.playlistStore = new Playlist.PlaylistLoader(playlist);

		if (this.playlistStore == null)
		{
			return;
		}
		try
		{
			this.playlistStore.save(this, filename);
			// SAVED is persisted before the broadcast, so a receiver calling getStatus already
			// sees it.
			setStatus(PlaylistStatus.SAVED);

			Intent localIntent = new Intent();
			localIntent.setAction("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.broadcast.PLAYLIST_SAVED");
			localIntent.addCategory("android.intent.category.DEFAULT");
			localIntent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILENAME",
				filename);
			this.localBroadcastManager.sendBroadcast(localIntent);
		}
		catch (IOException localIOException)
		{
			localIOException.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}

	private void setStatus(PlaylistStatus status)
	{
		// The memory field is set first because broadcastError reads it right after many setStatus
		// calls.
		this.status = status;
		statusWritten = true;
		SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager", 0);
		if (localSharedPreferences != null)
		{
			SharedPreferences.Editor localEditor = localSharedPreferences.edit();
			if (localEditor != null)
			{
				localEditor.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is on disk before the next step
				// runs.
				localEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from this.status, so callers write the failure status first; each
	 * call site here does so.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			localIntent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			localIntent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.localBroadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * The status helpers read the persisted value, so they work from any ContextWrapper whether or
	 * not the service is running.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus localPlaylistStatus = getStatus(context);
		return (localPlaylistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus localPlaylistStatus = getStatus(context);
		return (localPlaylistStatus == PlaylistStatus.LOADING) ||
			(localPlaylistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus localPlaylistStatus = getStatus(context);
		return (localPlaylistStatus == PlaylistStatus.SAVING) ||
			(localPlaylistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled, because every broadcast in this class goes through
		// it.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is not cancelled while the status is SAVING, so destroying the service during a
		// save does not mark that save cancelled.
		if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null) &&
			((this.playlistStore.isLoading()) || (this.playlistStore.isSaving())))
		{
			this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) ||
				(this.playlistExpander.isRunning())))
		{
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent is ignored without writing any status.
		if (intent == null) {
		    return;
		}
		String action = intent.getAction();
		if ("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.action.LOAD".equals(action))
		{
			// LOADING is persisted before the filename is checked, so an empty filename moves it
			// straight to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILENAME");
			long maxAgeMillis = intent.getLongExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
			if ((filename == null) || ("".equals(filename)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist localPlaylist = loadPlaylist(filename, maxAgeMillis);
			// Checked after loading returns: either the instance flag or the loader's own
			// cancelled state overrides whatever status loadPlaylist wrote.
			if ((this.cancelled) || ((this.playlistStore != null) && (this.playlistStore.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (localPlaylist != null)
			{
				if (localPlaylist != null)
				{
					Intent intentLoaded = new Intent();
					intentLoaded.setAction("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.broadcast.PLAYLIST_LOADED");
					intentLoaded.addCategory("android.intent.category.DEFAULT");

					// Published before the broadcast so receivers calling getCurrentPlaylist get
					// the new playlist.
					currentPlaylist = localPlaylist;
					intentLoaded.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILENAME", filename);
					intentLoaded.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);

					this.localBroadcastManager.sendBroadcast(intentLoaded);
				}
				return;
			}
			Intent intentNotLoaded = new Intent();
			intentNotLoaded.setAction("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentNotLoaded.addCategory("android.intent.category.DEFAULT");
			// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
			intentNotLoaded.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.STATUS", this.status.name());
			intentNotLoaded.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILENAME", filename);

			this.localBroadcastManager.sendBroadcast(intentNotLoaded);
			return;
		}
		if ("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Works on the current playlist; without a prior load this branch ends in
			// ERROR_EXPANDING with no ids.
			Playlist newPlaylist = currentPlaylist;
			if (newPlaylist != null) {
				String originalPlaylistId = newPlaylist.id;
				// Missing extras give 0; getStringArray throws Resources.NotFoundException for an
				// id that does not exist, so callers supply all four arrays.
				int filesResId = intent.getIntExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILENAME");
				// Example: a null filename with SAVE_AFTER_EXPANDING true leaves skipSave false,
				// and savePlaylist then ends in ERROR_SAVING.
				boolean skipSave = ("".equals(filename)) || (!intent.getBooleanExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				Playlist expandedPlaylist = null;
				if (this.cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, newPlaylist.id);
					return;
				}
				else if (newPlaylist != null)
				{
					Resources localResources = getResources();
					if (localResources != null)
					{
						// The id and title go to the constructor and the other metadata is copied
						// as fields, so the expanded playlist keeps the original's details.
						this.playlistExpander = new Playlist.PlaylistExpander(newPlaylist.id, newPlaylist.title);
						if (this.playlistExpander != null)
						{
							String[] files = localResources.getStringArray(filesResId);
							String[] titles = localResources.getStringArray(titlesResId);
							String[] descriptions = localResources.getStringArray(descriptionsResId);
							String[] trackTypes = localResources.getStringArray(trackTypesResId);

							this.playlistExpander.author = newPlaylist.author;
							this.playlistExpander.description = newPlaylist.description;
							this.playlistExpander.website = newPlaylist.website;
							this.playlistExpander.imageUrl = newPlaylist.imageUrl;
							this.playlistExpander.ownerClassName = newPlaylist.ownerClassName;
							expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// The id was captured before expanding, so a cancel reports the id the request
				// started with.
				if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}
				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					if (expandedPlaylist != null)
					{
						Intent intentExpanded = new Intent();
						intentExpanded.setAction("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intentExpanded.addCategory("android.intent.category.DEFAULT");

						// Replaced before the broadcast, so receivers reading getCurrentPlaylist
						// see the expanded playlist.
						currentPlaylist = expandedPlaylist;
						intentExpanded.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						this.localBroadcastManager.sendBroadcast(intentExpanded);
					}
					// When a save follows, the final status is SAVED or ERROR_SAVING rather than
					// EXPANDED.
					if (!skipSave)
					{
					    savePlaylist(expandedPlaylist, filename);
					    return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
		}
		else if ("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// A null current playlist or a missing filename ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILENAME"));
			return;
		}
		else if ("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.action.CANCEL".equals(action))
		{
			// Will be handled in the onStartCommand action
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread as the intent arrives, so a CANCEL takes effect at once,
		// even while the worker is busy; it is still queued via super, where onHandleIntent
		// ignores it.
		if ((intent != null) &&
			("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			this.cancelled = true;
			if (this.playlistStore != null)
			{
				// The loader reports cancellation through this state, which loadPlaylist and
				// onHandleIntent check after load returns.
				this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.playlistExpander != null)
			{
				this.playlistExpander.cancel();
			}
			// Stopping leads to onDestroy, which checks the loader and the expander again before
			// the service goes away.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
