package com.mivorio.dev453956.app923090;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class Audio489585 extends MivorioActivity
	implements View.OnClickListener,
		TrackListAdapter.AdapterClickListener, TrackListAdapter.AdapterMenuListener,
		ItemActionListeners.ItemClickListener, ItemActionListeners.ItemMenuListener
{
	// Dialogs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls.
	 * DIALOG_GETTING_TRACK_INFO is the spinner, and preparing it is what starts the metadata
	 * fetch; DIALOG_TRACK_INFO then displays the fields fillTrackInfo stored.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	// Navigation checker
	private static MivorioActivity.NavigationChecker navigationChecker = new MivorioActivity.NavigationChecker();
	private static boolean enabled = true;
	
	/**
	 * Stays -1 until onCreate fills it from ActivityIds.getId; it is used only to name the screen
	 * in share text when no track text could be built.
	 */
	int activityId = -1;
	
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and onStop
	 * unregisters and nulls it, so the null check keeps registration to one per start.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Obtained first in onCreate; onStart and onStop use it without a null check, so they rely on
	 * onCreate having run.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is not found. It is saved
	 * in instance state, and comparisons with the no_track string decide whether a new title may
	 * replace it.
	 */
	private String statusText;

	/**
	 * Background colour of the music controls bar, taken from the toolbar swatch in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;

	/**
	 * Created fresh on every cache service connection and cancelled in onStop, so at most one
	 * reconciliation pass belongs to a started screen.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated by onCreateDialog for DIALOG_TRACK_INFO and filled by onPrepareDialog;
	 * onSaveInstanceState reads its scroll view to keep the reading position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info dialog; saved on recreation, applied in
	 * onPrepareDialog, and reset to 0 whenever a new result is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Display strings for the track-info dialog, written by fillTrackInfo and saved and restored
	 * across recreation so the dialog can be rebuilt without fetching again. An empty or null
	 * value hides that section.
	 */
	String trackInfoTitle,
			trackInfoAlbum,
			trackInfoArtist,
			trackInfoYear,
			trackInfoShoutcast,
			trackInfoDescription;

	/**
	 * Item whose metadata is being fetched; non-null while the spinner dialog is pending. It is
	 * parcelled in onSaveInstanceState, and a restored value makes onCreate load the playlist with
	 * a zero age limit.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running metadata task, cancelled when the spinner is cancelled and in onDestroy, and
	 * cleared by showTrackInfo once a result arrives.
	 */
	TrackLoadTask trackLoadTask;
	/**
	 * Uri of the last live stream whose metadata came back as TrackResult.empty(); isNewHtml uses
	 * it to skip another fetch for that same stream. volatile so a write from the task callback is
	 * seen on the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a list that must go through the playlist manager; it
	 * decides loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only for a fresh launch that did not come from a notification, and consumed by
	 * refreshList or onServiceConnected, whichever first sees both a playlist and a service.
	 */
	private boolean autoPlayOnLoad;
	/**
	 * Set when the activity retains state for a configuration change and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Found in onCreate; refreshList checks it for null, but playTrack, updatePlayerUi and the
	 * receivers use it directly and so rely on onCreate having set it.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item, null until onCreateOptionsMenu finds it or when the refresh action is
	 * removed. startProgressWhenReady records a spinner request made before the item existed so
	 * the menu can replay it.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu; set for expandable lists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track-info dialog should be up; it is saved so a recreated activity knows the
	 * dialog was open, and its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * The list this screen shows. onServiceConnected may replace it with the service's own
	 * instance when both describe the same list, so that current index and state are then shared.
	 */
	private Playlist playlist;
	private AudioCacheController cacheController;

	/**
	 * View references cached for the setters below. updatePlayerUi looks the seek bar up again on
	 * every call, and onStop nulls seekBar and titleView so they are found afresh after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	/**
	 * Found lazily; updatePlayControls keeps exactly one of the two visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * A ringtone request waiting on a permission answer. Type 1, 2 or 3 means ringtone,
	 * notification or alarm and doubles as the permission request code; -1 in both means nothing
	 * is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * Read from PodcastPreferences.getDefaultPlayMode on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast so a new message replaces the previous one instead of queuing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Tints for the player controls, both starting as white with 0xdf alpha; applyColors replaces
	 * them from the toolbar theme or swatch, and inactiveColor marks shuffle or repeat as off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * Formats an item as the listening_to string. Title "T" with album "A", no year and artist "B"
	 * gives "T (A, B)"; with only year "1999" it gives "T (1999)". A remote item then gets a space
	 * and its uri appended. With no title the uri alone is used, and with neither the empty string
	 * is passed to the format.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String trackText = "";
		if (audioItem != null) {
			String nowPlayingText = audioItem.title;
			if (nowPlayingText != null && nowPlayingText.length() > 0) {

				String album = audioItem.album;
				String year = audioItem.year;
				String artist = audioItem.artist;

				boolean noAlbum = (album == null || album.length() <= 0);
				boolean noYear = (year == null || year.length() <= 0);
				boolean noArtist = (artist == null || artist.length() <= 0);

				if (!noAlbum || !noYear || !noArtist) {
					String text = nowPlayingText + " (";
					if (!noAlbum) {
						text += album;
						if (!noYear) {
							text += ", " + year;
						}
						if (!noArtist) {
							text += ", " + artist;
						}
					} else if (!noYear) {
						text += year;
						if (!noArtist) {
							text += ", " + artist;
						}
					} else if (!noArtist) {
						text += artist;
					}
					text += ")";
					nowPlayingText = text;
				}

				if (audioItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}

				trackText = nowPlayingText;

			} else {
				String mediaUrl = audioItem.uri;
				if (mediaUrl != null && mediaUrl.length() > 0) {
					trackText = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackText);
	}

	private void setSoundWithPermission(int type, int pos)
	{
		// The request is stored before any check so that the dialog callbacks and
		// onRequestPermissionsResult, which receive no position, can finish it later.
		pendingType = type;
		pendingIndex = pos;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
			// Rationale path: the permission is requested only after the user confirms; passing
			// pendingType as the request code lets onRequestPermissionsResult map the answer back
			// to a sound type.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(android.content.DialogInterface dialog, int which) {
							switch (which) {
								case android.content.DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio489585.this,
											new String[] {
													android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingType);
									break;
								case android.content.DialogInterface.BUTTON_NEGATIVE:
									pendingType = -1;
									pendingIndex = -1;
									break;
								default:
									pendingType = -1;
									pendingIndex = -1;
									break;
							}
						}
					},
					new android.content.DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(android.content.DialogInterface dialog) {
							pendingType = -1;
							pendingIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
			return;
		}
		// Storage permission is already granted, so the request runs now; a type other than 1, 2
		// or 3 does nothing, yet the pending fields are still cleared below.
		switch (type) {
			case 1:
				setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(pos, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the age limit as
	 * an extra. The outcome returns through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter
	 * falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.mivorio.dev453956.app923090.Audio489585.PlaylistManager.action.LOAD",
				null,
				this,
				Audio489585_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILENAME", "Audio489585_playlist.json");
		intent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * The keys written here must match those read in onCreate. The scroll offset is stored only
	 * while the track-info dialog is showing and its scroll view exists; otherwise onCreate falls
	 * back to 0.
	 */
	@Override
	public void onSaveInstanceState(android.os.Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(android.os.Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Null or empty text shows nothing. The single toast is created on first use and then only has
	 * its text swapped.
	 */
	private void showToast(String toastText)
	{
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * For the default WHITE, the active colour comes from the toolbar_theme attribute when one
	 * exists; without it activeColor keeps its previous value. Any other colour is used as is. The
	 * inactive colour is derived from the theme and the active colour, or equals the active colour
	 * when no theme is set.
	 */
	private void applyColors(int actionButtonColor)
	{
		if (actionButtonColor == Color.WHITE) {
			// If we are using the default color, try to find a toolbar_theme attribute and if so,
			// get the base color for it instead.
			int themeResId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				actionButtonColor =
						ThemeAttrs.getActiveColor(ThemeAttrs.resolveTheme(this, themeResId));
				activeColor = actionButtonColor;
			}
		} else {
			activeColor = actionButtonColor;
		}
		inactiveColor = activeColor;
		int themeResId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeAttrs.getInactiveColor(
				ThemeAttrs.resolveTheme(this, themeResId), activeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		// Both mode indicators get the inactive tint here; updateShuffleIcon and updateRepeatIcon
		// switch them to the active tint when their mode is on.
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio489585_activity_title);
	}

	/**
	 * Checks in order: external storage mounted, a playlist, an item at pos, not a live stream,
	 * and a ringtone only on a device with phone radio; each failure shows a long toast. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the type, and reports back through
	 * SetRingtoneReceiver's actions.
	 */
	private void setRingtone(int pos, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(pos)) {
					audioItem = playlist.getItem(pos);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev453956.app923090.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev453956.app923090.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev453956.app923090.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * The playlist's current index moves first so the list highlights the row even when no service
	 * is available. Playback starts only when the adapter has an item there and a service is held;
	 * the service gets this playlist and a play intent carrying the index.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = (adapter != null) ? adapter.getItem(index) : null;
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev453956.app923090.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			titleView = null;
			// When not bound, bind with the same intent; onServiceConnected then refreshes the UI,
			// so updatePlayerUi only runs directly when a binding already exists.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so saved state and the no_track
	 * comparisons still see the newest title.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Publishes an empty playlist descriptor carrying the current shuffle and repeat modes and the
	 * owner class before sending the EXPAND intent, so it is in place when the intent is sent. The
	 * resource array ids tell the manager what to expand, and SAVE_AFTER_EXPANDING asks it to
	 * write the JSON afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev453956.app923090.Audio489585.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio489585_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio489585/playlist_923090_453956_489585";
		expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio489585_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILES_RES_ID", R.array.Audio489585_track_files);
		intent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio489585_track_titles);
		intent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio489585_track_descriptions);
		intent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio489585_track_types);
		intent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILENAME", "Audio489585_playlist.json");
		intent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. Scroll position comes from
	 * "listIndex" written by savePosition, defaulting to row 0.
	 */
	private void refreshList()
	{
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			TrackListAdapter trackListAdapter = new TrackListAdapter(
					this,
					this,
					this,
					playlist, null,
					R.layout.audio_list_row_audio489585);
			recyclerView.setAdapter(trackListAdapter);
		} else {
			TrackListAdapter trackListAdapter = (TrackListAdapter)recyclerView.getAdapter();
			if (trackListAdapter != null) {
				trackListAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play waits until both a playlist and a service exist; when either is missing the
		// flags stay set for onServiceConnected.
		if (playlist != null && audioService != null) {
			// A track index from the launch intent wins over autoPlayOnLoad. Playback starts only
			// if the service is stopped, or paused on another list, so a running track is not
			// interrupted; both requests are consumed even when nothing starts.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayOnLoad = false;
				return;
			}
			if (autoPlayOnLoad) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				autoPlayOnLoad = false;
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Stores list scroll position and player state each time the screen loses focus, so a new
		// instance can scroll back.
		savePosition();
		retainingInstance = false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Only expandable lists reload here: EXPANDED status triggers a fresh expansion, SAVED a load
	 * of anything under a day old, and any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Audio489585_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(AlarmManager.INTERVAL_DAY);
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts; any other value throws
	 * IllegalArgumentException, so callers may pass only the three handled types.
	 */
	private String getSoundTypeName(int type)
	{
		int stringId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	/**
	 * Request codes 1 to 3 are the pendingType values used when asking for storage permission. A
	 * grant sets the sound for pendingIndex directly; a denial drops the request. The pending
	 * fields are cleared in every case, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Request code for the system write-settings screen; the answer arrives in onActivityResult.
	 */
	static final int REQUEST_WRITE_SETTINGS = 50;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			// The settings screen reports no useful result code, so permission is checked again
			// with canWriteSettings. When granted and a request is pending, it continues with the
			// storage permission step; otherwise the request is dropped.
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingIndex != -1) {
						setSoundWithPermission(pendingType, pendingIndex);
					}
				} else {
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button id; dismissing by
	 * back or outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			android.content.DialogInterface.OnClickListener dialogListener,
			android.content.DialogInterface.OnCancelListener cancelListener)
	{
			new android.support.v7.app.AlertDialog.Builder(this)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, dialogListener)
					.setNegativeButton(android.R.string.cancel, dialogListener)
					.setOnCancelListener(cancelListener)
					.create()
					.show();
	}

	/**
	 * Stores the request, then asks the user to confirm before opening the system write-settings
	 * screen for this package; any answer other than OK, or a cancel, drops the request.
	 */
	private void requestWriteSettingsPermission(int type, int pos)
	{
		pendingType = type;
		pendingIndex = pos;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface dialog, int which) {
						switch (which) {
							case android.content.DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev453956.app923090"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							} break;
							case android.content.DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingIndex = -1;
								break;
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				},
				new android.content.DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(android.content.DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	/**
	 * Before API 23 the write-settings permission is granted at install time, so this returns true
	 * there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			canWrite = android.provider.Settings.System.canWrite(this);
		}
		return canWrite;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
		
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The default play mode is read again on every start, so a change made on another screen
		// applies when this one returns.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// serviceBinding stops a second bind while one is in flight; onServiceConnected then sets
		// serviceBound.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev453956.app923090.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev453956.app923090.extra.PLAYER_TYPE", 0);
			bindService(intent,
					audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		// The cache service is shared with other screens, so binding on every start makes this
		// screen's tables current again (onServiceConnected); onStop unbinds.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev453956.app923090.AudioCache.action.START",
					null,
					getApplicationContext(),
					AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The service receiver listens for state, now-playing text, position, track change and
		// error broadcasts, all delivered through the local broadcast manager.
		if (audioServiceReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev453956.app923090.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev453956.app923090.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev453956.app923090.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev453956.app923090.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev453956.app923090.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev453956.app923090.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev453956.app923090.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev453956.app923090.Audio489585.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev453956.app923090.Audio489585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev453956.app923090.Audio489585.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev453956.app923090.Audio489585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev453956.app923090.Audio489585.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Until the service connects this shows the reset "no track" state, since
		// isPlayingPlaylist is false without a service.
		updatePlayerUi();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play sends this playlist to the service with its current index, or 0 when there is
			// no playlist, and forces player type 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev453956.app923090.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev453956.app923090.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Updates this list and the service's list, persists the mode under "PLAYLIST_MODE" for
	 * getShuffleMode, and refreshes the icon. The options menu passes null for toastMessage, so no
	 * toast appears there.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null)
				? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled again only when it does not already share its
				// order with this list, for example when both are the same instance after
				// onServiceConnected, so one shuffle is not undone by another.
				if ((playlist != null) ? !servicePlaylist.sharesOrderWith(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the mode on the service and on this list, persists it under "REPEAT_MODE" for
	 * getRepeatMode, and redraws the indicator.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sequential and any unknown mode reset the drawable and use the inactive tint; SHUFFLE keeps
	 * the current drawable and only switches to the active tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor,
							android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(color,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
	 * drawable, told apart only by their tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(
						ThemeAttrs.getColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor,
							android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Both modes come from getShuffleMode and getRepeatMode, which read the shared preferences
	 * first.
	 */
	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Held between onServiceConnected and onDestroy; onServiceDisconnected clears only
	 * serviceBound, so code guards on null here and uses isPlayingPlaylist to check it still plays
	 * this list.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder wraps a reference to the service; get() can yield null, which is why
			// later steps test audioService again.
			audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			updatePlayerUi();
			// A paused service that is on this list makes the elapsed time blink.
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list or an empty one simply receives this list; when it
				// already holds the same list, this screen adopts the service's instance so both
				// share the current index and playback state.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
					if (trackListAdapter != null) {
						trackListAdapter.setPlaylist(servicePlaylist);
					}
				}
				// As in refreshList, auto-play starts only if the service is stopped, or paused on
				// a different list. autoPlayTrack from the launch intent takes priority over
				// autoPlayOnLoad, and both requests are consumed even when nothing starts.
				boolean serviceIdle = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (serviceIdle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnLoad = false;
				} else if (autoPlayOnLoad) {
					if (serviceIdle) {
						playTrack(0);
					}
					autoPlayOnLoad = false;
				}
			}
			// Runs last so the indicators match the stored modes whichever branch ran above.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheBound = false;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Same binder pattern as the audio service; the cache file names are set before the
			// sync task reads the cache records.
			audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.prefetch("Audio489585_cache.dat");
			// Reconciles the rows' cache records with the files now that the service is here.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// cacheController is cleared here; audioCacheService is left as it is until onStop.
			cacheBound = false;
			cacheController = null;
		}
	};

	/**
	 * The gate for most player UI: true only when a service is held, this screen has a list, and
	 * the service's list counts as the same by isSamePlaylist.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean blinkVisible = false;
	/**
	 * Each tick flips the elapsed-time view between visible and invisible; BlinkHandler decides
	 * the timing.
	 */
	private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
						blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking()
	{
		if (blinkHandler != null) {
			blinkHandler.start();
		}
	}

	/**
	 * Stops the ticks and forces the time view visible so it never stays hidden after a pause
	 * ends; does nothing when the view has not been looked up yet.
	 */
	private void stopBlinking()
	{
		if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Pause is shown only when requested and this list is the one playing; otherwise Play is
	 * shown. Each button is looked up once and then reused.
	 */
	private void updatePlayControls(boolean showPauseIfCurrent)
	{
		boolean showPause = (showPauseIfCurrent && isPlayingPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updatePlayerUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Reset path when the service is missing or playing another list: disabled bar, zero
			// times, no_track title, no blinking, and the rows redrawn so no row is marked as
			// playing.
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayControls(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				// Details are read only once the service reports prepared; before that the bar is
				// enabled but stays at 0.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the current one only when no title is shown yet
					// or it still reads no_track, so error text and broadcast titles are not
					// overwritten.
					if (titleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String timeText = "0:00";
					// Position and duration of -1 mean unknown and display as "0:00". Example:
					// position 75000 ms is formatted by TextFormatter.formatMillis for the elapsed
					// label.
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TextFormatter.formatMillis(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(timeText);
					int duration = audioService.getDuration();
					timeText = (duration != -1)
							? TextFormatter.formatMillis(duration) : "0:00";
					setTotalTimeText(timeText);
					// While playing, positionUpdater starts a one-second refresh cycle.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags count. The service seeks only if it is playing this
						// list, but the elapsed label follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TextFormatter.formatMillis(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayControls(audioService.isPlaying());
			}
		}
	}

	/**
	 * Runs on the seek bar's handler, updates bar and label from the service, and reposts itself
	 * every second while the service is playing, so the cycle stops on pause or stop.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TextFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Created on the thread that constructs the activity and used to post dialog work onto it,
	 * including from metadata task callbacks.
	 */
	private final Handler handler = new Handler();
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app923090.Audio489585.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Captured before the swap: true when the service has no list or is on this list,
				// which decides whether the service is handed the new instance below.
				boolean samePlaylistBefore = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				// The stored modes win over those saved in the loaded file, so the user's current
				// choice survives a reload.
				Playlist.RepeatMode previousRepeatMode = getRepeatMode();
				Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
				Playlist newData = Audio489585_PlaylistManager.getCurrentPlaylist();
				if (newData != null) {
					playlist = newData;
					playlist.repeatMode = previousRepeatMode;
					playlist.shuffleMode = previousShuffleMode;
					// The service is synced before the list is redrawn, so its current track can
					// be carried into the new instance first.
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					// A loaded list is written back at once through the manager's SAVE action.
					savePlaylist();
					if (samePlaylistBefore) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev453956.app923090.Audio489585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was saved, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev453956.app923090.Audio489585.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylistBefore = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode previousRepeatMode = getRepeatMode();
				Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
				Playlist newData = Audio489585_PlaylistManager.getCurrentPlaylist();
				if (newData != null) {
					playlist = newData;
					playlist.repeatMode = previousRepeatMode;
					playlist.shuffleMode = previousShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					// No savePlaylist here: the expand intent already asked for a save after
					// expanding.
					if (samePlaylistBefore) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev453956.app923090.Audio489585.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev453956.app923090.Audio489585.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant, since valueOf throws
				// otherwise; only ERROR_EXPANDING stops the spinner, and loading or saving errors
				// change nothing on screen.
				String statusString = intent.getStringExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another screen's list are ignored so they cannot change this
			// screen's controls.
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev453956.app923090.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.STATE");
				intent.getIntExtra("com.mivorio.dev453956.app923090.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
				switch (playbackState) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayControls(false);
						stopBlinking();
						// A stopped track blanks the title, but an existing no_track text is kept.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlayerUi();
						updatePlayControls(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayControls(false);
						startBlinking();
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayControls(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
				}
				// Every state change redraws the rows so the playing marker follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev453956.app923090.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev453956.app923090.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TextFormatter.formatMillis(position));
				}
			} else if ("com.mivorio.dev453956.app923090.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped, new text only blanks
				// the title unless it already reads no_track, so a stopped player shows no stale
				// track name.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev453956.app923090.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev453956.app923090.broadcast.ERROR".equals(action)) {
				// A service error message replaces the title; a missing message leaves it
				// unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app923090.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev453956.app923090.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * A named preferences file for the mode settings, unlike getPreferences in savePosition and
	 * refreshList, which is private to this activity class.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences(
				"com.mivorio.dev453956.app923090.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * The stored name wins, defaulting to SEQUENTIAL; the playlist, service and SEQUENTIAL
	 * fallbacks apply only if the preferences object is null. A stored name that is not a constant
	 * makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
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
	 * Same lookup order as getShuffleMode, with OFF as the default and the fallback.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Context menu groups: the group id picks the action and the item id carries the row position.
	 * The first three values equal the type codes passed to setSoundWithPermission.
	 */
	static final int MENU_GROUP_RINGTONE = 1;
	static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	static final int MENU_GROUP_ALARM_SOUND = 3;
	static final int MENU_GROUP_SHARE = 4;
	static final int MENU_GROUP_TRACK_INFO_ONLY = 6;
	static final int MENU_GROUP_CACHE_AND_PLAY = 11;
	static final int MENU_GROUP_CACHE = 12;
	static final int MENU_GROUP_CANCEL = 13;
	static final int MENU_GROUP_PLAY = 14;
	static final int MENU_GROUP_PLAY_NO_CACHE = 15;
	static final int MENU_GROUP_PAUSE = 16;
	static final int MENU_GROUP_STOP = 17;
	static final int MENU_GROUP_RESTART = 18;
	static final int MENU_GROUP_DELETE_CACHED = 19;

	/**
	 * All menu flags start true; the ringtone entry additionally requires isPhone.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// No menu entries for a missing list or an invalid row, so onContextItemSelected receives
		// only valid positions from here.
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(MENU_GROUP_TRACK_INFO_ONLY, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled) {
			if (isPhone()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationMenuEnabled) {
			menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(MENU_GROUP_ALARM_SOUND, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The row position travels as the item id; -1 goes straight to super.
		int selectedPosition = item.getItemId();
		if (selectedPosition != -1) {
			switch (item.getGroupId()) {
				// Only records the item and shows the spinner; onPrepareDialog for that dialog
				// starts the right metadata task for live or stored tracks.
				case MENU_GROUP_TRACK_INFO_ONLY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selectedPosition);
						if (audioItem != null) {
							if (audioItem.type.isLiveStream()) {
								gettingTrackInfo = audioItem;
								showDialog(DIALOG_GETTING_TRACK_INFO);

							} else {
								gettingTrackInfo = audioItem;
								showDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					}
					break;
				case MENU_GROUP_RINGTONE:
					if (ringtoneMenuEnabled) {
						// Two-step permission chain: write-settings first, through the settings
						// screen when missing, then storage through setSoundWithPermission.
						if (canWriteSettings()) {
							setSoundWithPermission(1, selectedPosition);
						} else {
							requestWriteSettingsPermission(1, selectedPosition);
						}
					}
					break;
				case MENU_GROUP_NOTIFICATION_SOUND:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, selectedPosition);
						} else {
							requestWriteSettingsPermission(2, selectedPosition);
						}
					}
					break;
				case MENU_GROUP_ALARM_SOUND:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, selectedPosition);
						} else {
							requestWriteSettingsPermission(3, selectedPosition);
						}
					}
					break;
				case MENU_GROUP_SHARE:
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(selectedPosition);
							if (audioItem != null) {
								// Share text comes from buildNowPlayingText; an empty result falls
								// back to the screen's own name.
								String shareText = buildNowPlayingText(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to,
											ActivityIds.getName(this, activityId));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case MENU_GROUP_CACHE_AND_PLAY:
					if (playlist != null) {
						AudioItem autoCacheAudioItem = playlist.getItem(selectedPosition);
						if (autoCacheAudioItem != null) {
							// Live streams and items that are not cacheable are skipped. The play
							// intent carries index, player type, playlist id, manager prefix,
							// title and a PendingIntent that reloads the saved playlist, so the
							// service can start the track once the download finishes.
							if (autoCacheAudioItem.isCacheable() && !autoCacheAudioItem.type.isLiveStream()) {
								// Separate request codes from IdGenerator stop the system from
								// returning an existing PendingIntent for an equal intent, which
								// would reuse its extras.
								int requestCode = IdGenerator.nextId();
								Playlist currentPlaylist = playlist;
								String trackTitle = autoCacheAudioItem.title;
								Intent playIntent = new Intent("com.mivorio.dev453956.app923090.audio.action.PLAY", null, this,
										AudioService.class);
								playIntent.putExtra("com.mivorio.dev453956.app923090.extra.TRACK_INDEX",
										selectedPosition);
								playIntent.putExtra("com.mivorio.dev453956.app923090.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.mivorio.dev453956.app923090.extra.PLAYLIST_ID",
											currentPlaylist.id);
								}
								playIntent.putExtra("com.mivorio.dev453956.app923090.extra.PLAYLIST_MANAGER_PREFIX",
										Audio489585_PlaylistManager.getPrefix());
								if (trackTitle != null && !trackTitle.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev453956.app923090.extra.TITLE", trackTitle);
								}
								Intent loadIntent = Audio489585_PlaylistManager.createLoadIntent(this, "Audio489585_playlist.json");
								playIntent.putExtra("com.mivorio.dev453956.app923090.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this,
												IdGenerator.nextId(), loadIntent, 0));
								PendingIntent autoPlayAfterCachingIntent =
										PendingIntent.getService(this, requestCode,
										playIntent, 0);
								if (autoPlayAfterCachingIntent != null) {
									// With the cache service bound the download is called
									// directly; otherwise the same request goes out as a DOWNLOAD
									// intent with AUTOPLAY set.
									if (audioCacheService != null) {
										audioCacheService.downloadFile(autoCacheAudioItem.uri,
												false, true,
												autoPlayAfterCachingIntent);
									} else {
										Intent intentDownload = new Intent("com.mivorio.dev453956.app923090.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
										intentDownload.putExtra("com.mivorio.dev453956.app923090.extra.FROM_URI",
												autoCacheAudioItem.uri);
										intentDownload.putExtra("com.mivorio.dev453956.app923090.extra.AUTOPLAY", true);
										intentDownload.putExtra("com.mivorio.dev453956.app923090.extra.AUTOPLAY_INTENT",
												autoPlayAfterCachingIntent);
										startService(intentDownload);
									}
									getEventName();
									getActivityTitleForAnalytics();
									break;
								}
								// Reached only when the PendingIntent could not be made.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								break;
							}
						}
					}
					break;
				case MENU_GROUP_CACHE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selectedPosition);
						if (audioItem != null) {
							if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false);
								} else {
									Intent intent = new Intent("com.mivorio.dev453956.app923090.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.mivorio.dev453956.app923090.extra.FROM_URI",
											audioItem.uri);
									intent.putExtra("com.mivorio.dev453956.app923090.extra.AUTOPLAY", false);
									startService(intent);
								}
								return true;
							}
						}
					}
					break;
				case MENU_GROUP_CANCEL:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(selectedPosition);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				case MENU_GROUP_PLAY:
				case MENU_GROUP_PLAY_NO_CACHE:
					playTrack(selectedPosition);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case MENU_GROUP_PAUSE:
					// Pause and stop apply only when the service is on this list and the row is
					// its current track; for any other row nothing happens.
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(selectedPosition)) {
							audioService.playerType = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getPauseAction(),
									null,
									this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				case MENU_GROUP_STOP:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(selectedPosition)) {
							audioService.playerType = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				case MENU_GROUP_RESTART:
					if (audioService != null && playlist != null) {
						boolean updated = false;
						// For the track now playing, the service seeks to 0 and the cached
						// progress is reset; for another row only the stored progress is reset.
						// Rows are redrawn only when something changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(selectedPosition)) {
							audioService.playerType = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(
									playlist.getUri(selectedPosition), 0);
							}
							updated = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(
								playlist.getUri(selectedPosition), 0);
							updated = true;
						}
						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case MENU_GROUP_DELETE_CACHED:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selectedPosition);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev453956.app923090.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev453956.app923090.extra.FROM_URI",
										audioItem.uri);
								startService(intent);
							}
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreate(android.os.Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must come before onStart, which registers receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio489585_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated layout's own root id in place, which onToolbarSwatchReady
			// relies on when it looks up R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (activityId == -1) {
			activityId = ActivityIds.getId(this);
		}

		boolean wasGettingTrackInfo = false;
		boolean wasShowingTrackInfo = false;

		// Restores what onSaveInstanceState wrote; a restored gettingTrackInfo or open dialog
		// marks that track info was in progress.
		if (savedInstanceState != null) {
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				wasGettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play is only for a fresh launch not started from a notification; otherwise the
		// AutoPlayTrack extra is discarded too, so recreation does not restart playback.
		autoPlayOnLoad = (savedInstanceState == null && !fromNotification);
		if (!autoPlayOnLoad) {
			autoPlayTrack = -1;
		}

		// When the manager is not already loading: an expandable list is loaded, with a zero age
		// limit if track info was being shown or fetched and a one-day limit otherwise; a plain
		// list is built straight from the resource arrays and shown at once.
		if (!Audio489585_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio489585_track_types,
					R.array.Audio489585_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMilliseconds = (wasShowingTrackInfo || wasGettingTrackInfo)
						? 0L : AlarmManager.INTERVAL_DAY;
				loadPlaylist(maxAgeMilliseconds);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio489585/playlist_923090_453956_489585";
				expander = expander.fromResources(this,
						R.array.Audio489585_track_files,
						R.array.Audio489585_track_titles,
						R.array.Audio489585_track_descriptions,
						R.array.Audio489585_track_types);
				expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// A load is already running: flags are recomputed only on a fresh start, and the
			// spinner is shown when that load is an expansion.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio489585_track_types, R.array.Audio489585_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio489585_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Starts from the theme colour; onToolbarSwatchReady applies the swatch colour later.
		applyColors(Color.WHITE);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id) {
			// OK and cancel both clear showingTrackInfo, so a closed dialog is not treated as open
			// after recreation.
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(android.content.DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(android.content.DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops and forgets the metadata task, and removeDialog drops the
				// cached spinner so the next request builds a new one; when no task is set,
				// cancelling does nothing extra.
				progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(android.content.DialogInterface dialog) {
						if (trackLoadTask != null) {
							trackLoadTask.cancel(true);
							trackLoadTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Filled only while showingTrackInfo is set. Each section's heading, divider and text
			// are shown together when its string is non-empty and all hidden otherwise; a missing
			// title shows track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String text = (trackInfoTitle != null && trackInfoTitle.length() > 0)
							? trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(text);
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final android.widget.ScrollView scrollView = (android.widget.ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog's views are laid
							// out; before layout there is no content height to scroll into.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Preparing the spinner starts the fetch. A live stream is queried only if its uri
			// differs from lastBadHtml; an empty answer is remembered, so asking again for that
			// stream shows empty info without another fetch.
			final AudioItem audioItem = gettingTrackInfo;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (isNewHtml(audioItem.uri)) {
						gettingTrackInfo = audioItem;
						TrackResultListener callback = new TrackResultListener() {
							@Override
							public void onTaskFinished(AudioItem metadata, TrackResult result) {
								if (result == TrackResult.empty()) {
									lastBadHtml = audioItem.uri;
								}
								showTrackInfo(audioItem, null, result);
							}
						};
						StreamMetadataTask streamMetadataTask = new StreamMetadataTask(callback);
						trackLoadTask = streamMetadataTask;
						streamMetadataTask.execute(audioItem.uri);
					} else {
						showTrackInfo(audioItem, null, TrackResult.empty());
					}
				} else {
					gettingTrackInfo = audioItem;
					TrackResultListener callback = new TrackResultListener() {
						@Override
						public void onTaskFinished(AudioItem metadata, TrackResult result) {
							showTrackInfo(audioItem, metadata, result);
						}
					};
					// Asset tracks are opened as file descriptors at folder/uri inside the app
					// assets; an IOException clears the task state and shows empty info instead.
					if (audioItem.isAsset()) {
						AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
						trackLoadTask = assetMetadataTask;
						try {
							String trackPath = audioItem.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								trackPath = folder + "/" + trackPath;
							}
							assetMetadataTask.execute(getAssets().openFd(trackPath));
						} catch (java.io.IOException ex) {
							ex.printStackTrace();
							trackLoadTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(audioItem, null, TrackResult.empty());
									}
								});
							}
						}
					} else {
						// Other stored tracks go to RemoteMetadataTask with their uri.
						RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(
								callback);
						trackLoadTask = remoteMetadataTask;
						remoteMetadataTask.execute(audioItem.uri);
					}
				}
			} else {
				// With no item, the spinner is removed and a toast shown through a posted
				// runnable, after this prepare call has returned.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio489585.this, R.string.unable_to_get_track_info,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE makes this
	 * false.
	 */
	private boolean isPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Null uris count as not new, so no fetch starts for them.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * True only when the cache service is bound and the file at its computed path exists on disk.
	 */
	private boolean isCachedFilePresent(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * With stream metadata, the title becomes the item title, a blank line, then the current song.
	 * The shoutcast block lists online status (status != 0), current and unique listeners, peak,
	 * max and bitrate. Artist, album and year come from the file's tags in metadata ("" when
	 * none), and the description comes from the item.
	 */
	private void fillTrackInfo(AudioItem audioItem, AudioItem metadata, TrackResult trackResult)
	{
		String shoutcastText;
		if (trackResult != null && trackResult != TrackResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = (trackResult.getStreamTitle().length() > 0)
					? audioItem.title + lineSeparator + lineSeparator + trackResult.getStreamTitle()
					: audioItem.title;
			shoutcastText = getString((trackResult.status != 0)
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)
					+ lineSeparator + getString(R.string.metadata_current_listeners,
							trackResult.currentListeners, trackResult.uniqueListeners)
					+ lineSeparator + getString(R.string.metadata_peak_listeners, trackResult.peakListeners)
					+ lineSeparator + getString(R.string.metadata_max_listeners, trackResult.maxListeners)
					+ lineSeparator + getString(R.string.metadata_bitrate, trackResult.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Missing tags become "" so onPrepareDialog hides those sections rather than showing null.
		trackInfoArtist = (metadata != null && metadata.artist != null) ? metadata.artist : "";
		trackInfoAlbum = (metadata != null && metadata.album != null) ? metadata.album : "";
		trackInfoYear = (metadata != null && metadata.year != null) ? metadata.year : "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Task state is cleared at once, which may be on the callback's thread; the dialog swap is
	 * posted to the handler, removing the spinner, filling the fields, resetting the scroll to the
	 * top and showing the info dialog.
	 */
	private void showTrackInfo(final AudioItem audioItem, final AudioItem metadata, final TrackResult trackResult)
	{
		trackLoadTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(audioItem, metadata, trackResult);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	// Hands the freshly loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareSync();
				// If the service's list matches neither the current list nor the new one, the
				// service is left untouched. Otherwise its current track is located in the new
				// list: the index is kept while the item there is still the service's current
				// item, else the item is searched by identity and then by uri. Example: a service
				// on index 3 whose item now sits at 5 makes 5 current.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
									audioService.getCurrentItem())) {
						AudioItem currentTrackItem = audioService.getCurrentItem();
						if (currentTrackItem != null) {
							trackIndex = newPlaylist.indexOf(currentTrackItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentTrackItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes the service's playback state before being handed over; a
				// service with no list just receives the new one.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saved here unless the manager is already saving, so two saves do not overlap.
		if (playlistExpandable
				&& !Audio489585_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The cache table is saved while the service is still bound.
		AudioCacheService.saveCache(this, audioCacheService);
		// Both services are unbound and the receivers unregistered and nulled so onStart binds and
		// registers them again; cached views are dropped because the next start looks them up
		// anew.
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running metadata fetch so its callback does not try to show dialogs on a
		// finished activity.
		if (trackLoadTask != null) {
			trackLoadTask.cancel(true);
			trackLoadTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Runs off the UI thread and brings each tracked row's cache record in line with the files and
	 * the service; the return value says whether any row icon needs redrawing.
	 */
	final class CacheSyncTask
			extends AsyncTask<Object, Boolean, Boolean> {
		@Override
		protected Boolean doInBackground(Object[] args) {
			boolean updatedIcons = false;
			if (playlist != null && audioCacheService != null) {
				// When caching is not allowed, cached files count as unavailable, so their rows
				// are marked not downloaded.
				boolean canUseConnection = NetworkUtil.isCacheAllowed();
				boolean canUseCellConnection = NetworkUtil.isAutoDownloadAllowed();
				if (audioService != null) {
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentTrack = (isPlayingPlaylist)
							? audioService.getCurrentItem()
							: AudioItem.empty();
					int size = playlist.size();
					for (int i = 0; i < size; i++) {
						// Checked on every row so the cancel in onStop ends the pass early.
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isTrackPlaying = item.isSameAs(currentTrack);
							if (audioCacheService.isTracked(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);
								// A row flagged cached loses the flag if its file is gone; a
								// DOWNLOADED row not yet flagged gains it if the file exists, else
								// falls back to NONE.
								if (cacheItem.cached) {
									boolean fileAvailable = canUseConnection
											&& isCachedFilePresent(url);
									if (!fileAvailable) {
										audioCacheService.setDownloaded(url, false);
										updatedIcons = true;
									}
								} else {
									if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										boolean fileAvailable = canUseConnection
												&& isCachedFilePresent(url);
										if (fileAvailable) {
											audioCacheService.setDownloaded(url, true);
										} else {
											audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
										}
										updatedIcons = true;
									}
								}
								CacheItem.CacheStatus cacheStatus = cacheItem.status;
								// QUEUED rows start downloading only when auto-download is allowed
								// and the item is cacheable and not live; PLAYING or STREAMING
								// rows that are not the service's current track become STOPPED.
								if (canUseCellConnection && cacheStatus == CacheItem.CacheStatus.QUEUED) {
									if (item.isCacheable()) {
										if (!item.type.isLiveStream()) {
											audioCacheService.download(item.uri, false);
										}
									}
								} else if (cacheStatus == CacheItem.CacheStatus.PLAYING
										|| cacheStatus == CacheItem.CacheStatus.STREAMING) {
									if (!isPlayingPlaylist || !isTrackPlaying) {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
										updatedIcons = true;
									}
								}
							}
							// The service's current track on this list gets STREAMING, PLAYING or
							// PAUSED from the service; a stopped service leaves its status
							// unchanged.
							if (isPlayingPlaylist && isTrackPlaying) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
									}
									updatedIcons = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
									updatedIcons = true;
								}
							}
						}
					}
				} else {
					int size = playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (audioCacheService.isTracked(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);
								if (cacheItem.cached) {
									boolean fileAvailable = canUseConnection
											&& isCachedFilePresent(url);
									if (!fileAvailable) {
										audioCacheService.setDownloaded(url, false);
										updatedIcons = true;
									}
								} else {
									if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										boolean fileAvailable = canUseConnection
												&& isCachedFilePresent(url);
										if (fileAvailable) {
											audioCacheService.setDownloaded(url, true);
										} else {
											audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
										}
										updatedIcons = true;
									}
								}
							}
						}
					}
				}
			}
			return updatedIcons;
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Boolean updatedIcons) {
			// Redraws only for a pass that finished and changed something.
			if (!isCancelled()) {
				if (updatedIcons) {
					if (recyclerView != null) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * If the menu does not exist yet, the request is remembered and onCreateOptionsMenu replays
	 * it.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress_action);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	private void savePosition()
	{
		if (layoutManager != null) {
			// The first fully visible row is stored; NO_POSITION falls back to 0. Player state and
			// current track are stored alongside when a playlist exists.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Row to auto-play from the launch intent's "AutoPlayTrack" extra; -1 means none, and
	 * refreshList or onServiceConnected resets it after use.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Publishes this list to the manager before sending SAVE; the PLAYLIST_SAVED reply changes
	 * nothing on screen.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev453956.app923090.Audio489585.PlaylistManager.action.SAVE",
				null,
				this,
				Audio489585_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILENAME", "Audio489585_playlist.json");
		Audio489585_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	@Override
	protected void onToolbarSwatchReady(int swatch, int titleColor)
	{
		// -1 means no swatch, leaving the bar background as it is; the controls are recoloured
		// with titleColor either way.
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(titleColor);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Checks the sub-menu entry for the stored mode; for repeat, OFF is the default
				// when the mode matches no case.
				int modeMenuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeMenuItem = subMenu.findItem(modeMenuId);
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int modeMenuId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						modeMenuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						modeMenuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeMenuId = R.id.repeat_mode_all;
						break;
				}
				MenuItem modeMenuItem = subMenu.findItem(modeMenuId);
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean combinedResult = false;
		boolean localResult = false;
		switch (item.getItemId()) {
			// Shuffle entries leave localResult false, so the value returned comes from super;
			// repeat entries count as handled only when a playlist exists.
			case R.id.shuffle_mode_on:
				localResult = false;
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				localResult = false;
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				localResult = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					localResult = true;
				}
				break;
			case R.id.repeat_mode_single:
				localResult = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					localResult = true;
				}
				break;
			case R.id.repeat_mode_all:
				localResult = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					localResult = true;
				}
				break;
			case R.id.refresh:
				// Refresh stores the scroll position first, then rebuilds the list from the
				// resources.
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				localResult = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				localResult = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				localResult = true;
				break;
			case R.id.share: {
					String nowPlayingText = "";
					// Share prefers the service's now-playing text once it is prepared, ignoring
					// no_track, and appends the uri for a remote item. Without a prepared service
					// it falls back to this list's current item, and finally to the screen's name.
					if (audioService != null && audioService.isPrepared()) {
						String titleText = audioService.getNowPlayingText();
						if (titleText != null) {
							if (titleText.length() > 0) {
								if (!titleText.equals(getString(R.string.no_track))) {
									nowPlayingText = getString(R.string.listening_to,
											titleText);
								}
							}
						}
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							if (audioItem.isRemote()) {
								if (nowPlayingText.length() > 0) {
									nowPlayingText += " ";
								}
								nowPlayingText += audioItem.uri;
							}
						}
					} else if (playlist != null) {
						int playlistIndex = playlist.getCurrentIndex();
						if (playlistIndex != -1) {
							AudioItem audioItem =
									playlist.getCurrentItem();
							nowPlayingText =
									buildNowPlayingText(audioItem);
						}
					}
					if (nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.listening_to,
								ActivityIds.getName(this, activityId));
					}
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
							nowPlayingText);
					startActivity(shareIntent);
					localResult = true;
				} break;
		}
		if (!localResult) {
			if (!super.onOptionsItemSelected(item)) {
				combinedResult = false;
			} else {
				combinedResult = true;
			}
		} else {
			combinedResult = true;
		}
		return combinedResult;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share entry is pinned to the action bar with its icon when enabled and removed
		// otherwise.
		boolean iconInActionbar = shareActionEnabled;
		if (iconInActionbar) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (iconInActionbar) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh entry is kept only for lists that need it; a spinner requested earlier is
		// started now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) { // If we need a progress circle, set it up.
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
}
