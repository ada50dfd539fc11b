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
 * Background service for playlist load, expand and save. Intents run one at a time on a worker
 * thread, and results go out as local broadcasts. Status is persisted so the static query methods
 * can read it from any context.
 */
public class Audio489419_PlaylistManager
	extends IntentService
{
	private static Playlist currentPlaylist;
	/**
	 * Volatile because CANCEL in onStartCommand runs on the main thread while the worker thread
	 * uses these fields.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set once a manager in this process has written a status. Before that, a stored LOADING,
	 * EXPANDING or SAVING was left by a process that was killed mid-work and counts as UNKNOWN.
	 */
	private static volatile boolean statusWritten;

	public Audio489419_PlaylistManager()
	{
		super("Audio489419_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the age check in loadPlaylist, so any saved playlist is accepted.
	 */
	static Intent createLoadIntent(Context paramContext, String paramString)
	{
		Intent localIntent = new Intent("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.action.LOAD",
				null, paramContext, Audio489419_PlaylistManager.class);
		localIntent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILENAME", paramString);
		localIntent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return localIntent;
	}

	/**
	 * Returns null on cancel, load error, stale data or missing file. Stale, missing-file, failed
	 * reads and I/O errors set their status. Cancel leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String paramString, long paramLong)
	{
		this.playlistStore = new Playlist.PlaylistLoader();
		Playlist localPlaylist1 = null;
		if (this.playlistStore != null)
		{
			try
			{
				long l1 = System.currentTimeMillis();
				this.playlistStore.load(this, paramString);
				if ((!this.playlistStore.isCancelled()) && (!this.playlistStore.isFailed()))
				{
					// A negative age means the saved timestamp is later than now, which also
					// counts as stale.
					long l2 = l1 - this.playlistStore.lastModified;
					// Too old (or saved in the future) for the requested maximum age.
					if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					localPlaylist1 = this.playlistStore.toPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(localPlaylist1);
				}
				else if (this.playlistStore.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return localPlaylist1;
			}
			catch (FileNotFoundException localFileNotFoundException)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
				return localPlaylist1;
			}
			catch (IOException localIOException)
			{
				localIOException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return localPlaylist1;
			}
		}
		return localPlaylist1;
	}

	/**
	 * Reads the status persisted by setStatus. A stored name that is not a PlaylistStatus constant
	 * makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
	{
		PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager", 0);
		if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
		{
			String str = localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			localPlaylistStatus = PlaylistStatus.valueOf(str);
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
		return "com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist paramPlaylist)
	{
		currentPlaylist = paramPlaylist;
	}

	private void savePlaylist(Playlist paramPlaylist, String paramString)
	{
		// A null playlist or a null or empty filename fails immediately with ERROR_SAVING and an
		// error broadcast.
		if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(paramString, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.playlistStore = new Playlist.PlaylistLoader(paramPlaylist);

		if (this.playlistStore == null)
		{
			return;
		}
		try
		{
			this.playlistStore.save(this, paramString);
			setStatus(PlaylistStatus.SAVED);

			Intent localIntent = new Intent();
			localIntent.setAction("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.broadcast.PLAYLIST_SAVED");
			localIntent.addCategory("android.intent.category.DEFAULT");
			localIntent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILENAME",
				paramString);
			this.localBroadcastManager.sendBroadcast(localIntent);
		}
		catch (IOException localIOException)
		{
			localIOException.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(paramString, null);
		}		
	}

	/**
	 * Keeps the in-memory status and the shared-preferences copy in step. commit() writes
	 * synchronously, so other readers see the new value on return.
	 */
	private void setStatus(PlaylistStatus paramPlaylistStatus)
	{
		this.status = paramPlaylistStatus;
		statusWritten = true;
		SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager", 0);
		if (localSharedPreferences != null)
		{
			SharedPreferences.Editor localEditor = localSharedPreferences.edit();
			if (localEditor != null)
			{
				localEditor.putString("STATUS", paramPlaylistStatus.name());
				localEditor.commit();
			}
		}
	}

	/**
	 * The error broadcast carries the current status. Filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String paramString1, String paramString2)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.STATUS", this.status.name());
		if (paramString1 != null) {
			localIntent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILENAME", paramString1);
		}
		if (paramString2 != null) {
			localIntent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.PLAYLIST_ID", paramString2);
		}
		this.localBroadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper paramContextWrapper)
	{
		PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
		return (localPlaylistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
	{
		PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
		return (localPlaylistStatus == PlaylistStatus.LOADING) ||
			(localPlaylistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
	{
		PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
		return (localPlaylistStatus == PlaylistStatus.SAVING) ||
			(localPlaylistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not interrupted. Only reads and writes outside SAVING are marked
		// cancelled.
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
	protected void onHandleIntent(Intent paramIntent)
	{
		if (paramIntent == null) {
		    return;
		}
		String str = paramIntent.getAction();
		if ("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.action.LOAD".equals(str))
		{
			// LOADING is set before validation, so isLoadingOrExpanding is true as soon as work
			// starts.
			setStatus(PlaylistStatus.LOADING);
			String filename = paramIntent.getStringExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILENAME");
			// If the extra is missing, the max age defaults to 86,400,000 ms (24 hours).
			long l = paramIntent.getLongExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if ((filename == null) || ("".equals(filename)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist localPlaylist = loadPlaylist(filename, l);
			// Cancellation is checked before the result is used. A playlist loaded just before a
			// cancel is discarded.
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
					Intent audioService = new Intent();
					audioService.setAction("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.broadcast.PLAYLIST_LOADED");
					audioService.addCategory("android.intent.category.DEFAULT");

					currentPlaylist = localPlaylist;
					audioService.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILENAME", filename);
					audioService.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);

					this.localBroadcastManager.sendBroadcast(audioService);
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
		if ("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.action.EXPAND".equals(str))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist newPlaylist = currentPlaylist;
			if (newPlaylist != null) {
				String originalPlaylistId = newPlaylist.id;
				// Resource ids default to 0 when missing. getStringArray(0) throws
				// Resources.NotFoundException.
				int i = paramIntent.getIntExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILES_RES_ID", 0);
				int j = paramIntent.getIntExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.TITLES_RES_ID", 0);
				int k = paramIntent.getIntExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int m = paramIntent.getIntExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String str2 = paramIntent.getStringExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILENAME");
				// true means skip saving: either the filename is empty or the save flag is absent
				// or false. A null filename with the flag set still attempts a save, which fails
				// with ERROR_SAVING.
				boolean bool = ("".equals(str2)) || (!paramIntent.getBooleanExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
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
						this.playlistExpander = new Playlist.PlaylistExpander(newPlaylist.id, newPlaylist.title);
						if (this.playlistExpander != null)
						{
							String[] arrayOfString1 = localResources.getStringArray(i);
							String[] arrayOfString2 = localResources.getStringArray(j);
							String[] arrayOfString3 = localResources.getStringArray(k);
							String[] arrayOfString4 = localResources.getStringArray(m);

							this.playlistExpander.author = newPlaylist.author;
							this.playlistExpander.description = newPlaylist.description;
							this.playlistExpander.website = newPlaylist.website;
							this.playlistExpander.imageUrl = newPlaylist.imageUrl;
							this.playlistExpander.ownerClassName = newPlaylist.ownerClassName;
							expandedPlaylist = this.playlistExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
						}
					}
				}

				// A cancel that arrives during expand wins over any expanded result.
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

						currentPlaylist = expandedPlaylist;
						intentExpanded.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						this.localBroadcastManager.sendBroadcast(intentExpanded);
					}
					if (!bool)
					{
					    savePlaylist(expandedPlaylist, str2);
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
		else if ("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.action.SAVE".equals(str))
		{
			setStatus(PlaylistStatus.SAVING);
			// savePlaylist sets SAVING again, then SAVED or ERROR_SAVING.
			savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILENAME"));
			return;
		}
		else if ("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.action.CANCEL".equals(str))
		{
			// Will be handled in the onStartCommand action
			return;
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
	 * intent is still being handled. The intent is still passed to super and later reaches
	 * onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
	{
		if ((paramIntent != null) &&
			("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
		{
			// This flag is never cleared, so later LOAD and EXPAND intents in this instance report
			// cancellation.
			this.cancelled = true;
			if (this.playlistStore != null)
			{
				this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.playlistExpander != null)
			{
				this.playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(paramIntent, paramInt1, paramInt2);
	}
}
