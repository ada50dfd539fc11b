/*
 * Shows a podcast's tracks in a list and drives playback, caching, sharing and system-sound
 * setting for them through bound services and local broadcasts. onCreate builds the playlist from
 * resource arrays or asks the playlist manager service to load or expand it. onStart binds the
 * audio and cache services and registers four receivers, and onStop undoes all of that. When a
 * service connects, the playlist is synced with the player and CacheSyncTask reconciles cache
 * status in the background. The track info flow runs through dialog 3, a metadata task and
 * prepareTrackInfo, which then shows dialog 2.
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

/**
 * The activity is its own listener for the control buttons, for row clicks and for row context
 * menus, so the adapter and views call back into the methods below.
 */
public class Podcast35935 extends MivorioActivity
    implements View.OnClickListener, ItemActionListeners.ItemClickListener,
      ItemActionListeners.ItemMenuListener, TrackListAdapter.AdapterClickListener,
      TrackListAdapter.AdapterMenuListener {

  /**
   * Static, so its value is shared by every instance; while true, the context menu offers the
   * download entries for remote tracks that are not yet cached.
   */
  private static boolean downloadOptionsEnabled = true;
  /**
   * Shared checker that isParentReachable asks, passing this activity and the key "material".
   */
  private static MivorioActivity.NavigationChecker parentChecker =
      new MivorioActivity.NavigationChecker();

  /**
   * Set only by audioConnection and cleared in onDestroy; it stays null until the bind completes,
   * so every use below checks it first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set true by cacheConnection once the cache service is reachable, and set false on disconnect
   * or in onStop.
   */
  private boolean cacheServiceBound;
  /**
   * Set in onStart before binding so a second onStart does not start and bind again while the
   * first bind is pending; onStop unbinds only when this is set.
   */
  private boolean cacheServiceStarted;
  private AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver cacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Holds the most recent CacheSyncTask; startCacheSync overwrites it on each call, and onStop
   * cancels the task held here.
   */
  private CacheSyncTask playlistSyncTask;
  private View trackInfoView;
  /**
   * Scroll offset of the description in the info dialog; it is saved with the instance state and
   * restored by a posted scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Text for the info dialog sections. prepareTrackInfo fills these fields, onPrepareDialog reads
   * them, and they are saved and restored across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being loaded under progress dialog 3; it is saved as a parcelable, and its
   * presence after a restore counts as a track info request in progress.
   */
  AudioItem pendingTrackItem;
  /**
   * Running metadata task; it is cancelled with interruption by the progress dialog's cancel
   * listener and in onDestroy.
   */
  TrackLoadTask trackInfoTask;
  /**
   * URI of the last live stream whose metadata came back empty, so isNewBadHtml can skip
   * refetching it; volatile makes a write from any thread visible to the main thread.
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist is loaded and expanded through the playlist manager rather than built
   * directly; it controls saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or adapter refresh starts track 0, then clears the
   * flag.
   */
  private boolean startPlaybackPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private MenuItem refreshMenuItem;

  /**
   * True if the refresh spinner should start as soon as the refresh action exists.
   */
  private boolean refreshProgressActive;

  /**
   * True if the options menu shows a refresh action.
   */
  private boolean needRefreshAction;

  /**
   * True while the info dialog (id 2) is meant to be visible; it gates filling that dialog and
   * saving its scroll offset.
   */
  boolean showingTrackInfo;
  /**
   * The list shown and, when adopted in audioConnection, the very instance the audio service
   * plays, so index and state changes are shared.
   */
  private Playlist playlist;
  private AudioCacheController adapterSource;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private int toolbarSwatch;
  /**
   * Last text passed to showTrackTitle; it is saved so onCreate can show it again after
   * recreation.
   */
  private String statusText;
  /**
   * -1 means not yet chosen; onCreate fills it from ActivityIds.getId, and the share fallbacks
   * pass it to ActivityIds.getName.
   */
  int accentColor = -1;
  /**
   * Sound request waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, -1 none. It
   * is set with pendingItemIndex and cleared together with it.
   */
  private int pendingRequestCode = -1;
  /**
   * Playlist index of the track waiting to become a system sound; -1 means none.
   */
  private int pendingItemIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast reused by setRepeatMode, so repeated taps replace the visible text rather than
   * queueing new toasts.
   */
  private Toast toast = null;
  private int pendingSeekPosition = -536870913;
  private int pendingPositionHint = -536870913;
  /**
   * serviceBound follows the connection callbacks; serviceBindRequested records that bindService
   * was called, so onStop unbinds exactly once per bind.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * The context menu handlers for ringtone, notification and alarm act only while the matching
   * flag is true.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  /**
   * shareEnabled adds the per-track share entry to the context menu; shareMenuEnabled keeps the
   * options menu share action, otherwise that action is removed.
   */
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Visibility applied on the next blink; blinkTimer flips it after each run.
   */
  private boolean timeTextVisible = false;
  /**
   * Created on the thread that builds the activity; it posts dialog and field updates from
   * metadata callbacks into the next UI cycle.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Read from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed once by
   * the service connection or refreshListAdapter and then reset to -1.
   */
  private int autoPlayTrackIndex = -1;

  /**
   * Handles the audio service bind: it settles which playlist object the player and this screen
   * share, starts a cache sync, then runs any pending autoplay.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder carries a reference to the service; a null result is covered by the
      // audioService null check below.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      hasPlayerControls();
      if (playlist != null && audioService != null) {
        Playlist playerList = audioService.getPlaylist();
        // A player holding a non-empty list is joined only when it is the same playlist, and then
        // its instance replaces ours; a different non-empty list is left playing untouched.
        if (playerList != null && playerList.size() != 0) {
          if (playlist.isSamePlaylist(playerList)) {
            // Adopting the service's instance keeps the current index and playback state identical
            // on both sides.
            playlist = playerList;
            audioService.playerType = 2;
            audioService.setAutoResume(isCacheEnabled());
            isCacheEnabled();
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              // The adapter is pointed at the adopted instance so rows reflect the player's index
              // and state.
              adapter.setPlaylist(playerList);
            }
          }
        } else {
          // The player has no tracks, so this screen's playlist becomes the service's list.
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setAutoResume(isCacheEnabled());
        }
        isCacheEnabled();
        // Runs after the playlist is settled so the sync sees the service's current item.
        startCacheSync();
        // A pending autoplay index wins over startPlaybackPending; both are cleared so playback
        // starts once. For example, AutoPlayTrack 3 plays index 3, and track 0 is not also
        // started.
        if (autoPlayTrackIndex >= 0) {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          startPlaybackPending = false;
        } else if (startPlaybackPending) {
          playTrack(0);
          startPlaybackPending = false;
        }
      }
      // Triggers onPrepareOptionsMenu so the go-to-current-track item reflects the newly bound
      // player.
      supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; the audioService reference stays until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Handles the cache service bind: it names the cache files, feeds the adapter and starts a sync;
   * a disconnect detaches the adapter.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      // These are the same two file names that AudioCacheServiceReceiver accepts in its LOADED
      // branch before resyncing.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.prefetch("Podcast35935_cache.dat");
      isCacheEnabled();
      // If the player is already on this playlist, auto resume is switched on for it.
      if (audioService != null && playlist != null
          && playlist.isSamePlaylist(audioService.getPlaylist())) {
        audioService.setAutoResume(true);
      }
      TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        // With the controller set, rows can read download and playback status from the cache.
        adapter.setCacheController(audioCacheService);
      }
      // A sync is started here too, since the cache service may connect after the audio service.
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      adapterSource = null;
      isCacheEnabled();
      TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheController(null);
      }
    }
  };

  // Toggles the visibility of the current time text
  private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (timeTextVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        // The state flips after it is applied, so successive runs alternate. Starting from false,
        // the first run hides the text and the next shows it.
        timeTextVisible = !timeTextVisible;
      }
    }
  });

  // Updates the seek bar and time text once a second while playing
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          // A position of -1 means the player has none; the bar still receives -1 and the text
          // shows "0:00".
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            showCurrentTime(TextFormatter.formatMillis(position));
          } else {
            seekBar.setProgress(position);
            showCurrentTime("0:00");
          }
          // The runnable reposts itself every 1000 ms only while playing, so pausing ends the loop
          // and a new post is needed to restart it.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }
        hasPlayerControls();
      }
    }
  };

  /**
   * These helpers return fixed values, so every caller that branches on them always takes the same
   * branch.
   */
  private static boolean hasPlayerControls() {
    return false;
  }

  private static boolean isCacheEnabled() {
    return true;
  }

  private static boolean showsNowPlayingText() {
    return false;
  }

  private static boolean autoPlayOnLoad() {
    return false;
  }

  private static Playlist.RepeatMode defaultRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Yields "podcast_event".
   */
  private static String getAnalyticsEventName() {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * True only when the bound service holds a list that isSamePlaylist reports as ours; prev, next
   * and the audio receiver rely on this test.
   */
  private boolean isPlaylistActive() {
    return audioService != null && playlist != null
        && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Generates a play intent for the specified track.
   *
   * @param currentTrackIndex the index of the track to play
   * @param title a title to associate with the intent
   * @param requestId a request code for the intent
   * @return The pending intent
   */
  static PendingIntent buildPlayIntent(Context context, Playlist playlist,
                                       int currentTrackIndex, String title, int requestId) {
    // The service intent carries the track index, player type 2, the playlist id when there is a
    // playlist, the manager's action prefix, a non-empty title, and a nested PendingIntent that
    // reloads the saved playlist file.
    Intent intent = new Intent("com.mivorio.dev453956.app923090.audio.action.PLAY", null, context,
        AudioService.class);
    intent.putExtra("com.mivorio.dev453956.app923090.extra.TRACK_INDEX", currentTrackIndex);
    intent.putExtra("com.mivorio.dev453956.app923090.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      intent.putExtra("com.mivorio.dev453956.app923090.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra("com.mivorio.dev453956.app923090.extra.PLAYLIST_MANAGER_PREFIX",
        Podcast35935_PlaylistManager.getActionPrefix());
    if (title != null && !title.isEmpty()) {
      intent.putExtra("com.mivorio.dev453956.app923090.extra.TITLE", title);
    }
    Intent loadIntent = Podcast35935_PlaylistManager.createLoadIntent(context,
        "Podcast35935_playlist.json");
    // A fresh request code from IdGenerator keeps this PendingIntent distinct from earlier ones.
    // With flags 0, a match with an equal intent and the same code would return the existing
    // PendingIntent with its old extras.
    PendingIntent loadPendingIntent = PendingIntent.getService(context,
        IdGenerator.nextId(), loadIntent, 0);
    intent.putExtra("com.mivorio.dev453956.app923090.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
    // The caller supplies requestId; onContextItemSelected passes a fresh IdGenerator id for the
    // same reason.
    return PendingIntent.getService(context, requestId, intent, 0);
  }

  /**
   * Gets a short description for the currently playing track.
   *
   * @param track the currently playing track
   * @return The short description
   */
  private String describeTrack(AudioItem track) {
    // Builds "title (album, artist, date) uri", leaving out empty parts. For example, title "Ep
    // 1", album "Show", no artist and a parseable year give "Ep 1 (Show, <formatted date>) "
    // followed by the uri.
    String info = null;
    if (track != null) {
      String title = track.title;
      if (title != null && title.length() > 0) {
        String album = track.album;
        String artist = track.artist;
        String year = track.year;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        // The bracket is opened only if at least one of album, artist or year is non-empty. A year
        // that DateParser cannot parse is dropped, so a track with only such a year gets "Ep 1
        // ()".
        if (haveAlbum || haveArtist || haveYear) {
          String bracketedInfo = title + " (";
          if (haveAlbum) {
            bracketedInfo += album;
            if (haveArtist) {
              bracketedInfo += ", " + artist;
            }
            if (haveYear) {
              Date date = DateParser.parse(year);
              if (date != null) bracketedInfo += ", " + DateUtils.formatDateTime(this, date.getTime(),
                  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (haveArtist) {
            bracketedInfo += artist;
            if (haveYear) {
              Date date = DateParser.parse(year);
              if (date != null) bracketedInfo += ", " + DateUtils.formatDateTime(this, date.getTime(),
                  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (haveYear) {
            // year only
            Date date = DateParser.parse(year);
            if (date != null) bracketedInfo += DateUtils.formatDateTime(this, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
          bracketedInfo += ")";
          title = bracketedInfo;
        }

        // The uri is always appended after the title and a space; string concatenation turns a
        // null uri into the text "null".
        info = "";
        if (title.length() > 0) {
          info += title + " ";
        }
        info += track.uri;
      } else {
        // No title so use the track URI
        String trackUri = track.uri;
        // With no title, the text is only the uri when that is non-empty; otherwise info stays
        // null and becomes "" below.
        if (trackUri != null && trackUri.length() > 0) {
          info = track.uri;
        }
      }
    }
    if (info == null) {
      info = "";
    }
    // The gathered text is always wrapped in the listening_to resource string.
    return getString(R.string.listening_to, info);
  }

  @Override
  public void onItemClick(int trackIndex) {
    // Negative indices are ignored.
    if (trackIndex < 0) {
      return;
    }
    Intent intent = new Intent(this, Podcast35935_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", trackIndex);
    // The playlist is published through the manager's static setter before launch, so the episode
    // screen can resolve TRACK_INDEX against it.
    Podcast35935_PlaylistManager.setCurrentPlaylist(playlist);
    // The launcher runs through AdLoader.showThenRun, so an ad may be shown before the episode
    // screen opens.
    AdLoader.showThenRun(this, new IntentLauncher(this, intent));
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index) {
    // Each entry's group id names the action and its item id carries the track index;
    // onContextItemSelected decodes both, so the group constants must match the ones declared
    // there.
    if (playlist != null && playlist.isValidIndex(index)) {
      final int kShareGroupId = 4;
      final int kDownloadAndPlayGroupId = 11;
      final int kDownloadGroupId = 12;
      final int kCancelDownloadGroupId = 13;
      final int kStreamGroupId = 14;
      final int kPlayGroupId = 15;
      final int kPauseGroupId = 16;
      final int kStopGroupId = 17;
      final int kRewindGroupId = 18;
      final int kDeleteGroupId = 19;
      AudioItem track = playlist.getItem(index);
      if (track != null) {
        menu.setHeaderTitle(track.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // With no cache service bound, only the share entry can be added.
      if (audioCacheService != null) {
        boolean playingThisTrack = audioService != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
        // Remote tracks that are neither local files nor cached get download, stream and transport
        // entries; every other track falls to the play, pause and delete branch below.
        if (track != null && track.isRemote() && !track.isLocalFile()
            && !audioCacheService.hasEntry(track.uri)) {
          // Stream only
          if (downloadOptionsEnabled) {
            String trackUri = track.uri;
            // Download is hidden while the track is queued, downloading, downloaded or playing.
            // Any other status, including none, stopped or paused, allows it.
            boolean nonDownloadableStatus =
                audioCacheService != null
                    && (audioCacheService.getStatus(trackUri) == CacheItem.CacheStatus.QUEUED
                    || audioCacheService.getStatus(trackUri) == CacheItem.CacheStatus.DOWNLOADING
                    || audioCacheService.getStatus(trackUri) == CacheItem.CacheStatus.DOWNLOADED
                    || audioCacheService.getStatus(trackUri) == CacheItem.CacheStatus.PLAYING);
            boolean downloadable = !nonDownloadableStatus;
            if (downloadable) {
              // Only download and play if not streaming
              if (audioCacheService.getStatus(track.uri) != CacheItem.CacheStatus.STREAMING) {
                menu.add(kDownloadAndPlayGroupId, index, 0,
                    R.string.audio_context_menu_download_and_play);
              }
              menu.add(kDownloadGroupId, index, 0, R.string.audio_context_menu_download);
            }
          }
          String trackFilePath = track.uri;
          // Cancel is offered only while a download is actually running, not while it is queued.
          boolean downloading =
              audioCacheService != null
                  && audioCacheService.getStatus(trackFilePath) == CacheItem.CacheStatus.DOWNLOADING;
          if (downloading) {
            menu.add(kCancelDownloadGroupId, index, 0,
                R.string.audio_context_menu_cancel_download);
          }
          String trackUri = track.uri;
          // Stream is hidden while streaming, downloading, downloaded or playing. A queued track
          // can still be streamed, for example.
          boolean nonStreamableStatus =
              audioCacheService != null
                  && (audioCacheService.getStatus(trackUri) == CacheItem.CacheStatus.STREAMING
                  || audioCacheService.getStatus(trackUri) == CacheItem.CacheStatus.DOWNLOADING
                  || audioCacheService.getStatus(trackUri) == CacheItem.CacheStatus.DOWNLOADED
                  || audioCacheService.getStatus(trackUri) == CacheItem.CacheStatus.PLAYING);
          boolean streamable = !nonStreamableStatus;
          if (streamable) {
            menu.add(kStreamGroupId, index, 0, R.string.audio_context_menu_stream);
          }
          // A row counts as selected only when the service plays our playlist and this row is its
          // current index.
          boolean currentlySelected = playingThisTrack && playlist.isCurrentIndex(index);
          if (currentlySelected && audioService.isPlaying()) {
            menu.add(kPauseGroupId, index, 0, R.string.audio_context_menu_pause);
          }
          // Stop appears when the track is playing or paused; rewind also requires a position
          // above zero.
          if (currentlySelected && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(kStopGroupId, index, 0, R.string.audio_context_menu_stop);
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(kRewindGroupId, index, 0, R.string.audio_context_menu_rewind);
            }
          } else if (audioCacheService.getProgress(track.uri) > 0) {
            // Offer to rewind even if not current selection, so user can
            // remove a bookmark
            menu.add(kRewindGroupId, index, 0, R.string.audio_context_menu_rewind);
          }
        } else {
          boolean currentlySelected = playingThisTrack && playlist.isCurrentIndex(index);
          // This branch reads the playlist's stored state rather than querying the service.
          AudioService.PlaybackState state = playlist.state;
          // Play is offered unless this row is current and already Playing; a Preparing current
          // row still gets play alongside pause.
          if (!currentlySelected || state != AudioService.PlaybackState.Playing) {
            menu.add(kPlayGroupId, index, 0, R.string.audio_context_menu_play);
          }
          if (currentlySelected) {
            if (state == AudioService.PlaybackState.Playing
                || state == AudioService.PlaybackState.Preparing) {
              menu.add(kPauseGroupId, index, 0, R.string.audio_context_menu_pause);
            }
            if (state != AudioService.PlaybackState.Stopped) {
              menu.add(kStopGroupId, index, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(kRewindGroupId, index, 0, R.string.audio_context_menu_rewind);
            }
          } else if (audioCacheService.getProgress(track.uri) > 0) {
            // Offer to rewind even if not current selection, so user can
            // remove a bookmark
            menu.add(kRewindGroupId, index, 0, R.string.audio_context_menu_rewind);
          }
          // Delete appears only if the cache holds an entry for this uri.
          if (track != null && audioCacheService.hasEntry(track.uri)) {
            menu.add(kDeleteGroupId, index, 0, R.string.audio_context_menu_delete);
          }
        }
      }
      if (shareEnabled) {
        menu.add(kShareGroupId, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast35935_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The possible parent activities come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared checker with this activity and the key "material".
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request 50 comes back from the write-settings screen opened by requestWriteSettings. When
    // the permission is now held and a sound request is pending, the flow moves on to the storage
    // permission step; otherwise the pending request is dropped.
    if (requestCode == 50) {
      if (canWriteSystemSettings()) {
        if (pendingRequestCode != -1 && pendingItemIndex != -1) {
          applySoundWithPermission(pendingRequestCode, pendingItemIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingItemIndex = -1;
      }
    }
    // The result is passed to super in every case.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // The play button always hands our playlist to the service first, even when it is null,
          // and then starts at the playlist's current index, or 0 without a playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          Intent intent = new Intent(audioService.getPlayAction(), null,
              this, audioService.getClass());
          intent.putExtra("com.mivorio.dev453956.app923090.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev453956.app923090.extra.PLAYER_TYPE", 2);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null,
              this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null,
              this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // When the service plays our list it moves the track itself; otherwise only the local
        // index moves and the rows are redrawn, and without a playlist a toast is shown.
        if (isPlaylistActive()) {
          startService(new Intent(audioService.getPreviousAction(), null,
              this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlaylistActive()) {
          startService(new Intent(audioService.getNextAction(), null,
              this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode currentMode = getShuffleMode();
        boolean enable = currentMode == Playlist.ShuffleMode.SEQUENTIAL;
        if (enable) {
          Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
          String feedback = getString(R.string.audio_shuffle_is_on);
        } else {
          Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
          String feedback = getString(R.string.audio_shuffle_is_off);
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Without a playlist the mode
        // counts as OFF, so a tap sets ONE_TRACK on the service and in preferences only.
        Playlist.RepeatMode oldMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (oldMode) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
          default:
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int kRingtoneGroupId = 1;
    final int kNotificationGroupId = 2;
    final int kAlarmGroupId = 3;
    final int kShareGroupId = 4;
    final int kGetTrackInfoGroupId = 6;
    final int kDownloadAndPlayGroupId = 11;
    final int kDownloadGroupId = 12;
    final int kCancelDownloadGroupId = 13;
    final int kStreamGroupId = 14;
    final int kPlayGroupId = 15;
    final int kPauseGroupId = 16;
    final int kStopGroupId = 17;
    final int kRewindGroupId = 18;
    final int kDeleteGroupId = 19;
    // Item ids, actually
    int index = item.getItemId();
    // An id of -1 is not a track entry, so it goes to super.
    if (index != -1) {
      switch (item.getGroupId()) {
        // Sound groups check the system write-settings permission first. Without it, the settings
        // screen is opened and onActivityResult continues; with it, the storage permission step
        // runs. When the flag is off, the break still reaches the final return true.
        case kRingtoneGroupId:
          if (ringtoneEnabled) {
            if (!canWriteSystemSettings()) {
              requestWriteSettings(1, index);
            } else {
              applySoundWithPermission(1, index);
            }
            return true;
          }
          break;
        case kNotificationGroupId:
          if (notificationEnabled) {
            if (!canWriteSystemSettings()) {
              requestWriteSettings(2, index);
            } else {
              applySoundWithPermission(2, index);
            }
            return true;
          }
          break;
        case kAlarmGroupId:
          if (alarmEnabled) {
            if (!canWriteSystemSettings()) {
              requestWriteSettings(3, index);
            } else {
              applySoundWithPermission(3, index);
            }
            return true;
          }
          break;
        // The share text comes from describeTrack; if that is empty, a listening_to line with the
        // app name built from accentColor is used instead.
        case kShareGroupId:
          if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem track = playlist.getItem(index);
              if (track != null) {
                String message = describeTrack(track);
                if (message.length() == 0) {
                  message = getString(R.string.listening_to, ActivityIds.getName(this, accentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
              return true;
            }
          }
          break;
        // A pending play intent is handed to the download so playback can start once the file is
        // cached. The bound service is called directly; otherwise a DOWNLOAD intent with AUTOPLAY
        // true goes to the cache service. Live streams and non-remote tracks are skipped.
        case kDownloadAndPlayGroupId:
          if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null && track.isRemote() && !track.type.isLiveStream()) {
              int intentRequestId = IdGenerator.nextId();
              PendingIntent playIntent = buildPlayIntent(this, playlist, index,
                  track.title, intentRequestId);
              if (playIntent != null) {
                if (audioCacheService != null) {
                  audioCacheService.downloadFile(track.uri, false, true, playIntent);
                } else {
                  Intent downloadIntent = new Intent(
                      "com.mivorio.dev453956.app923090.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev453956.app923090.extra.FROM_URI", track.uri);
                  downloadIntent.putExtra("com.mivorio.dev453956.app923090.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.mivorio.dev453956.app923090.extra.AUTOPLAY_INTENT",
                      playIntent);
                  startService(downloadIntent);
                }
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
                // A null PendingIntent only raises the toast; the event is still reported as
                // handled.
                return true;
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
              return true;
            }
          }
          break;
        // This is the same download path as above, but without autoplay and without a play intent.
        case kDownloadGroupId:
          if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null && track.isRemote() && !track.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(track.uri, false);
              } else {
                Intent downloadIntent = new Intent(
                    "com.mivorio.dev453956.app923090.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev453956.app923090.extra.FROM_URI", track.uri);
                downloadIntent.putExtra("com.mivorio.dev453956.app923090.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
              return true;
            }
          }
          break;
        // Stream and play share playTrack, which resumes from the cache's stored progress when it
        // is zero or more.
        case kStreamGroupId:
        case kPlayGroupId:
          playTrack(index);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        case kCancelDownloadGroupId:
          if (playlist != null && audioCacheService != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
              audioCacheService.cancelDownload(track.uri);
            }
          }
          break;
        // Pause and stop act only when this row is the service's current track on our playlist.
        case kPauseGroupId:
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.playerType = 2;
            audioService.setAutoResume(true);
            startService(new Intent(audioService.getPauseAction(), null,
                Podcast35935.this, audioService.getClass()));
          }
          break;
        case kStopGroupId:
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.playerType = 2;
            audioService.setAutoResume(true);
            startService(new Intent(audioService.getStopAction(), null,
                Podcast35935.this, audioService.getClass()));
          }
          break;
        // For the current track, rewind seeks to 0 and clears the stored progress. For any other
        // track it only clears the stored progress, which removes the bookmark. Rows are redrawn
        // when either path ran.
        case kRewindGroupId:
          if (audioService != null && playlist != null) {
            boolean update = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.playerType = 2;
              audioService.setAutoResume(true);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(index), 0);
              }
              update = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(index), 0);
              update = true;
            }
            if (update) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Deletion goes to the bound cache service, or else a DELETE intent starts it; the result
        // arrives as a DELETED broadcast.
        case kDeleteGroupId:
          if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(track.uri);
              } else {
                Intent deleteIntent = new Intent(
                    "com.mivorio.dev453956.app923090.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev453956.app923090.extra.FROM_URI", track.uri);
                startService(deleteIntent);
              }
              return true;
            }
          }
          break;
        case kGetTrackInfoGroupId:
          if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
              track.type.isLiveStream();
              // The item is remembered before showDialog(3), because onPrepareDialog for that
              // dialog reads pendingTrackItem to choose and start the metadata task.
              pendingTrackItem = track;
              showDialog(3);
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
    } else {
      return super.onContextItemSelected(item);
    }
    // Every decoded group except default ends here reported as handled, including those that did
    // nothing.
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    // Setting the toolbar title is the first use of the layout that super.onCreate sets up.
    setToolbarTitle(R.string.Podcast35935_activity_title);

    // Get a reference to the RecyclerView
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    // Improve performance if each item has a fixed size
    recyclerView.setHasFixedSize(true);

    // Use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Keeps a value already set, and fills it only while it is still -1.
    if (accentColor == -1) {
      accentColor = ActivityIds.getId(this);
    }

    // True when the restored state shows the info dialog or a pending item, so a restore in the
    // middle of an info request does not force a fresh 24-hour load.
    boolean gettingTrackInfo;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      gettingTrackInfo = showingTrackInfo;
      // The key, including its spelling, must match the one written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        gettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // A restored status line is written back to the title view right away.
      if (statusText != null) {
        showTrackTitle(statusText);
      }

      // Refresh button status
      refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      gettingTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    // Playback from track 0 starts out disabled on every create; only the AutoPlayTrack extra can
    // trigger playback here.
    startPlaybackPending = false;

    // While the manager is not already loading or expanding, an expandable list is loaded through
    // it (the saved file, else the resource arrays expanded), asynchronously. A fixed list is built
    // from the resource arrays right here.
    if (!Podcast35935_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast35935_track_types,
          R.array.Podcast35935_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 ms is 24 × 60 × 60 × 1000, one day. It is used only when no info dialog was
        // showing or loading; otherwise a max age of 0 is passed.
        long age = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
        loadPlaylistWithMaxAge(age);
      } else {
        // A fixed list is assembled synchronously from the file, title, description and type
        // arrays, with origin MANUAL, repeat OFF and the episode screen as owner.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast35935/podcast_playlist_923090_453956_35935";
        Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
            R.array.Podcast35935_track_files,
            R.array.Podcast35935_track_titles,
            R.array.Podcast35935_track_descriptions,
            R.array.Podcast35935_track_types);
        resourceExpander.origin = Playlist.PlaylistOrigin.MANUAL;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.ownerClassName = "com.mivorio.dev453956.app923090.Podcast35935_Episode";

        playlist = resourceExpander.build();

        // The adapter is attached right away because no broadcast will deliver this list.
        refreshListAdapter();
      }
    } else {
      // While the manager is busy, the expandable flag is recomputed only on a fresh launch; a
      // restore keeps its saved flags.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast35935_track_types,
            R.array.Podcast35935_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Podcast35935_PlaylistManager.isExpanding(this)) {
        // A running expansion shows the spinner, which is deferred until the refresh item exists
        // if the menu is not built yet.
        startRefreshSpinner();
      }
    }

    // The volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, adLayout);

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      // The rotation is recorded only when a default display is available; otherwise it stays -1.
      displayRotation = display.getRotation();
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case 2: { // Audio item info
        // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
        // fields and scroll view.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder dialogBuilder =
            new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView);
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Closing by OK or by cancel both clear the flag, so the saved state no longer reports
            // the dialog as showing.
            showingTrackInfo = false;
          }
        });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });

        dialog = dialogBuilder.create();
        break;
      }
      case 3: { // Modal progress dialog
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog interrupts the task and drops the pending item.
        // removeDialog discards the instance, so the next request builds a new one.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progressDialog;
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
      }
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    // The share action is pinned to the toolbar with its icon, or removed entirely when disabled.
    if (shareMenuEnabled) {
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
    // The refresh item is kept only for expandable lists; its reference lets the spinner be
    // attached, and a spinner deferred by startRefreshSpinner starts here.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshProgressActive) {
        startRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, adLayout);
  }

  @Override
  protected void onDestroy() {
    // The task is cancelled and references dropped; the service bindings were already released in
    // onStop.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      // This uses the same test as onPrepareOptionsMenu: the service must play our playlist with a
      // current index, otherwise a toast is shown.
      case R.id.goto_current_track: {
        Intent intent = null;
        boolean found = false;
        if (playlist != null && audioService != null) {
          int currentTrack = -1;
          if (playlist.isSamePlaylist(audioService.getPlaylist())) {
            currentTrack = playlist.getCurrentIndex();
            if (currentTrack != -1) {
              intent = new Intent(this, Podcast35935_Episode.class);
              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              intent.putExtra("TRACK_INDEX", currentTrack);
              Podcast35935_PlaylistManager.setCurrentPlaylist(playlist);
              found = true;
            }
          }
        }
        if (!found) {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
          startActivity(intent);
        }
        break;
      }
      case R.id.preferences: {
        Intent intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        break;
      }
      case R.id.refresh: {
        // The scroll position is saved before the list is rebuilt, so refreshListAdapter can
        // scroll back to it.
        savePosition();
        expandPlaylistFromResources();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      }
      case R.id.repeat_mode_off: {
        // Menu repeat choices give no toast; without a playlist the item goes to super.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      }
      case R.id.shuffle_mode_off: {
        // The shuffle entries fall through to super as unhandled.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        handled = false;
        break;
      }
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
        handled = false;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null,
              this, audioService.getClass()));
        }
        break;
      }
      case R.id.share: {
        String info = "";
        // A prepared player supplies its now playing text, unless that is empty or the no_track
        // string, followed by its current item's uri. Without one, the playlist's current track is
        // described.
        if (audioService != null && audioService.isPrepared()) {
          String nowPlayingText = audioService.getNowPlayingText();
          if (nowPlayingText != null && nowPlayingText.length() > 0 &&
              !nowPlayingText.equals(getString(R.string.no_track))) {
            info = getString(R.string.listening_to, nowPlayingText);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (info.length() > 0) {
              info += " ";
            }
            info += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          info = describeTrack(playlist.getCurrentItem());
        }
        String message = info;
        // Empty text falls back to the app name wrapped in listening_to.
        if (message.length() == 0) {
          message = getString(R.string.listening_to, ActivityIds.getName(this, accentColor));
        }
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(share);
        break;
      }
      default: {
        handled = false;
      }
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The first fully visible row, the playlist state and the current index are stored every time
    // the screen pauses.
    savePosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: { // Item info
        // Each optional section shows its heading, divider and text only when its field is
        // non-empty, and is set GONE otherwise. The title falls back to the track_has_no_title
        // string.
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView;
          textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            String trackTitle = trackInfoTitle;
            if (trackTitle == null || trackTitle.length() <= 0) {
              trackTitle = getString(R.string.track_has_no_title);
            }
            textView.setText(trackTitle);
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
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

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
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

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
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

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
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

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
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
              final ScrollView scrollView =
                  (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the dialog lays out the new text; an
                // immediate scrollTo would be limited to the old content height.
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
        break;
      }
      case 3: { // Loading track info
        // Live streams, assets and remote files each get their own metadata task; every path ends
        // in prepareTrackInfo or in a posted fallback.
        if (pendingTrackItem != null) {
          final AudioItem playerItem = pendingTrackItem;
          if (playerItem.type.isLiveStream()) {
            // A stream whose last fetch came back empty is not fetched again; its basic info is
            // shown straight away.
            boolean loadOk = isNewBadHtml(playerItem.uri);
            if (loadOk) {
              pendingTrackItem = playerItem;
              TrackResultListener listener = new TrackResultListener() {
                @Override
                public void onTaskFinished(AudioItem metadata, TrackResult streamResult) {
                  // An empty result records the stream's URI in lastBadHtml, so the next request
                  // for it skips the fetch.
                  if (streamResult == TrackResult.empty()) {
                    lastBadHtml = playerItem.uri;
                  }
                  prepareTrackInfo(playerItem, streamResult);
                }
              };
              final StreamMetadataTask task = new StreamMetadataTask(listener);
              trackInfoTask = task;
              task.execute(new String[]{playerItem.uri});
            } else {
              prepareTrackInfo(playerItem, TrackResult.empty());
            }
          } else {
            pendingTrackItem = playerItem;
            TrackResultListener listener = new TrackResultListener() {
              @Override
              public void onTaskFinished(AudioItem metadata, TrackResult streamResult) {
                prepareTrackInfo(playerItem, streamResult);
              }
            };

            // Asset names are resolved under the playlist folder when it is non-empty. For
            // example, folder "eps" and uri "a.mp3" open "eps/a.mp3".
            if (playerItem.isAsset()) {
              final AssetMetadataTask task = new AssetMetadataTask(listener);
              trackInfoTask = task;
              try {
                String assetName = playerItem.uri;
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                  assetName = folder + "/" + assetName;
                }
                AssetFileDescriptor afd = getAssets().openFd(assetName);
                task.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;
                // The task will not run, so show the basic item info in the next UI cycle
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                      trackInfoTitle = playerItem.title;
                      trackInfoArtist = "";
                      trackInfoAlbum = "";
                      trackInfoYear = "";
                      trackInfoShoutcast = "";
                      trackInfoDescription = playerItem.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(2);
                    }
                  });
                }
              }
            } else {
              final RemoteMetadataTask task = new RemoteMetadataTask(listener);
              trackInfoTask = task;
              task.execute(new String[]{playerItem.uri});
            }
          }
        } else {
          // Don't crash if the pending item was cleared by the progress
          // cancel listener
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
              }
            });
          }
        }
        break;
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The go-to-current-track item is visible only when the service plays our playlist with a
    // current index other than -1.
    MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null) {
      boolean found = false;
      if (playlist != null && audioService != null) {
        int currentTrack = -1;
        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
          currentTrack = playlist.getCurrentIndex();
          if (currentTrack != -1) {
            found = true;
          }
        }
      }
      item.setVisible(found);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Codes 1, 2 and 3 come from the storage permission request in applySoundWithPermission; a
    // grant sets the sound for pendingItemIndex.
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    // Pending state is cleared after every result, whether granted, denied, or the default case.
    pendingRequestCode = -1;
    pendingItemIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // For expandable lists, the manager's stored status picks the reload path: EXPANDED expands
    // again from resources, and SAVED loads the file if it is under a day old.
    if (playlistExpandable) {
      AdLoader.resume();
      PlaylistStatus status = Podcast35935_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylistFromResources();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistWithMaxAge(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Recorded so the instance can tell a configuration change from other stops; onPause resets
    // it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog shows; otherwise it is
    // not written and the previously saved value is not refreshed.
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
    // The keys here mirror the reads in onCreate and must be kept in step with them.
    outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getDefaultPlayMode(this);
    // The audio service is bound with its START action and player type 2 only once per start
    // cycle; the connection callback does the playlist work.
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      final Intent startIntent = new Intent("com.mivorio.dev453956.app923090.audio.action.START", null,
          this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev453956.app923090.extra.PLAYER_TYPE", 2);
      bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound && !cacheServiceStarted) {
      cacheServiceStarted = true;
      Intent startIntent = new Intent("com.mivorio.dev453956.app923090.AudioCache.action.START", null,
          getApplicationContext(), AudioCacheService.class);
      // The cache service is started as well as bound, so it keeps running after unbind; when it
      // is already bound, only the file and prefetch calls are repeated.
      startService(startIntent);
      bindService(startIntent, cacheConnection,
          Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (cacheServiceBound && audioCacheService != null) {
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.prefetch("Podcast35935_cache.dat");
    }
    // A receiver is registered only when its field is null; onStop unregisters and nulls each one,
    // so every onStart registers a fresh set.
    if (cacheReceiver == null) {
      IntentFilter cacheFilter =
          new IntentFilter("com.mivorio.dev453956.app923090.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.mivorio.dev453956.app923090.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("com.mivorio.dev453956.app923090.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheFilter.addAction("com.mivorio.dev453956.app923090.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("com.mivorio.dev453956.app923090.AudioCache.broadcast.LOADED");
      cacheFilter.addAction("com.mivorio.dev453956.app923090.AudioCache.broadcast.CANCELLED");
      cacheFilter.addAction("com.mivorio.dev453956.app923090.AudioCache.broadcast.ERROR");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
      }
    }
    if (audioServiceReceiver == null) {
      IntentFilter audioFilter =
          new IntentFilter("com.mivorio.dev453956.app923090.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivorio.dev453956.app923090.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev453956.app923090.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev453956.app923090.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev453956.app923090.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter =
          new IntentFilter("com.mivorio.dev453956.app923090.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev453956.app923090.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter(
          "com.mivorio.dev453956.app923090.Podcast35935.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction(
          "com.mivorio.dev453956.app923090.Podcast35935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction(
          "com.mivorio.dev453956.app923090.Podcast35935.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction(
          "com.mivorio.dev453956.app923090.Podcast35935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction(
          "com.mivorio.dev453956.app923090.Podcast35935.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // The playlist file is saved unless the manager is already saving or expanding, which would
    // otherwise race with this write.
    if (playlistExpandable && !Podcast35935_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistFile();
    }

    if (playlistSyncTask != null) {
      playlistSyncTask.cancel(true);
      playlistSyncTask = null;
    }
    if (serviceBindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    // The adapter drops its cache controller before the service reference is cleared below, so
    // rows do not keep using an unbound service.
    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCacheController(null);
    }
    // The cache state is saved before unbinding, while audioCacheService still holds the bound
    // instance.
    AudioCacheService.saveCache(this, audioCacheService);
    if (cacheServiceStarted) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheServiceStarted = false;
      audioCacheService = null;
    }
    if (cacheReceiver != null) {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Views are released so showTrackTitle looks them up again; the spinner stops because its menu
    // may be rebuilt.
    trackTitleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }

  @Override
  protected void onToolbarSwatchReady(int swatch, int accentTextColor) {
    // -1 means no swatch, so the previous value is kept.
    if (swatch != -1) {
      toolbarSwatch = swatch;
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * The storage permission step runs after write-settings is granted; the pending fields carry the
   * request through the permission callbacks. Request codes map 1 to ringtone, 2 to notification
   * and 3 to alarm.
   */
  private void applySoundWithPermission(int requestCode, int itemIndex) {
    pendingRequestCode = requestCode;
    pendingItemIndex = itemIndex;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When a rationale is due, the request waits for the dialog's OK; Cancel or dismissal drops
      // the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showPermissionRationale(message, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    ActivityCompat.requestPermissions(Podcast35935.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  }
                  default: {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                  }
                }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRequestCode = -1;
              pendingItemIndex = -1;
            }
          });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestCode);
      }
    } else {
      // With the permission already held, the sound is set directly and the pending state cleared.
      switch (requestCode) {
        case 1:
          setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingItemIndex = -1;
    }
  }

  private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
    // The manager loads the named JSON file, subject to the max age; the outcome arrives as a
    // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
    Intent intent = new Intent("com.mivorio.dev453956.app923090.Podcast35935.PlaylistManager.action.LOAD",
        null, this, Podcast35935_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILENAME",
        "Podcast35935_playlist.json");
    intent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillisecs);
    startService(intent);
  }

  /**
   * Fills in the track info fields from the item and its stream metadata and shows the info
   * dialog in the next UI cycle.
   */
  private void prepareTrackInfo(final AudioItem item, final TrackResult result) {
    // The task and pending item are cleared at once, and all dialog and field updates are posted
    // to the handler.
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          String trackShoutcast = "";
          // A non-empty result extends the title with two line separators and the stream title. It
          // also builds status, current and unique listener, peak, maximum and bitrate lines; a
          // non-zero status counts as online.
          if (result != null && result != TrackResult.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            if (result.getStreamTitle().length() > 0) {
              trackInfoTitle += lineSeparator + lineSeparator + result.getStreamTitle();
            }
            trackShoutcast = getString(result.status != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline);
            trackShoutcast += lineSeparator +
                getString(R.string.metadata_current_listeners, result.currentListeners,
                    result.uniqueListeners);
            trackShoutcast += lineSeparator +
                getString(R.string.metadata_peak_listeners, result.peakListeners);
            trackShoutcast += lineSeparator +
                getString(R.string.metadata_max_listeners, result.maxListeners);
            trackShoutcast += lineSeparator +
                getString(R.string.metadata_bitrate, result.bitrate);
          } else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = trackShoutcast;
          // Artist, album and year are always blank here, so those sections stay hidden; only
          // title, stream details and description show.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * One click listener serves both buttons, and it tells them apart by its which argument.
   */
  private void showPermissionRationale(String message, DialogInterface.OnClickListener callback,
      DialogInterface.OnCancelListener cancelCallback) {
    android.support.v7.app.AlertDialog alert =
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, callback)
            .setNegativeButton(android.R.string.cancel, callback)
            .setOnCancelListener(cancelCallback)
            .create();
    alert.show();
  }

  private boolean isNewBadHtml(String trackUri) {
    // Returns false for null, or for the URI recorded as the last empty stream. For example, "a"
    // after lastBadHtml "a" returns false.
    return trackUri != null && !trackUri.equals(lastBadHtml);
  }

  private boolean canWriteSystemSettings() {
    // Before API 23 (M) the permission needs no runtime grant, so this reports true.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
        true : Settings.System.canWrite(this);
  }

  /**
   * The pending request is stored before the dialog; OK opens this package's write-settings screen
   * with code 50, and onActivityResult picks up the result.
   */
  private void requestWriteSettings(int requestCode, int itemIndex) {
    pendingRequestCode = requestCode;
    pendingItemIndex = itemIndex;
    String message = getString(R.string.write_settings_permission_request);
    showPermissionRationale(message, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialogInterface, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              Uri uri = Uri.parse("package:com.mivorio.dev453956.app923090");
              intent.setData(uri);
              startActivityForResult(intent, 50);
              break;
            }
            default: {
              pendingRequestCode = -1;
              pendingItemIndex = -1;
            }
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingItemIndex = -1;
        }
      });
  }

  /**
   * Brings the service's playlist state into the given playlist and hands it to the service.
   */
  private void syncPlaylistWithService(Playlist newList) {
    if (audioService != null && newList != null) {
      Playlist playerList = audioService.getPlaylist();
      if (playerList != null) {
        Playlist.prepareSync();
        // If the lists aren't equal, update the new list with the correct index
        if (!playerList.matches(playlist)) {
          if (!playerList.isSamePlaylist(newList)) {
            // A player on another playlist is neither updated nor handed this list.
            return;
          }
          int oldIndex = playerList.getCurrentIndex();
          // The player's own index is kept if it still points at its current item; otherwise the
          // item is searched in the new list, then by uri alone, and -1 remains if neither
          // matches.
          if (oldIndex == -1 ||
              !AudioItem.areSame(playerList.getItem(oldIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              oldIndex = newList.indexOf(currentItem);
              if (oldIndex == -1) {
                // Try again with just the URI
                oldIndex = newList.indexOfUri(currentItem.uri);
              }
            } else {
              oldIndex = -1;
            }
          }
          // Select the indexed row we previously found
          if (newList.isValidIndex(oldIndex)) {
            newList.setCurrentIndex(oldIndex);
          }
        }
        // The new list takes the player's state before it becomes the service's playlist.
        newList.state = audioService.getState();
      }
      audioService.setPlaylist(newList);
      audioService.playerType = 2;
    }
  }

  private void showTrackTitle(String title) {
    // The text is recorded even when no view is found, so it can be saved and shown again later.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void showCurrentTime(String time) {
    // The view is looked up lazily and cached; a missing view leaves the time unshown.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Sets the current track to the specified index in the managed playlist and starts playback.
   *
   * @param trackIndex the index to set
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      // The index is set even if nothing plays. The track is looked up through the adapter, so
      // with no adapter nothing starts.
      playlist.setCurrentIndex(trackIndex);
    }
    AudioItem selectedTrack = null;
    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      selectedTrack = adapter.getItem(trackIndex);
    }
    if (selectedTrack != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setAutoResume(true);
      Intent intent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
      intent.putExtra("com.mivorio.dev453956.app923090.extra.TRACK_INDEX", trackIndex);
      if (audioCacheService != null) {
        // A stored progress of zero or more becomes the SEEK_TO extra, so playback resumes at the
        // bookmark; a negative value starts from the beginning.
        int seekPosition = audioCacheService.getProgress(selectedTrack.uri);
        if (seekPosition >= 0) {
          intent.putExtra("com.mivorio.dev453956.app923090.extra.SEEK_TO", seekPosition);
        }
      }
      startService(intent);
      trackTitleView = null;
      // The play intent itself is used for binding if no bind exists, so the connection callback
      // later syncs this screen.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Sets the current playlist item as an Android system sound.
   *
   * @param soundIndex the index of the track
   * @param soundType the sound type to set, a RingtoneManager type
   */
  private void setAsSound(int soundIndex, int soundType) {
    String state = Environment.getExternalStorageState();
    // Every path needs mounted external storage, a playlist, a valid index and a track that is not
    // a live stream, and each failure gets its own toast.
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem track = null;
        if (playlist.isValidIndex(soundIndex)) {
          track = playlist.getItem(soundIndex);
        }
        if (track != null) {
          if (track.type.isLiveStream()) {
            String typeName = getSoundTypeLabel(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                Toast.LENGTH_LONG).show();
          } else {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Phone type NONE blocks only the ringtone type; notification and alarm sounds still
            // go ahead.
            boolean onWifi = tm != null && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
            if (!onWifi || soundType != RingtoneManager.TYPE_RINGTONE) {
              // SetRingtoneService receives the item, the playlist folder and the sound type; its
              // result comes back through SetRingtoneReceiver.
              Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
              setRingtoneIntent.putExtra(
                  "com.mivorio.dev453956.app923090.SetRingtoneService.AUDIO_ITEM", track);
              setRingtoneIntent.putExtra(
                  "com.mivorio.dev453956.app923090.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              setRingtoneIntent.putExtra(
                  "com.mivorio.dev453956.app923090.SetRingtoneService.RINGTONE_TYPE", soundType);
              startService(setRingtoneIntent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                  .show();
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String typeName = getSoundTypeLabel(soundType);
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Returns a label with the display string for the specified RingtoneManager sound type.
   *
   * @param soundType the sound type
   * @return The label string
   */
  private String getSoundTypeLabel(int soundType) {
    int result;
    switch (soundType) {
      case RingtoneManager.TYPE_NOTIFICATION:
        result = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        result = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_ALARM:
        result = R.string.alarm_sound;
        break;
      default:
        // Types other than the three sound types throw; every caller passes one of those three.
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(result);
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
    if (audioService != null) {
      // The mode goes to the service and the playlist, and it is stored by name under REPEAT_MODE
      // with a synchronous commit.
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getSharedPreferences(
        "com.mivorio.dev453956.app923090.SoundBoardActivity", 0);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    // A null or empty feedback text shows no toast.
    if (feedback != null && feedback.length() > 0) {
      if (feedback != null && feedback.length() > 0) {
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
          toast.setText(feedback);
          toast.show();
        }
      }
    }
  }

  private void startCacheSync() {
    // Each call starts a new task and overwrites the field, so only the latest task is reachable
    // for cancel in onStop.
    playlistSyncTask = new CacheSyncTask();
    if (playlistSyncTask != null) {
      playlistSyncTask.execute(new Void[0]);
    }
  }

  /**
   * Synchronizes the cache status for files with the cache service.
   */
  final class CacheSyncTask extends AsyncTask {

    public CacheSyncTask() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      // Read once: onStop nulls the field on the main thread while this pass may still run.
      final AudioCacheService audioCacheService = Podcast35935.this.audioCacheService;
      boolean changed = false;
      // Nothing is done without both a playlist and a cache service; the result is then false.
      if (playlist != null && audioCacheService != null) {
        boolean autoDownload = NetworkUtil.isAutoDownloadAllowed();
        if (audioService != null) {
          boolean proceed = playlist.isSamePlaylist(audioService.getPlaylist());
          AudioItem current = null;
          if (proceed) {
            current = audioService.getCurrentItem();
          } else {
            // There is a player with a different playlist so ignore info about its
            // current item
            current = AudioItem.empty();
          }
          // The service's current item counts only when proceed is true; with a different playlist
          // every PLAYING or STREAMING entry becomes STOPPED.
          int size = playlist.size();
          for (int i = 0; i < size; i++) {
            // Cancellation is checked before each track, so onStop stops the pass between items.
            if (isCancelled()) {
              break;
            }
            AudioItem track = playlist.getItem(i);
            if (track != null) {
              String trackPath = track.uri;
              boolean currentTrack = track.isSameAs(current);
              if (audioCacheService.isTracked(trackPath)) {
                CacheItem item = audioCacheService.getItem(trackPath);
                if (item.cached) {
                  // Even if it is preserved, check if it exists
                  String path = item.fileName;
                  // The file is looked for on disk whether or not a network is up, so downloads
                  // stay usable offline.
                  boolean fileExists =
                      audioCacheService != null && path != null
                          && path.length() > 0 && new File(audioCacheService.getFilePath(trackPath)).exists();
                  // Item is upset if it is preserved but preserved file was deleted
                  boolean upset = !fileExists;
                  // A cached entry whose file is gone from disk is marked not downloaded.
                  if (upset) {
                    // item was preserved but was deleted elsewhere
                    audioCacheService.setDownloaded(trackPath, false);
                    changed = true;
                  }
                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                  String path = item.fileName;
                  boolean fileExists =
                      audioCacheService != null && path != null
                          && path.length() > 0 && new File(audioCacheService.getFilePath(trackPath)).exists();
                  if (fileExists) {
                    audioCacheService.setDownloaded(trackPath, true);
                  } else {
                    audioCacheService.setStatus(trackPath, CacheItem.CacheStatus.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheStatus status = item.status;
                // Queued entries start downloading only when the network check allows auto
                // download, and only for remote tracks that are not live streams.
                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                  // Start downloads for queued files
                  if (track.isRemote()) {
                    // Make sure we don't try to download live streams
                    if (!track.type.isLiveStream()) {
                      audioCacheService.download(track.uri, false);
                    }
                  }
                } else
                // Cancel actively-updating status for tracks that have stopped playing
                if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                  // For example, if track A is still STREAMING but the player has moved to B, A
                  // becomes STOPPED.
                  if (!proceed || !currentTrack) {
                    audioCacheService.setStatus(trackPath, CacheItem.CacheStatus.STOPPED);
                    changed = true;
                  }
                }
              }
              // The current track's status follows the player: STREAMING or PLAYING while playing,
              // PAUSED when paused, and unchanged otherwise.
              if (proceed && currentTrack) {
                CacheItem.CacheStatus newStatus = null;
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    newStatus = CacheItem.CacheStatus.STREAMING;
                  } else {
                    newStatus = CacheItem.CacheStatus.PLAYING;
                  }
                } else if (audioService.isPaused()) {
                  newStatus = CacheItem.CacheStatus.PAUSED;
                }
                if (newStatus != null) {
                  audioCacheService.setStatus(trackPath, newStatus);
                  changed = true;
                }
              }
            }
          }
        } else {
          // No audio service, so only check the downloaded files
          int size = playlist.size();
          for (int i = 0; i < size; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem track = playlist.getItem(i);
            if (track != null) {
              String trackPath = track.uri;
              if (audioCacheService.isTracked(trackPath)) {
                CacheItem item = audioCacheService.getItem(trackPath);
                if (item.cached) {
                  // Even if it is preserved, check if it exists
                  String path = item.fileName;
                  boolean fileExists =
                      audioCacheService != null && path != null
                          && path.length() > 0 && new File(audioCacheService.getFilePath(trackPath)).exists();
                  boolean upset = !fileExists;
                  if (upset) {
                    audioCacheService.setDownloaded(trackPath, false);
                  } else {
                    continue;
                  }
                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                  String path = item.fileName;
                  boolean fileExists =
                      audioCacheService != null && path != null
                          && path.length() > 0 && new File(audioCacheService.getFilePath(trackPath)).exists();
                  if (fileExists) {
                    audioCacheService.setDownloaded(trackPath, true);
                  } else {
                    audioCacheService.setStatus(trackPath, CacheItem.CacheStatus.NONE);
                  }
                } else {
                  continue;
                }
                changed = true;
              }
            }
          }
        }
      } else if (playlist != null) {
        // We have a playlist but not a cache service
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
      return;
    }

    @Override
    protected final void onPostExecute(Object result) {
      // On the main thread, rows are redrawn only when the pass finished uncancelled and reported
      // a change.
      Boolean isChanged = (Boolean) result;
      if (!isCancelled()) {
        if (isChanged) {
          if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
      return;
    }
  }

  /**
   * Reacts to cache broadcasts: status changes redraw, a deletion of one of our tracks shows a
   * toast, a load of one of our cache files resyncs, and errors show their message.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      isCacheEnabled();
      String action = intent.getAction();
      if ("com.mivorio.dev453956.app923090.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev453956.app923090.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "com.mivorio.dev453956.app923090.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String path = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.FROM_URI");
        // extra may be empty
        if (path != null && path.length() > 0) {
          if (playlist != null) {
            playlist.indexOfUri(path);
          }
        }
      } else if ("com.mivorio.dev453956.app923090.AudioCache.broadcast.DELETED".equals(action)) {
        String trackFilePath = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.FROM_URI");
        if (trackFilePath != null && trackFilePath.length() > 0) {
          if (playlist != null && playlist.indexOfUri(trackFilePath) != -1) {
            Toast.makeText(Podcast35935.this, R.string.downloaded_file_deleted,
                Toast.LENGTH_LONG).show();
          }
        }
      } else if ("com.mivorio.dev453956.app923090.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.FILENAME");
        if (filename != null) {
          // Only the two file names set in cacheConnection and onStart trigger a resync.
          boolean ourTable = filename.equals("audio_cache.dat")
              || filename.equals("Podcast35935_cache.dat");
          if (ourTable) {
            startCacheSync();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      } else if ("com.mivorio.dev453956.app923090.AudioCache.broadcast.CANCELLED".equals(action)) {
        // Nothing to do
      } else if ("com.mivorio.dev453956.app923090.AudioCache.broadcast.ERROR".equals(action)) {
        String errDesc = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.ERROR_MESSAGE");
        if (errDesc != null && errDesc.length() > 0) {
          Toast.makeText(Podcast35935.this, errDesc, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Reacts to player broadcasts, but only while the player holds our playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlaylistActive()) {
        // Action was broadcast by a player with a different playlist. Ignore.
        return;
      }
      if ("com.mivorio.dev453956.app923090.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.mivorio.dev453956.app923090.extra.STATE");
        intent.getIntExtra("com.mivorio.dev453956.app923090.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev453956.app923090.broadcast.POSITION_CHANGED".equals(action)) {
        // The position extra defaults to 0 when missing.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra(
              "com.mivorio.dev453956.app923090.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          showCurrentTime(TextFormatter.formatMillis(seekPosition));
        } else {
          hasPlayerControls();
        }
      } else if ("com.mivorio.dev453956.app923090.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        showsNowPlayingText();
      } else if ("com.mivorio.dev453956.app923090.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("com.mivorio.dev453956.app923090.broadcast.ERROR".equals(action)) {
        String errDesc = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.ERROR_MESSAGE");
        if (errDesc != null) {
          // The error text goes through showTrackTitle, so it is also saved as statusText.
          showTrackTitle(errDesc);
        }
      }
    }
  }

  /**
   * Applies playlists delivered by the manager and reacts to its load, expand and error outcomes.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev453956.app923090.Podcast35935.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // This is computed before the field is replaced, so it compares the player's list with the
        // list shown until now.
        boolean activateNewPlaylist =
            audioService != null && (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = defaultRepeatMode();
        Playlist.ShuffleMode shuffleMode =
            Podcast35935.this.getShuffleMode();
        // The new list gets repeat OFF and the screen's shuffle mode, is synced with the player,
        // refreshes the rows and is saved to file.
        Playlist newList = Podcast35935_PlaylistManager.getCurrentPlaylist();
        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshListAdapter();
          savePlaylistFile();
          if (activateNewPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          autoPlayOnLoad();
          hasPlayerControls();
          isCacheEnabled();
          supportInvalidateOptionsMenu();
        }
      } else if ("com.mivorio.dev453956.app923090.Podcast35935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // A failed load falls back to expanding from resources, which in turn broadcasts
        // PLAYLIST_EXPANDED.
        expandPlaylistFromResources();
      } else if ("com.mivorio.dev453956.app923090.Podcast35935.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean activateNewPlaylist =
            audioService != null && (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = defaultRepeatMode();
        Playlist.ShuffleMode shuffleMode =
            Podcast35935.this.getShuffleMode();
        Playlist list = Podcast35935_PlaylistManager.getCurrentPlaylist();
        if (list != null) {
          playlist = list;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Same as the load path but without a save, since the expand request already asks the
          // manager to save; the spinner stops afterwards.
          syncPlaylistWithService(playlist);
          refreshListAdapter();
          if (activateNewPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          isCacheEnabled();
          supportInvalidateOptionsMenu();
        }
        stopRefreshSpinner();
      } else if ("com.mivorio.dev453956.app923090.Podcast35935.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
        // Nothing to do
      } else if ("com.mivorio.dev453956.app923090.Podcast35935.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String result = intent.getStringExtra(
            "com.mivorio.dev453956.app923090.PlaylistManager.extra.STATUS");
        if (result != null) {
          // valueOf throws IllegalArgumentException for a status name the enum lacks; only
          // ERROR_EXPANDING stops the spinner.
          PlaylistStatus playlistResult = PlaylistStatus.valueOf(result);
          switch (playlistResult) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING: {
              stopRefreshSpinner();
              break;
            }
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Attaches or updates the track list adapter and starts any pending playback.
   */
  private void refreshListAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      // The first call creates the adapter with the row layout; later calls point the existing
      // adapter at the new playlist and, when bound, the cache.
      recyclerView.setAdapter(new TrackListAdapter(this, this, this,
          playlist, audioCacheService, R.layout.podcast_list_row_podcast35935));
    } else {
      TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null) {
          adapter.setCacheController(audioCacheService);
        }
      }
    }
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
      // The row stored by savePosition is scrolled to, or row 0 when nothing is stored.
      int savedIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(savedIndex);
      }
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrackIndex >= 0) {
        boolean hasPlayerList = playlist.isSamePlaylist(audioService.getPlaylist());
        // Autoplay starts only if the player is stopped, or paused on a different playlist, so
        // current playback on this list is not interrupted. The request is cleared either way.
        if (audioService.isStopped() ||
            (audioService.isPaused() && !hasPlayerList)) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      } else if (startPlaybackPending) {
        boolean hasPlayerList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !hasPlayerList)) {
          playTrack(0);
        }
      } else {
        return;
      }
      startPlaybackPending = false;
    }
  }

  /**
   * Returns the shuffle mode for new playlists.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    // result starts non-null, so the fallback block is skipped and SEQUENTIAL is returned every
    // time.
    Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
    if (result == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      result = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return result;
  }

  private void savePosition() {
    if (layoutManager != null) {
      // Falls back to 0 when no row is fully visible; state and current index are stored only when
      // a playlist exists.
      int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstItemPosition == -1) {
        firstItemPosition = 0;
      }
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstItemPosition);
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
   * Starts the refresh spinner, or remembers to start it once the refresh action exists.
   */
  private void startRefreshSpinner() {
    boolean pending;
    // If the refresh item does not exist yet, the flag is set and onCreateOptionsMenu starts the
    // spinner later. For example, a call during onCreate sets true, and the menu's creation then
    // attaches the action view.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action);
      pending = false;
    } else {
      pending = true;
    }
    refreshProgressActive = pending;
  }

  private void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    // The flag is cleared so a later menu rebuild does not restart the spinner.
    refreshProgressActive = false;
  }

  private void expandPlaylistFromResources() {
    Intent intent = new Intent("com.mivorio.dev453956.app923090.Podcast35935.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Podcast35935_PlaylistManager.class);
    // A list built from the expander is published to the manager before EXPAND is sent. The local
    // variable shadows the field, which is left unchanged until PLAYLIST_EXPANDED arrives.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Podcast35935/podcast_playlist_923090_453956_35935";
    expander.origin = Playlist.PlaylistOrigin.MANUAL;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = "com.mivorio.dev453956.app923090.Podcast35935_Episode";
    Playlist playlist = expander.build();
    Podcast35935_PlaylistManager.setCurrentPlaylist(playlist);
    intent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILES_RES_ID",
        R.array.Podcast35935_track_files);
    intent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Podcast35935_track_titles);
    intent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Podcast35935_track_descriptions);
    intent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Podcast35935_track_types);
    intent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILENAME",
        "Podcast35935_playlist.json");
    // The four array ids and the file name let the manager expand and then save; the spinner runs
    // until the expand result arrives.
    intent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshSpinner();
  }

  /**
   * Persists the playlist to file.
   */
  private void savePlaylistFile() {
    Intent intent = new Intent("com.mivorio.dev453956.app923090.Podcast35935.PlaylistManager.action.SAVE",
        null, this, Podcast35935_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILENAME",
        "Podcast35935_playlist.json");
    // The field's playlist is published before the SAVE intent is sent, so the manager has the
    // list to write.
    Podcast35935_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Both ringtone outcomes are recognized, and neither has an action.
      String action = intent.getAction();
      if ("com.mivorio.dev453956.app923090.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev453956.app923090.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }
}
