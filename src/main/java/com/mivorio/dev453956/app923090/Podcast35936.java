/*
 * Activity that lists a podcast playlist in a RecyclerView and drives playback, caching and
 * per-track actions through two bound services. onStart binds AudioService and AudioCacheService
 * and registers local broadcast receivers for the player, the cache, the ringtone service and
 * Podcast35936_PlaylistManager; onStop saves the playlist, unbinds and unregisters them, so those
 * calls must stay paired. The playlist is either built straight from resource arrays or loaded,
 * expanded and saved by the playlist manager service, whose broadcasts feed onPlaylistReload.
 * Context menu choices map to group ids and start services by intent when a binding is absent.
 * Track details come from background metadata tasks shown through two managed dialogs.
 */
package com.mivorio.dev453956.app923090;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast35936 extends MivorioActivity
	implements View.OnClickListener, ItemActionListeners.ItemClickListener, ItemActionListeners.ItemMenuListener, TrackListAdapter.AdapterClickListener, TrackListAdapter.AdapterMenuListener {
	
	// saved states
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Keys in the activity's own preferences: savePositionState writes the list index, player
	 * state and current track, and updateAdapter reads the list index back; PREF_REPEAT_MODE is
	 * written to a separate named preferences file by setRepeatMode.
	 */
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_LIST_INDEX = "listIndex";
	
	// dialogs
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Ids for the managed dialogs; showing the progress dialog makes onPrepareDialog start the
	 * metadata fetch, and the fetch result opens TRACK_INFO_DIALOG.
	 */
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	// context menu 
	private static final int MENU_SET_RINGTONE = 1;
	/**
	 * Used as menu group ids, while each item's id carries the list position;
	 * onContextItemSelected switches on the group and reads the position from the id.
	 */
	private static final int MENU_SET_NOTIFICATION = 2;
	private static final int MENU_SET_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	
	/**
	 * Static, so it is shared by every instance; when false, onCreateItemContextMenu leaves out
	 * the download and download-and-play options.
	 */
	private static boolean downloadMenuEnabled = true;
	
	/**
	 * Static checker that isParentReachable asks whether the parent screen can be navigated to.
	 */
	private static MivorioActivity.NavigationChecker navigationChecker = new MivorioActivity.NavigationChecker();
	
	/**
	 * The first three serve both as runtime permission request codes and as pendingRequestCode
	 * values that select ringtone, notification or alarm in applyAudioAs and
	 * onRequestPermissionsResult; REQUESTCODE_WRITE_SETTINGS identifies the return from the system
	 * write-settings screen in onActivityResult.
	 */
	private static final int PERMS_REQUEST_RINGTONE = 1;
	private static final int PERMS_REQUEST_NOTIFICATION = 2;
	private static final int PERMS_REQUEST_ALARM = 3;
	private static final int REQUESTCODE_WRITE_SETTINGS = 50;
	
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and onStop
	 * unregisters it and sets it back to null, so no receiver is registered twice.
	 */
	private AudioServiceReceiver playerReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The list shown by the adapter; it is replaced on reload, and with the service's own instance
	 * in onServiceConnected when both are the same playlist, so index and state are then shared
	 * with the service.
	 */
	private Playlist playlist;
	
	/**
	 * The most recent cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheStateTask cacheTask;
	private AudioCacheController listSource;
	/**
	 * Cache files handed to the cache service through setCurrentFile and prefetch; a LOADED
	 * broadcast naming either one starts a new reconciliation pass.
	 */
	private static final String CACHE_FILE_NAME = "audio_cache.dat";
	private static final String CACHED_DEFAULT_PLAYLIST_FILE_NAME = "Podcast35936_cache.dat";
	
	// player views
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	
	// track info
	private View trackInfoView;
	/**
	 * Text and scroll offset for the track info dialog, filled by showTrackInfo, written in
	 * onSaveInstanceState and read back in onCreate so an open dialog can be rebuilt after
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose metadata is being fetched; when it is non-null at save time, onCreate
	 * restores it and passes 0 instead of a one-day max age to loadPlaylist.
	 */
	AudioItem pendingTrack;
	/**
	 * The metadata task in flight; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and showTrackInfo clears it when a result arrives.
	 */
	TrackLoadTask runningTask;
	/**
	 * Uri of the last live stream whose metadata fetch returned the empty result; isNewBadHtml
	 * then skips a new fetch for that uri. Marked volatile so a write made from the task listener
	 * is visible to the thread that reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is meant to be open; the OK button and cancel clear it, and
	 * it is saved and restored across recreation.
	 */
	boolean showingTrackInfo;

	private static final String ACTIVITY_TYPE_FOR_ANALYTICS = "Podcast";

	/**
	 * The requested flag is set before bindService, so onStart does not bind twice before
	 * onServiceConnected sets cacheBound; onStop unbinds only when a bind was requested.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;

	/**
	 * Service instances taken from the binders in the connection callbacks; cacheService is
	 * cleared in onStop, while audioService stays set until onDestroy clears it.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;

	private Toast toast = null;
	/**
	 * Refreshed in onStart from the podcast preferences.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	private int primaryTextColor = -536870913;
	private int secondaryTextColor = -536870913;
	/**
	 * Which sound action and which list row wait on a permission, -1 meaning none; every path that
	 * finishes or declines the action resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;


	/**
	 * Stays -1 until onCreate fills it from ActivityIds; used to name the activity in the fallback
	 * share text.
	 */
	int themeId = -1;
	
	// layout
	private int toolbarSwatchColor;
	
	// playlist status
	private String statusText;

	/**
	 * audioBound is set by onServiceConnected and cleared by onServiceDisconnected or onStop;
	 * audioBindRequested keeps onStart and playTrack from binding twice.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	
	/**
	 * The ringtone, notification and alarm context actions do anything only while the matching
	 * flag is true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	/**
	 * shareEnabled adds and allows the share item in the row menu; shareMenuVisible keeps the
	 * toolbar share item, otherwise onCreateOptionsMenu removes it.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	private boolean blinkOn = false;
	private final Handler mainHandler = new Handler();
	/**
	 * Screen rotation read from the default display in onCreate, or -1 when no display is
	 * returned.
	 */
	private int displayRotation = -1;
	/**
	 * Row index from the "AutoPlayTrack" extra, -1 for none; whichever of onServiceConnected and
	 * updateAdapter first has both a playlist and the service plays it and resets this to -1.
	 */
	private int autoPlayTrack = -1;

	// toggles the visibility of the current time view
	private BlinkHandler blinkRunner = new BlinkHandler(new Runnable() {
		@Override
		public void run() {
			// Each run shows the time view when blinkOn is true and hides it otherwise, then flips
			// blinkOn, so successive runs alternate, for example visible, invisible, visible.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	// updates the seek bar and time every second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reads the playback position from the service and mirrors it on the seek bar and the
			// time text; nothing happens until the service is bound and the seek bar exists.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the bar still receives -1 and
					// the text shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TextFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Reposts itself after 1000 ms only while the service reports playing, so the
					// updates stop once playback pauses or stops and must be restarted from
					// outside.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Builds a PendingIntent that starts AudioService with the PLAY action for one row, carrying
	 * the playlist id, the playlist manager's action prefix and an optional notification title. It
	 * also nests a second PendingIntent that asks the playlist manager to load
	 * Podcast35936_playlist.json. MENU_DOWNLOAD_AND_PLAY passes it to the cache service as the
	 * autoplay intent run once the download ends.
	 */
	@SuppressWarnings("ConstantConditions")
	static PendingIntent createPlayIntent(Context context, Playlist playlist, int position, final String notificationText,
	                                      final int requestCode) {
		Intent playIntent = new Intent("com.mivorio.dev453956.app923090.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev453956.app923090.extra.TRACK_INDEX", position);
		playIntent.putExtra("com.mivorio.dev453956.app923090.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("com.mivorio.dev453956.app923090.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.mivorio.dev453956.app923090.extra.PLAYLIST_MANAGER_PREFIX", Podcast35936_PlaylistManager.getActionPrefix());
		// The title extra is added only for a non-null, non-empty text, so a track without a title
		// sends none.
		if (null != notificationText && !notificationText.isEmpty()) {
			playIntent.putExtra("com.mivorio.dev453956.app923090.extra.TITLE", notificationText);
		}
		Intent loadIntent = Podcast35936_PlaylistManager.createLoadIntent(context, "Podcast35936_playlist.json");
		// The nested load intent gets its own IdGenerator id; PendingIntents whose request code
		// and intent match are merged by the platform, so distinct codes keep their extras apart.
		playIntent.putExtra("com.mivorio.dev453956.app923090.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context,
				IdGenerator.nextId(), loadIntent, 0));
		// The caller passes a fresh request code per track for the same reason: with flags 0, a
		// matching earlier PendingIntent would be reused with its old extras.
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	// --------- methods

	@Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Podcast35936_activity_title);

    }

    @Override
    protected String getActivityTypeForAnalytics() {
    	return ACTIVITY_TYPE_FOR_ANALYTICS;
    }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
    @Override
    protected boolean isDetailActivity() {
    	return false;
    }
    
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Parent reachability is decided by the shared static checker under the "material" key.
		return navigationChecker.isReachable(this, "material");
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean handled = false;
        // Row menu items carry the list position as their item id; NO_POSITION means the item did
        // not come from a row menu, so the superclass handles it.
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
        	return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info is handled before the switch: the track is stored in pendingTrack and the
        // progress dialog is shown, and onPrepareDialog then picks and starts the metadata task
        // for it.
        if (groupId == MENU_TRACK_INFO) {
        	if (playlist != null) {
        		AudioItem track = playlist.getItem(position);
        		if (track != null) {
        			track.type.isLiveStream();
        			pendingTrack = track;
        			showDialog(TRACK_INFO_PROGRESS_DIALOG);
        		}
        	}
        	return true;
        }
    	switch (groupId) {
    		case MENU_SET_RINGTONE:
    			// When system settings are writable the action runs at once; otherwise the user is
    			// sent to grant the right, and onActivityResult resumes the stored action. The
    			// notification and alarm cases below follow the same path.
    			if (ringtoneEnabled) {
    				if (canWriteSettings()) {
    					applyAudioAs(PERMS_REQUEST_RINGTONE, position);
    				} else {
    					requestWriteSettingsPermission(PERMS_REQUEST_RINGTONE, position);
    				}
    			}
    			return true;
    			
    		case MENU_SET_NOTIFICATION:
    			if (notificationEnabled) {
    				if (canWriteSettings()) {
    					applyAudioAs(PERMS_REQUEST_NOTIFICATION, position);
    				} else {
    					requestWriteSettingsPermission(PERMS_REQUEST_NOTIFICATION, position);
    				}
    			}
    			return true;
    			
    		case MENU_SET_ALARM:
    			if (alarmEnabled) {
    				if (canWriteSettings()) {
    					applyAudioAs(PERMS_REQUEST_ALARM, position);
    				} else {
    					requestWriteSettingsPermission(PERMS_REQUEST_ALARM, position);
    				}
    			}
    			return true;
    			
    		case MENU_SHARE:
    			// Shares a plain-text line built by describeTrack through ACTION_SEND; with no
    			// playlist or no item at this position a toast explains why and nothing is sent.
    			if (shareEnabled) {
        			Intent shareIntent = null;
        			if (playlist != null) {
        				AudioItem track = playlist.getItem(position);
        				if (track != null) {
        					String message = describeTrack(track);
		        			if (message.length() == 0) {
		        				message = getString(R.string.listening_to, ActivityIds.getName(this, themeId));
		        			}
		        			shareIntent = new Intent(Intent.ACTION_SEND);
		        			shareIntent.setType("text/plain");
		        			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        				} else {
	        				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        				}
        			} else {
        				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        			}
        			if (shareIntent != null) {
        				startActivity(shareIntent);
        			}
    			}
    			return true;
    			
    		// Both choices start the row through playTrack; the player decides whether the file is
    		// read from cache or streamed.
    		case MENU_PLAY:
    		case MENU_STREAM:
    			playTrack(position);
    			handled = true;
    			break;
    			
    		case MENU_DOWNLOAD_AND_PLAY:
    			if (playlist != null) {
    				AudioItem track = playlist.getItem(position);
    				// Only cacheable tracks that are not live streams can be downloaded; other
    				// tracks fall through without any action or message.
    				if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
    					// set pending request, then download
    					int requestCode = IdGenerator.nextId();
    					final PendingIntent pendingIntent = createPlayIntent(this, playlist, position, track.title, requestCode);
    					if (pendingIntent != null) {
	    					// With the cache service bound the download is requested directly;
	    					// otherwise a DOWNLOAD intent carrying the same uri, autoplay flag and
	    					// play intent starts the service, so the action works before binding
	    					// finishes.
	    					if (cacheService != null) {
		    					cacheService.downloadFile(track.uri, false, true, pendingIntent);
	    					} else {
			        			Intent downloadIntent = new Intent("com.mivorio.dev453956.app923090.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    	                downloadIntent.putExtra("com.mivorio.dev453956.app923090.extra.FROM_URI", track.uri);
		    	                downloadIntent.putExtra("com.mivorio.dev453956.app923090.extra.AUTOPLAY", true);
		    	                downloadIntent.putExtra("com.mivorio.dev453956.app923090.extra.AUTOPLAY_INTENT", pendingIntent);
		    	                startService(downloadIntent);
	    					}					
					    	handled = true;
    					} else {
        					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        					return true;
    					}
    				}
    			}
    			break;
    			
    		// Plain download without autoplay, with the same cacheable and not-live checks and the
    		// same bound or intent fallback as download-and-play.
    		case MENU_DOWNLOAD:
    			if (playlist != null) {
    				AudioItem track = playlist.getItem(position);
    				if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
    					if (cacheService != null) {
	    					cacheService.download(track.uri, false);
    					} else {
		        			Intent downloadIntent = new Intent("com.mivorio.dev453956.app923090.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    	                downloadIntent.putExtra("com.mivorio.dev453956.app923090.extra.FROM_URI", track.uri);
	    	                downloadIntent.putExtra("com.mivorio.dev453956.app923090.extra.AUTOPLAY", false);
	    	                startService(downloadIntent);
    					}					
    				}
    			}
    			break;
    			
    		case MENU_PAUSE:
    			// Pause and stop act only when this row is the current track of the playlist the
    			// service holds; autoResume is set before the service is told to pause or stop.
    			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
    				audioService.playerType = 2;
       				audioService.setAutoResume(true);
    				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    				startService(pauseIntent);
    			}
    			break;
    			
    		case MENU_STOP:
    			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
    				audioService.playerType = 2;
       				audioService.setAutoResume(true);
    				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    				startService(stopIntent);
    			}
    			break;
    			
    		// Rewind needs both the service and a playlist; a row that is the service's current
    		// track is seeked to 0, and any other row only has its stored progress reset in the
    		// cache service.
    		case MENU_REWIND:
    			if (audioService != null && playlist != null) {
    				boolean rewound = false;
    				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
	    				audioService.playerType = 2;
	       				audioService.setAutoResume(true);
	    				audioService.seekTo(0);
	    				if (cacheService != null) {
		    				cacheService.setProgress(playlist.getUri(position), 0);
	    				}
	    				rewound = true;
	    			} else if (cacheService != null) {
	    				cacheService.setProgress(playlist.getUri(position), 0);
	    				rewound = true;
	    			}
	    			// The list is redrawn only when something was rewound, so the row shows its
	    			// cleared progress.
	    			if (rewound) {
	    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    				if (adapter != null) {
	    					adapter.notifyDataSetChanged();
	    				}
	    			}
    			}
    			break;
    			
    		// Deletes the cached file for the row, directly when bound or through a DELETE intent
    		// to the cache service otherwise.
    		case MENU_DELETE:
    			if (playlist != null) {
    				AudioItem track = playlist.getItem(position);
    				if (track != null) {
    					if (cacheService != null) {
    						cacheService.deleteCachedFile(track.uri);
    					} else {
    						final Intent deleteIntent = new Intent("com.mivorio.dev453956.app923090.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			                deleteIntent.putExtra("com.mivorio.dev453956.app923090.extra.FROM_URI", track.uri);
			                startService(deleteIntent);
    					}
    				}
    			}
    			break;
    			
    		// Cancelling needs a bound cache service; there is no intent fallback, so the choice
    		// does nothing before binding.
    		case MENU_CANCEL_DOWNLOAD:
    			if (playlist != null && cacheService != null) {
    				AudioItem track = playlist.getItem(position);
    				if (track != null) {
    					cacheService.cancelDownload(track.uri);
    				}
    			}
    			break;

    		// Any group id not listed here belongs to menus from the superclass.
    		default:
    			return super.onContextItemSelected(item);
    	}
    	// handled is set only for play, stream and a started download-and-play, so only those
    	// reach the analytics calls.
    	if (handled) {
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
    	}
        return true;
    }
    
	/**
	 * True only when the service is bound and its playlist is the same playlist as the one shown;
	 * it gates prev and next and every player broadcast.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

    /**
     * Called when the playlist manager broadcasts LOADED (save true) or EXPANDED (save false). It
     * adopts the manager's current playlist, applies the default repeat and shuffle modes, carries
     * over the service's index and state, rebinds the adapter, and hands the list to the service
     * if it was playing this one. A null current playlist leaves everything unchanged.
     */
    private void onPlaylistReload(boolean save) {
		boolean playingThis = false;
		if (audioService != null) {
			// Worked out before the playlist field is replaced, so it compares against the old
			// list; a service with no playlist counts as playing this one.
			playingThis = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
		}
		Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
		Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
		Playlist currentPlaylist = Podcast35936_PlaylistManager.getCurrentPlaylist();
		if (currentPlaylist != null) {
			playlist = currentPlaylist;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			syncWithServicePlaylist(playlist);
			updateAdapter();
			if (save) {
				savePlaylist();
			}
			if (playingThis) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
			}
			supportInvalidateOptionsMenu();
		}
    }

    /**
     * Carries the service's current track and state into a freshly loaded playlist, then gives
     * that playlist to the service. When the service has no playlist, the new one is handed over
     * with no index change.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (null != audioService && null != newPlaylist) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepareSync();
				// When the service's playlist no longer matches the one shown, the index is
				// recovered; if it is not even the same playlist as the new one, the method
				// returns and the service keeps its own list.
				if (!svcPlaylist.matches(playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept only if the item there is still the item the
					// service is playing; for example index 3 holding a different episode after a
					// reload triggers a search that may find it at 5.
					int newIndex = svcPlaylist.getCurrentIndex();
					// The search tries the item itself first and then its uri; with no current
					// item the index becomes -1.
					if (newIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						final AudioItem currentTrack = audioService.getCurrentItem();
						if (null != currentTrack) {
							newIndex = newPlaylist.indexOf(currentTrack);
							if (newIndex == -1) {
								// try again without looking at playlist
								// index
								newIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					// An index of -1 or outside the list leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// State is copied whenever the service has a playlist, including when the lists
				// still match and the index block is skipped.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
    }

    /**
     * Repeat mode given to every reloaded playlist, and used by the repeat button when no playlist
     * exists.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
    	return Playlist.RepeatMode.OFF;
    }
    
	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		// Return from the system write-settings screen: if writing is now allowed and an action
		// waits, applyAudioAs runs it, which may still ask for storage permission; if not allowed,
		// the pending action is dropped.
		if (request == REQUESTCODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					applyAudioAs(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(request, result, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		if (null == v) {
			return;
		}
		int id = v.getId();
		// Play hands the shown playlist to the service and starts it at the playlist's current
		// index, or 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev453956.app923090.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev453956.app923090.extra.PLAYER_TYPE", 2);
				startService(playIntent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// When the service plays this playlist, prev and next are sent to the service;
			// otherwise only the list's selection moves and is redrawn, and no playback starts.
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
			// playlist's mode, and shows a toast naming the new mode.
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : getDefaultRepeatMode();
			switch (repeatMode) {
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
				break;
			}
		}
	}
	
	/**
	 * Builds the list view, restores dialog and refresh state from the bundle, reads the autoplay
	 * extra, then gets a playlist in one of three ways. If the manager is idle and the playlist is
	 * expandable, loading is handed to the manager service and the list fills on its broadcast. If
	 * idle and not expandable, the playlist is built at once from resource arrays. If the manager
	 * is busy, only flags and the spinner are set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
		
    	setToolbarTitle(R.string.Podcast35936_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

    	// Kept when already set, so only the first onCreate looks the id up.
    	if (themeId == -1) {
    		themeId = ActivityIds.getId(this);
    	}
    	
    	boolean showPendingTrackInfo = false;
        // A non-null pendingTrack means a metadata fetch was under way when the activity was
        // destroyed.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
        	showPendingTrackInfo = pendingTrack != null;
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	// A saved status line is shown again at once.
        	if (statusText != null) {
        		setStatusText(statusText);
        	}
        	refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // The autoplay index is consumed later, once both playlist and service are ready.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

    	playFirstPending = false;

    	// While the manager service is loading or expanding, no new load is started; its broadcast
    	// will deliver the playlist.
    	boolean expanding = Podcast35936_PlaylistManager.isLoadingOrExpanding(this);
        if (!expanding) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Podcast35936_track_types, R.array.Podcast35936_track_files);
	        if (playlistExpandable) {
	        	refreshNeeded = true;
	        	// Max age 86400000 ms is 24 hours; while a track info dialog is showing or
	        	// pending, 0 is passed instead.
	        	loadPlaylist(!showingTrackInfo && !showPendingTrackInfo ? 86400000L : 0L);
	        } else {
				// A playlist that is not expandable is built synchronously from four parallel
				// resource arrays and bound to the adapter at once, without the manager service.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast35936/podcast_playlist_923090_453956_35936";
				Playlist.PlaylistExpander expanded = expander.fromResources(this,
						R.array.Podcast35936_track_files,
						R.array.Podcast35936_track_titles,
						R.array.Podcast35936_track_descriptions,
						R.array.Podcast35936_track_types);
				expanded.origin = Playlist.PlaylistOrigin.MANUAL;
				expanded.shuffleMode = getPlaylistOrder();
				expanded.repeatMode = Playlist.RepeatMode.OFF;
				expanded.ownerClassName = "com.mivorio.dev453956.app923090.Podcast35936_Episode";
				playlist = expanded.build();
				updateAdapter();
	        }
        } else {
        	// On a fresh start the expandable flags are worked out here; after recreation they
        	// were restored from the bundle.
        	if (savedInstanceState == null) {
	        	playlistExpandable = Playlist.isExpandable(this, R.array.Podcast35936_track_types, R.array.Podcast35936_track_files);
	        	refreshNeeded = playlistExpandable;
	        }
        	// If the refresh menu item does not exist yet, startRefreshSpinner only sets
        	// refreshSpinning, and onCreateOptionsMenu starts the spinner later.
        	if (Podcast35936_PlaylistManager.isExpanding(this)) {
        		startRefreshSpinner();
        	}
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
	    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
	    AdLoader.loadAd(this, contentAdLayout);

	    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    @SuppressWarnings("deprecation")
		Display display = wm.getDefaultDisplay();
	    if (null != display) {
	    	displayRotation = display.getRotation();
	    }
	}
    
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO_DIALOG:
        		// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
        		// onSaveInstanceState can read its scroll offset.
        		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setCancelable(true)
			        .setView(trackInfoView)
			        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
			        	public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
			        })
	    			.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
	    				public void onCancel(DialogInterface dialog) {
	    					showingTrackInfo = false;
	    				}
	    			})
			        .create();
			// Indeterminate progress shown while metadata loads; cancelling it cancels the running
			// task and removes the dialog, so the next showDialog builds it again and
			// onPrepareDialog starts a new fetch.
			case TRACK_INFO_PROGRESS_DIALOG:
				final ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						// Cleanup happens only when a task is still running; after showTrackInfo
						// has already cleared runningTask, cancelling changes nothing.
						if (runningTask != null) {
							runningTask.cancel(true);
							runningTask = null;
							pendingTrack = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				});
				return progress;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * True when the playlist can be expanded; it decides whether the refresh menu item exists.
	 */
	private boolean refreshNeeded;
	
	/**
	 * Inflates the options menu, pins share to the toolbar or removes it, and keeps the refresh
	 * item only when refreshNeeded. The kept refresh item is stored so the spinner can be
	 * attached, and a spin requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share); 
		}

		// Without a refresh item, refreshItem is cleared so later spinner calls only change the
		// flag.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh); 
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
	    AdLoader.loadAd(this, contentAdLayout);
	}
	
	/**
	 * Cancels the metadata fetch and drops the references before the activity goes away; the save
	 * state was already written in onSaveInstanceState.
	 */
	@Override
	protected void onDestroy() {
		if (runningTask != null) {
			runningTask.cancel(true);
			runningTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Opens the episode screen at the current track only when the service plays this
			// playlist and it has a current index; the playlist is passed through the manager's
			// static current playlist, not as an extra. Any other case shows a toast.
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					if (playingThis && currentTrack != -1) {
						Intent goIntent = new Intent(this, Podcast35936_Episode.class);
						goIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						goIntent.putExtra("TRACK_INDEX", currentTrack);
						Podcast35936_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(goIntent);
						handled = true;
						break;
					} 
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.repeat_mode_off:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.share: {
					String message = "";
					// Prefers what the service is playing: its now-playing text, unless it is the
					// "no track" placeholder, followed by the item's uri. Without a prepared
					// service the playlist's current item is described instead.
					if (audioService != null && audioService.isPrepared()) {
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
							message = getString(R.string.listening_to, title);
						}
						AudioItem track = audioService.getCurrentItem();
						if (null != track) {
							if (message.length() > 0) {
								message += " ";
							}
							message += track.uri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
						message = describeTrack(playlist.getCurrentItem());
					}
	    			// An empty message falls back to "listening to" followed by the activity's
	    			// name.
	    			if (message.length() == 0) {
	    				message = getString(R.string.listening_to, ActivityIds.getName(this, themeId));
	    			}
	    			Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    			shareIntent.setType("text/plain");
	    			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
	    			startActivity(shareIntent);
	    			handled = true;
				}
				break;
				
    		// Saves the scroll position first, then rebuilds the playlist from resources through
    		// the manager service.
    		case R.id.refresh:
    			savePositionState();
    			refreshPlaylistFromResources();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
    			handled = true;
    			break;
				
			case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
				
	    	default:
	    		break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

    /**
     * Scroll position and playback state are saved on every pause; retainingInstance is reset here
     * after a possible configuration-change retain.
     */
    @Override
	protected void onPause() {
		super.onPause();
		savePositionState();
		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog. For the info dialog it fills each section from the trackInfo
	 * fields, hiding heading, divider and text together when a value is empty. For the progress
	 * dialog it picks and starts the metadata task that fits the pending track.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
	
				// Artist, album, year, shoutcast and description repeat one pattern: heading,
				// divider line and text view are shown together for a non-empty value and set to
				// GONE otherwise.
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
	
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
	
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
	
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
	
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll offset is applied in a posted runnable, after the dialog
							// has been laid out, so a restored offset such as 240 pixels returns
							// the description to where it was.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == TRACK_INFO_PROGRESS_DIALOG) {
			// With no pending track there is nothing to fetch, so dialog removal and an error
			// toast are posted to run after this method returns.
			AudioItem item = pendingTrack;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream is fetched only when its uri differs from the last one that
					// gave the empty result; otherwise the dialog opens at once with the empty
					// result.
					if (isNewBadHtml(item.uri)) {
						final AudioItem thisTrack = item;
						pendingTrack = thisTrack;
						final TrackResultListener listener = new TrackResultListener() {
							@Override
							public void onTaskFinished(AudioItem metadatum, TrackResult result) {
								// An empty result records this uri in lastBadHtml, so opening info
								// again for this stream skips the network fetch.
								if (result == TrackResult.empty()) lastBadHtml = thisTrack.uri;
								showTrackInfo(thisTrack, null, result);
							}	};
						StreamMetadataTask task = new StreamMetadataTask(listener);
						runningTask = task;
						task.execute(new String[] {item.uri});
					} else {
						showTrackInfo(item, null, TrackResult.empty());
					}
				} else {
					final AudioItem thisTrack = item;
					pendingTrack = thisTrack;
					final TrackResultListener listener = new TrackResultListener() {
						@Override
						public void onTaskFinished(AudioItem metadatum, TrackResult result) {
							showTrackInfo(thisTrack, metadatum, result);
						}	};
					// Asset tracks are read from the APK through a file descriptor; all other
					// non-live tracks go to the remote metadata task.
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						runningTask = task;
						try {
							String filename = item.uri;
							// A playlist folder is prefixed to the asset path, so folder "music"
							// and uri "ep1.mp3" open "music/ep1.mp3"; an empty or null folder
							// leaves the uri as is.
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
								filename = playlist.folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[] {afd});
						} catch (IOException ex) {
							ex.printStackTrace();
							runningTask = null;
							pendingTrack = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(TRACK_INFO_PROGRESS_DIALOG);
										showTrackInfo(thisTrack, null, null);
									}	
								});
							}
						}
					} else {
						RemoteMetadataTask task = new RemoteMetadataTask(listener);
						runningTask = task;
						task.execute(new String[] {item.uri});
					}
				}
			} else {
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
							Toast.makeText(Podcast35936.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}	
					});
				}
			}
		}
	}
		
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The go-to-current-track item is visible under the same test onOptionsItemSelected
		// applies: service bound, same playlist, and a current index other than -1.
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			boolean found = false;
			if ((playlist != null) &&
				(audioService != null)) {
				boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (playingThis && currentTrack != -1) {
					found = true;
				} 
			}
			menuItem.setVisible(found);
		}
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Storage permission result for a pending sound action: the request code picks the sound type
     * and pendingItemIndex picks the row. An empty grantResults array, as from an interrupted
     * request, is treated as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case PERMS_REQUEST_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case PERMS_REQUEST_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case PERMS_REQUEST_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
    	// The pending action is cleared whatever the outcome, including for codes passed to the
    	// superclass.
    	pendingRequestCode = -1;
    	pendingItemIndex = -1;
    }

    /**
     * On return to a stopped activity, an expandable playlist is refreshed by manager status:
     * EXPANDED triggers a new expand, SAVED a load with a 24-hour max age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Podcast35936_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylistFromResources();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
    }
    
    @Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Writes the state onCreate reads back; the keys here and in onCreate must match exactly,
	 * including "LastBad7Html".
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
    	outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is read from the live view only while the info dialog shows; otherwise
    	// the key is not written and onCreate falls back to 0.
    	if (showingTrackInfo && trackInfoView != null) {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null) {
	    		trackInfoScrollY = scrollView.getScrollY();
	    		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
    	}
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    	outState.putBoolean("NeedRefreshAction", refreshNeeded);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The default play mode is reread on every start, so a change made in the preferences
		// screen applies on return.
		streamType = PodcastPreferences.getDefaultPlayMode(this);
		// The audio service is only bound here, with the START action and the player type extra;
		// playTrack starts it with a PLAY intent.
		if (!audioBound) {
			if (!audioBindRequested) {
				audioBindRequested = true;
				Intent intent = new Intent("com.mivorio.dev453956.app923090.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev453956.app923090.extra.PLAYER_TYPE", 2);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		
		// The cache service is started as well as bound, so it keeps running after onStop unbinds;
		// BIND_ADJUST_WITH_ACTIVITY ties its priority to this activity's visibility.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheIntent = new Intent("com.mivorio.dev453956.app923090.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
		} else if (cacheBound && cacheService != null) {
			// An existing binding is pointed at the cache files directly, since no new
			// onServiceConnected will do it.
			cacheService.setCurrentFile(CACHE_FILE_NAME);
			cacheService.prefetch(CACHED_DEFAULT_PLAYLIST_FILE_NAME);
		}
		
		// Cache broadcasts for download, status, deletion, load, cancel and error updates reach
		// AudioCacheServiceReceiver through the local broadcast manager.
		if (cacheReceiver == null) {
	        // receive cache service broadcasts
			String broadcastAction = "com.mivorio.dev453956.app923090.AudioCache.broadcast.DOWNLOADED";
	        IntentFilter receiverFilter = new IntentFilter(broadcastAction);
	        receiverFilter.addAction("com.mivorio.dev453956.app923090.AudioCache.broadcast.STATUS_CHANGE");
	        receiverFilter.addAction("com.mivorio.dev453956.app923090.AudioCache.broadcast.ALREADY_IN_CACHE");
	        receiverFilter.addAction("com.mivorio.dev453956.app923090.AudioCache.broadcast.DELETED");
	        receiverFilter.addAction("com.mivorio.dev453956.app923090.AudioCache.broadcast.LOADED");
	        receiverFilter.addAction("com.mivorio.dev453956.app923090.AudioCache.broadcast.CANCELLED");
	        receiverFilter.addAction("com.mivorio.dev453956.app923090.AudioCache.broadcast.ERROR");
	        receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

	        cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, receiverFilter);
			}
		}

		// Player broadcasts for state, now-playing text, position, track change and errors go to
		// AudioServiceReceiver.
		if (playerReceiver == null) {
	        // receive service broadcasts
			String broadcastAction = "com.mivorio.dev453956.app923090.broadcast.STATE_CHANGED";
	        IntentFilter receiverFilter = new IntentFilter(broadcastAction);
	        receiverFilter.addAction("com.mivorio.dev453956.app923090.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        receiverFilter.addAction("com.mivorio.dev453956.app923090.broadcast.POSITION_CHANGED");
	        receiverFilter.addAction("com.mivorio.dev453956.app923090.broadcast.TRACK_CHANGED");
	        receiverFilter.addAction("com.mivorio.dev453956.app923090.broadcast.ERROR");
	        receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playerReceiver = new AudioServiceReceiver();
			if (playerReceiver != null) {
				broadcastManager.registerReceiver(playerReceiver, receiverFilter);
			}
		}
		
		// Results from SetRingtoneService, sent after setAsSound, go to SetRingtoneReceiver.
		if (ringtoneReceiver == null) {
	        // receive service broadcasts
			String broadcastAction = "com.mivorio.dev453956.app923090.SetRingtoneService.RINGTONE_SET";
	        IntentFilter receiverFilter = new IntentFilter(broadcastAction);
	        receiverFilter.addAction("com.mivorio.dev453956.app923090.SetRingtoneService.ERROR");
	        receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
			}
		}
		
		// Playlist manager results go to PlaylistManagerReceiver, which is how asynchronous loads
		// and expansions reach the screen.
		if (playlistReceiver == null) {
	        // receive service broadcasts
			String broadcastAction = "com.mivorio.dev453956.app923090.Podcast35936.PlaylistManager.broadcast.PLAYLIST_LOADED";
	        IntentFilter receiverFilter = new IntentFilter(broadcastAction);
	        receiverFilter.addAction("com.mivorio.dev453956.app923090.Podcast35936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        receiverFilter.addAction("com.mivorio.dev453956.app923090.Podcast35936.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        receiverFilter.addAction("com.mivorio.dev453956.app923090.Podcast35936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        receiverFilter.addAction("com.mivorio.dev453956.app923090.Podcast35936.PlaylistManager.broadcast.ERROR");
	        receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, receiverFilter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop, unless the manager is still saving or
		// expanding, which would write the file itself.
		if (playlistExpandable && !Podcast35936_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// The reconciliation task is cancelled; its loops check isCancelled and onPostExecute
		// skips the redraw.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		
		// The adapter drops its cache controller before the cache service is unbound, so rows stop
		// querying a service about to be released.
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheController(null);
		}
		
		// The cache is saved while cacheService still refers to the bound service; it is nulled
		// just below.
		AudioCacheService.saveCache(this, cacheService);
		
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		if (playerReceiver != null) {
			broadcastManager.unregisterReceiver(playerReceiver);
			playerReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// The views are dropped so setStatusText and later lookups find them again with
		// findViewById.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int titleColor) {
		// A color of -1 is ignored and the previous swatch color kept.
		if (color != -1) {
			toolbarSwatchColor = color;
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Event name built from the activity type, giving "podcast_event".
	 */
	private static String getAnalyticsEvent() {
		return ACTIVITY_TYPE_FOR_ANALYTICS.toLowerCase() + "_event";
	}

	/**
	 * A row tap opens the episode screen for that index; the playlist travels through the
	 * manager's static current playlist, and AdLoader runs the launch after an ad is shown.
	 * Negative positions are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		Intent detailIntent = new Intent(this, Podcast35936_Episode.class);
		detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		detailIntent.putExtra("TRACK_INDEX", position);
		Podcast35936_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showThenRun(this, new IntentLauncher(this, detailIntent));
	}

	/**
	 * Builds a row's menu from cache and playback state; each item uses the action as group and
	 * the row index as id. Cacheable remote tracks not yet in the cache get download, stream and
	 * transport options; other tracks get play, transport, rewind and delete. Without a bound
	 * cache service only the header and share are added.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null) {
				// This branch covers cacheable remote tracks with no cache entry; local files,
				// non-cacheable tracks and tracks already in the cache take the else branch.
				if (track != null && track.isCacheable() && !track.isLocalFile() && !cacheService.hasEntry(track.uri)) {
					if (downloadMenuEnabled) {
						String uri = track.uri;
						boolean hasOption = false;
						if (cacheService != null) {
							CacheItem.CacheStatus downloadStatus = cacheService.getStatus(uri);
							// Download options are offered unless the uri is queued, downloading,
							// downloaded or playing; download-and-play is also left out while it
							// streams.
							hasOption =
								(downloadStatus != CacheItem.CacheStatus.QUEUED &&
								downloadStatus != CacheItem.CacheStatus.DOWNLOADING &&
								downloadStatus != CacheItem.CacheStatus.DOWNLOADED &&
								downloadStatus != CacheItem.CacheStatus.PLAYING);
						}
						if (hasOption) {
							if (cacheService.getStatus(track.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						}
					}
					
					String uri = track.uri;
					boolean hasCancel = false;
					if (cacheService != null) {
						// Cancel appears only while the uri is downloading.
						CacheItem.CacheStatus currentDownloadStatus = cacheService.getStatus(uri);
						hasCancel =
							currentDownloadStatus == CacheItem.CacheStatus.DOWNLOADING ? true : false;
					}
					if (hasCancel) {
						menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					}
						
					uri = track.uri;
					boolean hasStream = false;
					if (cacheService != null) {
						CacheItem.CacheStatus downloadStatus = cacheService.getStatus(uri);
						// Stream is offered unless the uri is already streaming, downloading,
						// downloaded or playing.
						hasStream =
							(downloadStatus != CacheItem.CacheStatus.STREAMING &&
									downloadStatus != CacheItem.CacheStatus.DOWNLOADING &&
									downloadStatus != CacheItem.CacheStatus.DOWNLOADED &&
									downloadStatus != CacheItem.CacheStatus.PLAYING);
					}
					if (hasStream) {
						menu.add(MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
					}
					boolean thisTrackIsPlaying = false;
					// True when this row is the current index of the playlist the service holds,
					// whether or not audio is playing.
					thisTrackIsPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
					if (thisTrackIsPlaying && audioService.isPlaying()) {
						menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (thisTrackIsPlaying && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
						boolean hasPosition = false;
						if (audioService != null) {
							hasPosition = audioService.getPosition() > 0;
						}
						if (hasPosition) {
					    	menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						// For rows that are not the service's current track, rewind is offered
						// when the cache service holds a saved position greater than 0.
						if (cacheService.getProgress(track.uri) > 0) {
							menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
				} else {
					boolean thisTrackIsPlaying = false;
					thisTrackIsPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
					// The state comes from the shown playlist, which syncWithServicePlaylist
					// copies from the service.
					AudioService.PlaybackState state = playlist.state;
					// Play is offered unless this row is current and already playing; pause while
					// playing or preparing; stop in any state but stopped.
					if (!thisTrackIsPlaying || state != AudioService.PlaybackState.Playing) {
						menu.add(MENU_PLAY, position, 0, R.string.audio_context_menu_play);
					}
					if (thisTrackIsPlaying) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
						}
						boolean hasPosition = false;
						if (audioService != null) {
							hasPosition = audioService.getPosition() > 0;
						}
						if (hasPosition) {
					    	menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						if (cacheService.getProgress(track.uri) > 0) {
							menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					// Delete appears only for tracks with a cache entry.
					if (track != null) {
						if (cacheService.hasEntry(track.uri)) {
			    			menu.add(MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
						}
					}
				}
			}
			// Share is added for every valid row while sharing is enabled, even without a bound
			// cache service.
			if (shareEnabled) {
				menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
    /**
     * True for a non-null uri different from the last live stream whose metadata came back empty.
     */
    private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
    }
	
	/**
	 * Runs a sound action once storage write permission is held. The action and row are stored
	 * first so the permission callback can resume them. Without the permission, the request goes
	 * out at once when no rationale is due, else after an explanation dialog. With it, setAsSound
	 * runs and the pending pair is cleared.
	 */
	private void applyAudioAs(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingItemIndex = position;
		if (PackageManager.PERMISSION_GRANTED !=
				ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// shouldShowRequestPermissionRationale is false both on the first request and after
			// the user chose not to be asked again, so either case requests directly.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
		            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		        ActivityCompat.requestPermissions(this,
		                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                requestCode);
				return;
			}
			// OK requests the permission under the stored code; cancel, the negative button or
			// dismissing the dialog drops the pending action.
			showPermissionDialog(getString(R.string.file_save_permission_request),
			    	new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
					        switch (which) {
					            case DialogInterface.BUTTON_POSITIVE:
							        ActivityCompat.requestPermissions(Podcast35936.this,
						                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						                pendingRequestCode);
						        	break;
					            case DialogInterface.BUTTON_NEGATIVE:
					            default:
						        	pendingRequestCode = -1;
						        	pendingItemIndex = -1;
					            	break;
					        }
				        }
					},
					new DialogInterface.OnCancelListener() {
				        public void onCancel(DialogInterface dialog) {
				        	pendingRequestCode = -1;
				        	pendingItemIndex = -1;
				        }
					});
		    return;
		}
		
		// Codes other than the three sound codes do nothing here, but the pending pair is still
		// cleared.
		switch (requestCode) {
		case PERMS_REQUEST_RINGTONE:
			setAsSound(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case PERMS_REQUEST_NOTIFICATION:
			setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case PERMS_REQUEST_ALARM:
			setAsSound(position, RingtoneManager.TYPE_ALARM);
			break;
		}
    	pendingRequestCode = -1;
    	pendingItemIndex = -1;
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist unless it is older than
	 * maxAge milliseconds; the outcome arrives as a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev453956.app923090.Podcast35936.PlaylistManager.action.LOAD", null, this, Podcast35936_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILENAME", "Podcast35936_playlist.json");
        intent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
	}

	/**
	 * Seeds the manager's current playlist with an expander built for this podcast's path and
	 * modes, then has the manager expand the four resource arrays and save the result. The spinner
	 * runs until an EXPANDED or expanding-error broadcast stops it.
	 */
	private void refreshPlaylistFromResources() {
		Intent expandIntent = new Intent("com.mivorio.dev453956.app923090.Podcast35936.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast35936_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast35936/podcast_playlist_923090_453956_35936";
		expander.origin = Playlist.PlaylistOrigin.MANUAL;
		expander.shuffleMode = getPlaylistOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = "com.mivorio.dev453956.app923090.Podcast35936_Episode";
		Podcast35936_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast35936_track_files);
		expandIntent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast35936_track_titles);
		expandIntent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast35936_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast35936_track_types);
        expandIntent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILENAME", "Podcast35936_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED broadcast
        // reloads without saving again.
        expandIntent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
		startRefreshSpinner();
	}
	
	/**
	 * The manager saves its static current playlist, so the shown playlist is set there before the
	 * service starts.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev453956.app923090.Podcast35936.PlaylistManager.action.SAVE", null, this, Podcast35936_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILENAME", "Podcast35936_playlist.json");
        Podcast35936_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}
	
	/**
	 * Makes the row current, then, if the adapter returns its track and the service is bound,
	 * gives the service this playlist and starts PLAY at that index. A saved cache progress of 0
	 * or more is passed as the seek target, for example 90000 to resume 90 seconds in.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			// The index changes even when playback cannot start, so the row still shows as
			// selected.
			playlist.setCurrentIndex(position);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null) {
			track = adapter.getItem(position);
		}
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoResume(true);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev453956.app923090.extra.TRACK_INDEX", position);
			if (cacheService != null) {
				int progress = cacheService.getProgress(track.uri);
				if (progress >= 0) {
					playIntent.putExtra("com.mivorio.dev453956.app923090.extra.SEEK_TO", progress);
				}
			}
			startService(playIntent);
			trackTitleView = null;
			// If the binding was lost, the service is bound again with the same intent so
			// audioService stays current.
			if (!audioBound) {
				audioBindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Sets a track as ringtone, notification or alarm by starting SetRingtoneService with the
	 * item, the playlist folder and the type. It needs mounted external storage and a valid,
	 * non-live track, and refuses a ringtone on a device without telephony. Each refusal is
	 * reported with a toast; success and failure arrive as broadcasts.
	 */
	private void setAsSound(final int position, int type) {
		boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!storageAvailable) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
		} else {
    		if (playlist != null) {
    			AudioItem track = null;
    			if (playlist.isValidIndex(position)) {
    				track = playlist.getItem(position);
    			}
	    		if (track != null) {
	    			if (track.type.isLiveStream()) {
	    				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
	    			} else {
	    				boolean allowed = true;
	    				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						if (tm != null) {
				        	// PHONE_TYPE_NONE blocks only the ringtone type; notification and
				        	// alarm sounds are still allowed on such devices.
				        	if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				        		allowed = false;
				        	}
				        }
		    			if (!allowed && type == RingtoneManager.TYPE_RINGTONE) {
		    				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		    			} else {
	        				Intent intent = new Intent(this, SetRingtoneService.class);
	        				intent.putExtra("com.mivorio.dev453956.app923090.SetRingtoneService.AUDIO_ITEM", track);
	        				intent.putExtra("com.mivorio.dev453956.app923090.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	        				intent.putExtra("com.mivorio.dev453956.app923090.SetRingtoneService.RINGTONE_TYPE", type);
	        				startService(intent);
	    				}
	    			}
	    		} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    		}
    		} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
		}
	}

	/**
	 * Ends a metadata fetch: clears the task and pending track at once, then posts to the handler
	 * made on the activity's thread to remove the progress dialog, fill the trackInfo fields and
	 * show the info dialog. A non-empty stream result fills the title and listener statistics;
	 * otherwise tag metadata fills artist, album and year.
	 */
	private void showTrackInfo(AudioItem track, AudioItem metadata, TrackResult trackInfo) {
		runningTask = null;
		pendingTrack = null;
		if (mainHandler != null) {
			final AudioItem thisTrack = track;
			final TrackResult result = trackInfo;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					
		    		if (result != null && result != TrackResult.empty()) {
	    				String lineSeparator = System.getProperty("line.separator");
		    			// A non-empty stream title is added below the track title after a blank
		    			// line, such as "Morning Show", blank line, "Now: Song A".
		    			if (result.getStreamTitle().length() > 0) {
		    				trackInfoTitle = thisTrack.title + lineSeparator + lineSeparator + result.getStreamTitle();
		    			} else {
		    				trackInfoTitle = thisTrack.title;
		    			}
		    			int status = result.status;
		    			// Five lines: online when status is non-zero and offline at 0, then
		    			// current and unique listeners, peak listeners, maximum listeners and
		    			// bitrate.
		    			trackInfoShoutcast =
		    					getString(status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
		    					getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
		    					getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
		    					getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
		    					getString(R.string.metadata_bitrate, result.bitrate);
		    			trackInfoArtist = "";
		    			trackInfoAlbum = "";
		    			trackInfoYear = "";
		    			trackInfoDescription = thisTrack.description;
		    		} else {
    					// A null or empty result, or missing metadata, leaves artist, album and
    					// year as empty strings, which onPrepareDialog hides.
    					trackInfoTitle = thisTrack.title;
		    			trackInfoShoutcast = "";
		    			trackInfoArtist = (metadata != null && metadata.artist != null) ? metadata.artist : "";
		    			trackInfoAlbum = (metadata != null && metadata.album != null) ? metadata.album : "";
		    			trackInfoYear = (metadata != null && metadata.year != null) ? metadata.year : "";
		    			trackInfoDescription = thisTrack.description;
		    		}
					// The scroll offset restarts at 0 for each newly fetched track; only a
					// restored dialog keeps its saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewBadHtml(thisTrack.uri);
				}	
			});
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its display label for the error toasts.
	 */
	private String soundTypeName(int type) {
		int id = 0;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			default:
				// Any other type throws IllegalArgumentException; the callers pass only the three
				// types above.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}
	
	/**
	 * Applies the repeat mode to the service and the shown playlist, then stores its name under
	 * REPEAT_MODE in a named preferences file with a synchronous commit. One Toast is reused, so
	 * rapid presses replace its text instead of queueing toasts. A null or empty feedback, as the
	 * options menu passes, shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
	   	if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
	    }
	   	if (playlist != null) {
	   		playlist.repeatMode = repeatMode;
	    }
	
	   	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev453956.app923090.SoundBoardActivity", 0); 
	   	if (prefs != null) {
	   		SharedPreferences.Editor editor = prefs.edit();
	   		if (editor != null) {
	   			editor.putString(PREF_REPEAT_MODE, repeatMode.name());
	   			editor.commit();
	   		}
	   	}
	   	if (feedback != null && feedback.length() > 0) {
	   		if (feedback != null && feedback.length() > 0) {
	   			if (this.toast == null) {
	   				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	   			}
	   			if (this.toast != null) {
	   				this.toast.setText(feedback);
	   				this.toast.show();
	   			}
	   		}
	  	}
	}

	/**
	 * Supplies the shuffle mode applied to new and reloaded playlists in onCreate,
	 * onPlaylistReload and refreshPlaylistFromResources.
	 */
	private Playlist.ShuffleMode getPlaylistOrder() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
    		if (playlist != null) {
    			shuffleMode = playlist.shuffleMode;
    		} else if (audioService != null) {
    			shuffleMode = audioService.getShuffleMode();
    		} else {
        		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        	}
		}
		return shuffleMode;
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument; the
	 * cancel listener covers back presses and outside touches.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
	}
	
    /**
     * Stores the pending action, then asks the user to allow system settings writes; OK opens the
     * system screen for this package with result code 50, and onActivityResult resumes the action.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
    	pendingRequestCode = requestCode;
    	pendingItemIndex = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
		    	new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
				        switch (which) {
				            case DialogInterface.BUTTON_POSITIVE:
					    		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					    		intent.setData(Uri.parse("package:com.mivorio.dev453956.app923090"));
								startActivityForResult(intent, REQUESTCODE_WRITE_SETTINGS);
					        	break;
				            case DialogInterface.BUTTON_NEGATIVE:
				            default:
					        	pendingRequestCode = -1;
					        	pendingItemIndex = -1;
				            	break;
				        }
			        }
				},
				new DialogInterface.OnCancelListener() {
			        public void onCancel(DialogInterface dialog) {
			        	pendingRequestCode = -1;
			        	pendingItemIndex = -1;
			        }
				});
    }
    
    /**
     * From API 23 (M) writing system settings needs Settings.System.canWrite; on older versions
     * the manifest permission suffices, so true is returned.
     */
    private boolean canWriteSettings() {
    	if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
    		return Settings.System.canWrite(this);
    	}
    	return true;
    }
    
	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev453956.app923090.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev453956.app923090.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
	/**
	 * Turns playlist manager broadcasts into screen updates: a load is adopted and saved, a failed
	 * load falls back to expanding from resources, and an expansion is adopted and stops the
	 * spinner. For errors only an expanding failure stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev453956.app923090.Podcast35936.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				onPlaylistReload(true);
			} else if ("com.mivorio.dev453956.app923090.Podcast35936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylistFromResources();	// next task is expand which will stop the spinner
			} else if ("com.mivorio.dev453956.app923090.Podcast35936.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The manager already saved after expanding, so the reload does not save again.
				onPlaylistReload(false);
				stopRefreshSpinner();
			} else if ("com.mivorio.dev453956.app923090.Podcast35936.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev453956.app923090.Podcast35936.PlaylistManager.broadcast.ERROR".equals(action)) {
            	final String statusName = intent.getStringExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.STATUS");
				if (statusName != null) {
	            	// PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
	            	// not one of its constants.
	            	PlaylistStatus status = PlaylistStatus.valueOf(statusName);
	                switch (status) {
	                case ERROR_LOADING:
	    				break;
	                case ERROR_EXPANDING:
	    				stopRefreshSpinner();
	    				break;
	                case ERROR_SAVING:
	    				break;
	                }
				}
			}
        }
    }
    
	/**
	 * Handles player broadcasts only while the service plays the shown playlist, so another
	 * screen's playback does not touch this one. Errors go to the status line, state changes
	 * redraw the rows, and position changes move the seek bar and time.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			boolean thisPlaylistPlaying = isPlayingThisPlaylist();
			if (!thisPlaylistPlaying) {
				return;
			}
			if ("com.mivorio.dev453956.app923090.broadcast.ERROR".equals(action)) {
				if (null != intent) {
					final String message = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.ERROR_MESSAGE");
	        		if (message != null) {
	            		setStatusText(message);
	            	}
	        	}
			} else if ("com.mivorio.dev453956.app923090.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev453956.app923090.extra.STATE");
				intent.getIntExtra("com.mivorio.dev453956.app923090.extra.PLAYER_TYPE", 0);
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
			} else if ("com.mivorio.dev453956.app923090.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev453956.app923090.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev453956.app923090.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing seek position extra counts as 0, shown as "0:00".
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev453956.app923090.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TextFormatter.formatMillis(seekPosition));
				}
			}
        }
    }

    /**
     * Keeps rows in step with the cache service: status changes redraw the list, deletions of a
     * uri in this playlist show a toast, and errors with a message are toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev453956.app923090.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
            } else if ("com.mivorio.dev453956.app923090.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            		   "com.mivorio.dev453956.app923090.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                	if (playlist != null) {
                    	playlist.indexOfUri(fromUri);
	                }
                }
            } else if ("com.mivorio.dev453956.app923090.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.FROM_URI");
				if (null != fromUri) {
					if (fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1) {
						Toast.makeText(Podcast35936.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
            } else if ("com.mivorio.dev453956.app923090.AudioCache.broadcast.LOADED".equals(action)) {
                // Only a load of one of this screen's two cache files starts a reconciliation pass
                // and a redraw.
                final String cache = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.FILENAME");
				if (null != cache) {
					if (cache.equals(CACHE_FILE_NAME) ||
							cache.equals(CACHED_DEFAULT_PLAYLIST_FILE_NAME)) {
						cacheTask = new CacheStateTask();
						if (cacheTask != null) {
							cacheTask.execute();
						}
		            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            	if (adapter != null) {
		            		adapter.notifyDataSetChanged();
		            	}
					}
				}
            } else if ("com.mivorio.dev453956.app923090.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev453956.app923090.AudioCache.broadcast.ERROR".equals(action)) {
            	final String message = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.ERROR_MESSAGE");
        		if (message != null && message.length() > 0) {
        			Toast.makeText(Podcast35936.this, message, Toast.LENGTH_LONG).show();
        		}
            }
        }
    }
    
    /**
     * On connect, takes the service from the binder and reconciles playlists. A service without a
     * playlist, or with an empty one, gets the shown list; one holding the same playlist has its
     * instance adopted by screen and adapter. Then a cache reconciliation pass runs and any
     * pending autoplay starts. If the playlist is still null here, updateAdapter handles autoplay
     * once it arrives.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        	audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
        	audioBound = true;
        	if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoResume(true);
				} else if (playlist.isSamePlaylist(svcPlaylist)) {
					playlist = svcPlaylist;
					audioService.playerType = 2;
					audioService.setAutoResume(true);
					TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(svcPlaylist);
					}
				}
				cacheTask = new CacheStateTask();
				if (cacheTask != null) {
					cacheTask.execute();
				}
				// An explicit autoplay row wins over playFirstPending, and both are cleared once
				// used.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}
        	supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        	audioBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        	// On connect, points the cache service at this screen's files, keeps autoResume on
        	// when the service plays this playlist, gives the adapter the cache controller and
        	// starts a reconciliation pass.
        	cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        	cacheBound = true;
			cacheService.setCurrentFile(CACHE_FILE_NAME);
			cacheService.prefetch(CACHED_DEFAULT_PLAYLIST_FILE_NAME);
        	if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setAutoResume(true);
        	}
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheController(cacheService);
			}
			cacheTask = new CacheStateTask();
			if (cacheTask != null) {
				cacheTask.execute();
			}
        }

        // On disconnect, the adapter loses its cache controller so rows stop using the lost
        // service.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        	cacheBound = false;
        	listSource = null;
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheController(null);
			}
        }
    };
    
	/**
	 * Reconciles the cache service's records with the files on disk and with current playback, off
	 * the main thread. Each loop checks isCancelled so onStop can end it early. The services are
	 * read once into locals, since onStop and onDestroy null the fields while a loop may still run.
	 * It returns whether any record changed, and the list is redrawn only then.
	 */
	final class CacheStateTask extends AsyncTask<Object, Void, Boolean> {

		@Override
		@SuppressWarnings("ConstantConditions")
		protected Boolean doInBackground(Object... params) {
			// The fields are read once into locals; onStop may set them to null while this loop
			// still runs.
			final AudioCacheService cacheService = Podcast35936.this.cacheService;
			final AudioService audioService = Podcast35936.this.audioService;
			boolean changed = false;
			if (playlist != null) {
				if (cacheService != null) {
					// When automatic download is allowed, queued tracks found in the pass are
					// started.
					final boolean wifiAvailable = NetworkUtil.isAutoDownloadAllowed();
		    		if (audioService != null) {
						final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						// When another playlist plays, no row of this list should match, so
						// AudioItem.empty() is compared instead.
						final AudioItem playingItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
						int playableCount = playlist.size();
						for (int position = 0; position < playableCount && !isCancelled(); ++position) {
							AudioItem track = playlist.getItem(position);
							if (track != null) {
								final String uri = track.uri;
								final boolean thisTrackIsPlaying = track.isSameAs(playingItem);
								// Only uris the cache service already tracks are reconciled
								// against disk.
								if (cacheService.isTracked(uri)) {
									CacheItem item = cacheService.getItem(uri);
									// A cached entry counts as lost when its file is gone, and
									// the entry is then unpreserved.
									if (item.cached) {
										if (!(cacheService != null &&
												item.fileName != null && item.fileName.length() > 0 && new File(cacheService.getFilePath(uri)).exists())) {
											// file in cache but no longer exists, so reset the track
											cacheService.setDownloaded(uri, false);
											changed = true;
										}
									} else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
										// An entry marked DOWNLOADED but not flagged cached is
										// confirmed when its file exists and reset to NONE when it
										// does not; either way the row changed.
										if (cacheService != null &&
												item.fileName != null && item.fileName.length() > 0 && new File(cacheService.getFilePath(uri)).exists()) {
											cacheService.setDownloaded(uri, true);
										} else {
											cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
										}
										changed = true;
									}
									final CacheItem.CacheStatus status = item.status;
									if (wifiAvailable && status == CacheItem.CacheStatus.QUEUED) {
										if (track.isCacheable() && !track.type.isLiveStream()) {
											cacheService.download(track.uri, false);
										}
									} else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
										// A PLAYING or STREAMING status on a track that is not the
										// service's current one is stale and becomes STOPPED, for
										// example after playback moved to the next episode.
										if (!playingThisPlaylist || !thisTrackIsPlaying) {
											cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
											changed = true;
										}
									}
								}
								// For the service's current track the status is set from live
								// playback: STREAMING or PLAYING while playing, PAUSED when
								// paused. This runs whether or not the uri was tracked.
								if (playingThisPlaylist && thisTrackIsPlaying) {
									if (audioService.isPlaying()) {
										if (audioService.isStreaming()) {
											cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
											changed = true;
										} else {
											cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
											changed = true;
										}
									} else if (audioService.isPaused()) {
										cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
										changed = true;
									}
								}
							}
						}
					} else {
						// Without a bound player only the disk checks run; no playback statuses
						// are set or cleared.
						int playableCount = playlist.size();
						for (int position = 0; position < playableCount && !isCancelled(); ++position) {
						    AudioItem track = playlist.getItem(position);
							if (track != null) {
							    final String uri = track.uri;
								if (cacheService.isTracked(uri)) {
									CacheItem item = cacheService.getItem(uri);
									if (item.cached) {
										if (cacheService != null &&
												item.fileName != null && item.fileName.length() > 0 && new File(cacheService.getFilePath(uri)).exists()) {
											// A cached entry whose file still exists needs no
											// change, so the loop moves to the next row.
											continue;
										}
										// file in cache but no longer exists, so reset the track
										cacheService.setDownloaded(uri, false);
										changed = true;
									} else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
										if (cacheService != null &&
												item.fileName != null && item.fileName.length() > 0 && new File(cacheService.getFilePath(uri)).exists()) {
											cacheService.setDownloaded(uri, true);
										} else {
											cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The list is redrawn only when the pass finished uncancelled and changed at least one
			// record.
			if (!isCancelled()) {
				if (result && recyclerView != null) {
	            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            	if (adapter != null) {
	            		adapter.notifyDataSetChanged();
	            	}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

    /**
     * Builds share text of the form "title (album, artist, date) uri", dropping absent parts and
     * their commas, and wraps it in the "listening to" string. Example: title "Ep 1", no album,
     * artist "Host", parseable year gives "Ep 1 (Host, <formatted date>) <uri>". Without a title
     * the uri alone is used; with neither, an empty description is wrapped.
     */
    private String describeTrack(AudioItem item) {
    	String trackDescription = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String trackTitle = item.title;
				String albumTitle = item.album;
				String artist = item.artist;
				String date = item.year;
				boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				// A date counts only when DateParser can parse it; it is then shown as an
				// abbreviated date.
				boolean hasDate = date != null && DateParser.parse(date) != null;
				if (hasAlbum || hasArtist || hasDate) {
					trackTitle += " (";
					if (hasAlbum) {
						trackTitle += albumTitle;
						if (hasArtist) {
							trackTitle += ", " + artist;
						}
						if (hasDate) {
			    			Date d = DateParser.parse(date);
							trackTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasArtist) {
						trackTitle += artist;
						if (hasDate) {
			    			Date d = DateParser.parse(date);
							trackTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else {
						if (hasDate) {
			    			Date d = DateParser.parse(date);
							trackTitle += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					trackTitle += ")";
				}
				if (trackTitle.length() > 0) {
					trackTitle += " ";
				}
				trackTitle += item.uri;
				trackDescription = trackTitle;
			} else if (item.uri != null && item.uri.length() > 0) {
				trackDescription = item.uri;
			}
		}
		
		return getString(R.string.listening_to, trackDescription);
	}
	
	/**
	 * The text is kept in statusText so it is saved and shown again after recreation; the view is
	 * looked up on first use and after onStop clears it.
	 */
	private void setStatusText(String text) {
		statusText = text;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(text);
    	}
	}

	/**
	 * The time view is looked up once and reused afterwards.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * Stores the first completely visible row, 0 when no row is fully visible, and, with a
	 * playlist, its playback state name and current index in the activity's preferences.
	 * updateAdapter scrolls back to the stored row.
	 */
	private void savePositionState() {
		if (layoutManager != null) {
	        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (firstVisibleItem == RecyclerView.NO_POSITION) {
	        	firstVisibleItem = 0;
	        }
	    	SharedPreferences prefs = getPreferences(0);
	    	if (prefs != null) {
	    		SharedPreferences.Editor editor = prefs.edit();
	    		if (editor != null) {
			        editor.putInt(PREF_LIST_INDEX, firstVisibleItem);
			        if (playlist != null) {
			        	editor.putString(PREF_PLAYER_STATE, playlist.state.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
	    			}
	                editor.commit();
	            }
	        }
		}
	}
	
	/**
	 * playFirstPending asks the first row to play once playlist and service are ready; onCreate
	 * clears it and the autoplay paths clear it after use.
	 */
	private boolean playFirstPending;
	/**
	 * Records a spinner start requested before the refresh menu item existed; it is saved and
	 * restored across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the playlist is expanded from resource arrays by the manager service; it governs
	 * saving in onStop and the refresh in onRestart.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh item from the current options menu, or null when the menu has none or was not
	 * built yet.
	 */
	private MenuItem refreshItem;

    /**
     * With a refresh item, a progress view replaces it now; without one, the request is recorded
     * so onCreateOptionsMenu starts it.
     */
    private void startRefreshSpinner() {
    	if (refreshItem != null) {
    		MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress_action);
    		refreshSpinning = false;
    	} else {
    		refreshSpinning = true;
    	}
    }

    /**
     * The flag is cleared even without a menu item, so a deferred start does not fire later.
     */
    private void stopRefreshSpinner() {
    	if (refreshItem != null) {
       		MenuItemCompat.setActionView(refreshItem, null);
    	}
   		refreshSpinning = false;
    }
    
	/**
	 * Binds the shown playlist to the list, scrolls to the saved row, then serves a pending
	 * autoplay once the service is bound. Playback starts only when the service is stopped, or
	 * paused on another playlist; for example a service paused on this playlist keeps its pause
	 * and the request is dropped. Without the service the request stays for onServiceConnected.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
        // The first call creates the adapter; later calls swap its playlist and, when bound, its
        // cache controller.
        if (recyclerView.getAdapter() == null) {
	        recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast35936));
        } else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCacheController(cacheService);
				}
			}
		}	
    	SharedPreferences prefs = getPreferences(0);
    	if (prefs != null) {
        	int listIndex = prefs.getInt(PREF_LIST_INDEX, 0); 
        	if (layoutManager != null) {
        		layoutManager.scrollToPosition(listIndex);
        	}
    	}
		if (null != playlist && null != audioService) {
			if (autoPlayTrack >= 0) {
				boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !playingThis)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playFirstPending) {
				boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !playingThis)) {
					playTrack(0);
				}
			} else {
				// With nothing pending, returning here skips the reset of playFirstPending below.
				return;
			}
			playFirstPending = false;
		}
	}
}
