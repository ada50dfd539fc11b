/*
 * Runs a playlist screen for one set of audio tracks: it lists them in a RecyclerView, drives
 * playback through a bound AudioService and keeps each track's download state in step with a bound
 * AudioCacheService. The playlist is either built straight from resource arrays in onCreate, or
 * loaded or expanded by Audio489419_PlaylistManager, which answers with local broadcasts and hands
 * the result back through its static current-playlist slot. onStart binds both services and
 * registers three local broadcast receivers; onStop saves, cancels the cache sync task, unbinds
 * and unregisters, so audioService and cacheService can be null whenever the activity is not
 * started or not yet connected. Per-row context menu actions cover ringtone, notification and
 * alarm sounds through a write-settings then storage permission chain, plus sharing, a track info
 * dialog and cache downloads. Shuffle and repeat modes are kept in shared preferences and copied
 * onto both the activity's playlist and the service's playlist.
 */
package com.mivorio.dev453956.app923090;

import android.app.AlarmManager;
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
import android.graphics.PorterDuff;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles its own control buttons in onClick, plays a row in onItemClick, and builds and answers
 * the per-row context menu. In that menu each item's group id picks the action and its item id
 * carries the row position, so the two methods must agree on the group numbers.
 */
public class Audio489419 extends MivorioActivity implements
        View.OnClickListener,
        ItemActionListeners.ItemClickListener,
        ItemActionListeners.ItemMenuListener,
        TrackListAdapter.AdapterClickListener,
        TrackListAdapter.AdapterMenuListener {

    /**
     * Solid toolbar color reported by onToolbarSwatchReady; it is painted behind the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * -1 means not yet set; onCreate fills it from ActivityIds.getId, and the share actions pass
     * it to ActivityIds.getName when there is no track text to share.
     */
    int themeColor = -1;

    /**
     * Request type across the permission dialogs and the system write-settings screen: 1 ringtone,
     * 2 notification sound, 3 alarm sound, -1 when nothing is pending. It doubles as the runtime
     * permission request code.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row whose sound is being set while a permission request is in flight; -1 when none.
     * onRequestPermissionsResult and onActivityResult read it back after the round trip.
     */
    private int pendingPermissionPosition = -1;

    /**
     * Created when the activity is constructed, so posted work runs on the main thread; dialog
     * removal and the track info dialog go through it.
     */
    private final Handler handler = new Handler();
    /**
     * One Toast reused by showToast so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created on each cache service connection and cancelled and cleared in onStop.
     */
    private Audio489419.CacheSyncTask cacheTask;

    /**
     * Cached title view; playTrack and onStop null it so the next refreshPlaybackUi looks it up
     * again and takes the service's now-playing text.
     */
    private TextView titleView;
    /**
     * Last text passed to setTrackTitle, kept even when no view exists and saved in the instance
     * state so the title survives recreation.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Tint for the play, pause, previous and next buttons, the title and both time labels;
     * applyThemeColors replaces this default.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives
     * it from the toolbar theme.
     */
    private int iconColor = 0xDFFFFFFF;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView totalTimeView;
    private View trackInfoView;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called for the audio service and cleared in onStop; onStart checks
     * it so a bind that has not connected yet is not requested twice.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * These four flags gate the ringtone, notification, alarm and share entries both when the
     * context menu is built and when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Whether the options menu keeps the share action; when false onCreateOptionsMenu removes it.
     */
    private boolean shareMenuShown = true;
    /**
     * Visibility that the next blink tick gives the current-time label; each tick flips it.
     */
    private boolean textBlinkVisible = false;

    /**
     * Uri of a stream whose page was not a status page, so isNewHtml skips fetching it again.
     * Written from the metadata task callback and kept across recreation under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the track info dialog, read from the live view in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Track whose information is being fetched while the progress dialog (id 3) is up; saved as
     * "GettingTrackInfo" so the fetch restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * Metadata task in flight; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackLoadTask pendingTask;
    /**
     * Text sections of the track info dialog (id 2), filled by showTrackInfo and saved in the
     * instance state; an empty or null section is hidden.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * True while the track info dialog is meant to be visible; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Whether the options menu shows the refresh item; set for expandable playlists.
     */
    private boolean needRefresh;
    private MenuItem refreshItem;
    /**
     * Records a refresh animation that was asked for before the menu existed, so
     * onCreateOptionsMenu can start it once the item is there.
     */
    private boolean refreshAnimating;
    /**
     * Whether the playlist has to be expanded by the playlist manager rather than built straight
     * from resources; drives refresh, load on restart and save on stop.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification; the first of refreshAdapter or
     * onServiceConnected that sees both playlist and service clears it, starting track 0 if the
     * service is idle.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1; it wins over
     * autoPlayPending.
     */
    private int autoPlayTrack = -1;

    private boolean retainingInstance;

    /**
     * The playlist this screen shows; replaced by the manager's playlist on load or expand, and by
     * the service's own instance when the service already holds the same playlist.
     */
    private Playlist playlist;
    private static boolean defaultEnabled = true;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController pendingLoader;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType podcastPlaybackMode = PlayerType.STREAM;

    // Display rotation when the activity was created
    private int startRotation = -1;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.NavigationChecker parentNavHelper = new MivorioActivity.NavigationChecker();

    /**
     * Connection to the audio service. On connect it syncs the playlist both ways, redraws the
     * controls and runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the audio service; get its instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference that can yield null, which is why later steps check
            // audioService before use.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Runs before the playlist hand-off so the seek bar, times and buttons reflect
            // whatever the service is already doing.
            refreshPlaybackUi();
            // Paused on this playlist: start blinking the current time the same way the Paused
            // broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Audio489419.this.textBlinker != null) {
                        Audio489419.this.textBlinker.start();
                    }
                }
            }

            // A service with no playlist or an empty one takes ours, as player type 0 with
            // auto-resume off.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance so current index and state agree, and the adapter is
                    // pointed at it.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service is already on our playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // An explicit AutoPlayTrack index from the launch intent takes precedence over the
                // generic autoPlayPending start at track 0. As in refreshAdapter, playback starts
                // only when the service is stopped, or paused on some other playlist. Both flags
                // are cleared even when it does not start, so a later rebind does not restart it.
                boolean serviceIdle = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Indicators come from the stored preferences, which hold the modes last chosen by the
            // user.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it names the cache file, asks for a prefetch and
     * starts a CacheSyncTask to reconcile cache records with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the cache service; get its instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.prefetch("Audio489419_cache.dat");
            // A fresh task per connection, because an AsyncTask can run only once; onStop cancels
            // it.
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // pendingLoader is dropped with the connection.
            pendingLoader = null;
        }
    };

    /**
     * rgbColor of -1 leaves the controls background unchanged; accentColor of -1 makes
     * applyThemeColors derive the tint from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgbColor, int accentColor) {

        if (rgbColor != -1) {
            toolbarColor = rgbColor;
            // The controls bar is found by its layout id after the ViewStub in onCreate has been
            // inflated; if it is missing, only the icon tints change.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * Returns false; the window color is left to the default handling.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Runs on the handler's thread so the metadata callbacks can call it from anywhere. The
     * pending fields are cleared first so a cancel on the progress dialog no longer targets a
     * finished task. Title and description come from item, artist, album and year from metadata.
     */
    private void showTrackInfo(final AudioItem item, final AudioItem metadata, final TrackResult result) {
        // Cleared on the calling thread before posting, so a late cancel on the progress dialog no
        // longer reaches a finished task.
        pendingTask = null;
        pendingItem = null;
        // Every dialog step is posted to the main-thread handler because the metadata tasks can
        // call this from their callbacks.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the "getting track info" progress dialog before the info dialog
                    // opens.
                    removeDialog(3);
                    // No stream result: the dialog shows just the item title and hides the stream
                    // section, since an empty trackInfoShoutcast hides it.
                    if (result == null || result == TrackResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // Separator for the multi-line stream section and for the blank line
                        // between title and stream title.
                        String nl = System.getProperty("line.separator");

                        String title = result.getStreamTitle();
                        if (title.length() > 0) {
                            // Example: item title "Radio" and stream title "Song" give "Radio", a
                            // blank line, then "Song".
                            trackInfoTitle = item.title + nl + nl + result.getStreamTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero status counts as online; zero shows the offline string.
                        String status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Five lines: status, current and unique listeners, peak, max and bitrate,
                        // each from a format string filled with the result's numbers.
                        trackInfoShoutcast = status + nl +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +  nl +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +  nl +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +  nl +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Missing metadata or a missing field becomes "" so onPrepareDialog hides that
                    // row.
                    trackInfoArtist = metadata != null && metadata.artist != null ? metadata.artist : "";
                    trackInfoAlbum = metadata != null && metadata.album != null ? metadata.album : "";
                    trackInfoYear = metadata != null && metadata.year != null ? metadata.year : "";
                    trackInfoDescription = item.description;

                    // A new dialog opens at the top; only a recreated one restores the saved
                    // scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is filled from the trackInfo fields in onPrepareDialog.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Null or empty messages show nothing; a non-empty one replaces the text of the single reused
     * toast.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; with lastBadHtml null any non-null
     * uri counts as new.
     */
    private boolean isNewHtml(String html) {

        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * False when the cache service is unbound or the name is empty; otherwise asks the service for
     * the on-disk path and checks that the file exists.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, reshuffling each
     * for SHUFFLE, then updates the indicator, stores the mode and shows msg if it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service's playlist shares its order with ours, it is not shuffled a
                // second time, so both keep the order just produced.
                if (playlist == null || !servicePlaylist.sharesOrderWith(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                // Stored under "PLAYLIST_MODE", the key getShuffleMode reads; commit writes
                // synchronously.
                preferencesEditor.putString("PLAYLIST_MODE", mode.name());
                preferencesEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE tints the indicator with accentColor and keeps its current drawable; SEQUENTIAL and
     * any other value reset the shuffle icon and use iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {

            int color = iconColor;

            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon, the others the plain repeat icon; ONE_TRACK and
     * ALL_TRACKS are tinted with accentColor, OFF with iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {

            int color = iconColor;

            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }
            // This tint, chosen in the switch, is the one the indicator keeps.
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first so a running track honours it at once; the activity's
     * playlist and the stored "REPEAT_MODE" follow, and msg is toasted if non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("REPEAT_MODE", mode.name());
                preferencesEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument; dismissing with
     * back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();

    }

    /**
     * From Android 6.0 (M) the app needs the user-granted write-settings permission; on older
     * versions the method returns true.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Stores type and position, then either asks for the storage permission (with a rationale
     * dialog when Android suggests one) or, if already granted, sets the sound at once. Types 1, 2
     * and 3 map to ringtone, notification and alarm.
     */
    private void requestStoragePermissionFor(int type, int position) {

        pendingRequestCode = type;
        pendingPermissionPosition = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK passes the still-stored pendingRequestCode as the request code;
                            // Cancel and dismiss clear the pending request.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio489419.this,
                                            new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingPermissionPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingPermissionPosition = -1;
                        }
                    }
                );
                return;
            }

            // The type is the request code, so onRequestPermissionsResult can map the answer back
            // to cases 1 to 3.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            return;
        }

        // Permission already granted
        switch (type) {
            // Reached only when the permission is already granted; the pending fields are cleared
            // right after.
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50. onActivityResult resumes with requestStoragePermissionFor using the stored type and
     * position.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {

        pendingRequestCode = type;
        pendingPermissionPosition = position;
        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The package uri names this app so the settings screen opens on its
                            // own entry.
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev453956.app923090"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingPermissionPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingPermissionPosition = -1;
                }
            }
        );
    }

    /**
     * Example: a Wi-Fi-only tablet reports PHONE_TYPE_NONE and gets false; a missing
     * TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Name of the sound kind for error messages; any type other than the three RingtoneManager
     * constants throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        String typeStr;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStr = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStr = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStr = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeStr;
    }

    /**
     * Checks in order: external storage mounted, a playlist exists, the index is valid, the track
     * is not a live stream, and, for ringtones, the device has telephony. Each failure shows a
     * long toast; success starts SetRingtoneService, which reports back through
     * SetRingtoneReceiver.
     */
    private void setRingtone(int index, int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {

                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        int msgId = R.string.unable_to_set_live_stream;
                        String msg = getString(msgId, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // We are sure external storage is enabled

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The service gets the item itself, the playlist's folder and the
                    // RingtoneManager type.
                    intent.putExtra("com.mivorio.dev453956.app923090.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev453956.app923090.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev453956.app923090.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            int msgId = R.string.unable_to_set_no_external_storage;
            String msg = getString(msgId, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the activity playlist's current index, reads the track from the adapter, and only with
     * both a track and a service hands over the playlist and sends the play intent carrying the
     * index.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem track = null;
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            track = adapter.getItem(index);
        }

        if (track != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev453956.app923090.extra.TRACK_INDEX", index);
            // startService delivers the play action even while the bind below is still pending.
            startService(intent);

            // Nulling the cached title view makes the next refreshPlaybackUi take the service's
            // now-playing text.
            titleView = null;

            // Bind to the service if needed
            // If the service is already bound then we need to call refreshPlaybackUi() to
            // be sure the onScreen indicators change (play/pause/stop, time displays and progress bar)
            if (!serviceBound) {
                // The play intent itself is used for the bind; onServiceConnected then finishes
                // the UI update.
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * With -1 the accent comes from the toolbar theme's active color; if the theme has no toolbar
     * theme resource, accentColor keeps its previous value. iconColor is the theme's inactive
     * color for that accent, or the accent itself without a toolbar theme.
     */
    private void applyThemeColors(int actionButtonColor) {

        // Override theme color if needed
        if (actionButtonColor == -1) {
            // The toolbar theme is resolved again below because iconColor is needed even when a
            // color was passed in.
            int tbThemeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (tbThemeId != 0) {
                Context toolbarTheme = ThemeAttrs.resolveTheme(this, tbThemeId);
                actionButtonColor = ThemeAttrs.getActiveColor(toolbarTheme);
                accentColor = actionButtonColor;
            }
        }
        else {
            accentColor = actionButtonColor;
        }

        // Apply color to icons
        iconColor = accentColor;

        int tbThemeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (tbThemeId != 0) {
            Context toolbarTheme = ThemeAttrs.resolveTheme(this, tbThemeId);
            iconColor = ThemeAttrs.getInactiveColor(toolbarTheme, accentColor);
        }

        // Playback buttons, title and both time labels take the accent; the shuffle and repeat
        // indicators take iconColor until updateShuffleIndicator or updateRepeatIndicator retint
        // them.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(accentColor);
        }

        track = (TextView) findViewById(R.id.time_current);
        if (track != null) {
            track.setTextColor(accentColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        track = (TextView) findViewById(R.id.time_total);
        if (track != null) {
            track.setTextColor(accentColor);
        }
    }

    /**
     * True only when a service is bound, a playlist exists and the service holds the same
     * playlist; playback UI and the service receiver are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {

        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A named preferences file in private mode, so shuffle and repeat choices are shared by every
     * instance of this screen; getPreferences in savePlaybackState uses a separate per-activity
     * file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev453956.app923090.AudioActivity", 0);
    }

    /**
     * The stored name always wins, defaulting to OFF when unset, e.g. a stored "ALL_TRACKS" yields
     * ALL_TRACKS. The playlist, service and OFF fallbacks apply only when no preferences object is
     * returned. An unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeStr = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }

        if (mode == null) {
            // Use the mode from the playlist
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else {
                // Use the mode from the service
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                }
                else {
                    // Use the default
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode under the key "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeStr = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }

        if (mode == null) {
            // Use the mode from the playlist
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                // Use the mode from the service
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else {
                    // Use the default
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) so refreshAdapter can
     * scroll back, and the playlist's state and current index when there is a playlist.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) firstVisibleItem = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * Creates the adapter on the first call and only swaps its playlist afterwards, restores the
     * saved scroll row, then runs pending autoplay if a service is bound.
     */
    private void refreshAdapter() {

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The activity is passed three times because it serves as the adapter's context
                // and its click and menu listeners.
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, null, R.layout.audio_list_row_audio489419));
            }
            else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    // Restores the row stored by savePlaybackState.
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (playlist != null && audioService != null) {

                if (autoPlayTrack >= 0) {
                    boolean servicePlaylistIsOurs = playlist.isSamePlaylist(audioService.getPlaylist());

                    // Start the track if the service is stopped, or paused on another playlist
                    if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsOurs)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (autoPlayPending) {

                    boolean servicePlaylistIsOurs = playlist.isSamePlaylist(audioService.getPlaylist());

                    // Start the track if the service is stopped, or paused on another playlist
                    if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsOurs)) {
                        playTrack(0);
                    }
                }
                // Cleared whenever playlist and service are both present, even if nothing started,
                // so autoplay is tried once per launch.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Registers an empty playlist description with the manager through its static slot, then asks
     * the manager to expand it from the track resource arrays and save it. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio489419_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio489419/playlist_923090_453956_489419";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        // Playlists move between this activity and the manager through this static slot, not
        // through the intent; the receiver reads it back with getCurrentPlaylist.
        Audio489419_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILES_RES_ID", R.array.Audio489419_track_files);
        intent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio489419_track_titles);
        intent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio489419_track_descriptions);
        intent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio489419_track_types);

        intent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILENAME", "Audio489419_playlist.json");

        // Expanded playlists are saved by the manager, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist in the manager's static slot and asks it to write the json file.
     */
    private void savePlaylist() {

        // Save the playlist
        Intent intent = new Intent("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.action.SAVE", null, this, Audio489419_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILENAME", "Audio489419_playlist.json");
        Audio489419_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, e.g. title "Song", artist
     * "A", no album, year "1999" give "Song (A, 1999)". Remote items get their uri appended;
     * without a title only the uri is used. The result is wrapped in the listening_to string, with
     * empty text for a null item.
     */
    private String getNowPlayingText(AudioItem item) {

        StringBuilder sb = new StringBuilder();
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                // Title available

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    sb.append(item.title).append(" (");

                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ").append(album);
                            if (hasYear) {
                                sb.append(", ").append(year);
                            }
                        }
                        else {
                            if (hasYear) {
                                sb.append(", ").append(year);
                            }
                        }
                    }
                    else {
                        if (hasAlbum) {
                            sb.append(album);
                            if (hasYear) {
                                sb.append(", ").append(year);
                            }
                        }
                        else {
                            if (hasYear) {
                                sb.append(year);
                            }
                        }
                    }
                    sb.append(")");
                }
                else {
                    sb.append(item.title);
                }

                if (item.isRemote()) {
                    int len = sb.length();
                    if (len > 0) {
                        sb.append(" ");
                    }
                    sb.append(item.uri);
                }
            }
            else {
                // No title available

                if (item.uri != null && item.uri.length() > 0) {
                    sb.append(item.uri);
                }
            }
        }

        return getString(R.string.listening_to, sb.toString());
    }

    /**
     * Returns "audio_event": "Audio" lower-cased with "_event" appended.
     */
    private static String getEventName() {

        String eventName = "Audio";
        eventName = eventName.toLowerCase();
        eventName += "_event";

        return eventName;
    }

    /**
     * With the refresh item present it shows the progress action view; otherwise it only records
     * the request in refreshAnimating for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress_action);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    /**
     * Clears the progress view and any deferred request.
     */
    private void stopRefreshAnimation() {

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * A saved playlist older than the given age is not used; the manager answers PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void requestPlaylistLoad(long maxPlaylistAgeMilliSecs) {

        Intent intent = new Intent("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.action.LOAD", null, this, Audio489419_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.FILENAME", "Audio489419_playlist.json");
        intent.putExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMilliSecs);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
     * the service is playing this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the label up once and caches it; does nothing if the layout has no such view.
     */
    private void setCurrentTimeText(String s) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * The seek bar is looked up again on each call because onStop clears it. If the service is not
     * on this playlist everything resets to 0:00 and "no track"; otherwise the bar range,
     * position, times and title come from the service.
     */
    private void refreshPlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {

                // Disabled so the user cannot seek a track this screen does not own.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTextBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {

                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached, no text was set or the
                    // text is still "no track", so an error message already shown stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String posText;
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet, shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        posText = TextFormatter.formatMillis(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        posText = "0:00";
                    }
                    setCurrentTimeText(posText);

                    String totalTime;
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TextFormatter.formatMillis(duration);
                    }
                    else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying()) {
                        // Starts the one-second progress polling; progressUpdater re-posts itself
                        // while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is set on each refresh; user drags seek only when this playlist is
                // playing, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {

                            if (isPlayingCurrentPlaylist()) {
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

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The runnable handed to BlinkHandler flips the current-time label between visible and
     * invisible on each run; the Paused state starts it and stopTextBlink stops it.
     */
    private BlinkHandler textBlinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {

            if (currentTimeView != null) {
                if (textBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState still saves the
     * latest title.
     */
    private void setTrackTitle(String s) {

        statusText = s;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    /**
     * Stops the blinking and leaves the label visible, so a stop never leaves the time hidden;
     * does nothing until the time label has been found.
     */
    private void stopTextBlink() {

        if (textBlinker != null && currentTimeView != null) {
            textBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the service position into the bar and label, then reschedules itself every 1000 ms
     * while the service is playing. Pausing, stopping, a null service or the seek bar nulled in
     * onStop ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TextFormatter.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Hands a freshly loaded playlist to the audio service, keeping the playing position when possible
    private void syncServicePlaylist(Playlist loadedPlaylist) {

        // Callers set playlist to the loaded playlist first, so the match test compares the
        // service's playlist with the loaded one. A different playlist in the service is left
        // alone; the same one has its playing track located in the loaded copy before the
        // hand-off.
        if (audioService != null && loadedPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                if (!servicePlaylist.matches(playlist)) {

                    // The service is playing some other playlist: keep it and return without
                    // handing over.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // Find the service's playing track in the loaded playlist
                    int servicePosition = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the service's
                    // current item; otherwise the item is searched in the loaded list, first as an
                    // item and then by uri. Example: current track at 4 in the old order and at 2
                    // in the loaded order leads to current index 2.
                    if (servicePosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            servicePosition = loadedPlaylist.indexOf(currentServiceItem);
                            if (servicePosition == -1) {
                                servicePosition = loadedPlaylist.indexOfUri(currentServiceItem.uri);
                            }
                        }
                        else {
                            servicePosition = -1;
                        }
                    }
                    // Not found (-1) leaves the loaded playlist's own current index.
                    if (loadedPlaylist.isValidIndex(servicePosition)) {
                        loadedPlaylist.setCurrentIndex(servicePosition);
                    }
                }

                // The loaded copy takes the service's playback state so rows show it correctly.
                loadedPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Registered in onStart for the state, text, position, track and error broadcasts. Every
     * broadcast is ignored unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev453956.app923090.broadcast.STATE_CHANGED".equals(action)) {

                String stateStr = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.STATE");
                intent.getIntExtra("com.mivorio.dev453956.app923090.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Playing: full refresh, pause button shown, blinking stopped.
                    case Playing:

                        // The track is ready and playback has started so make sure the screen is
                        // up to date

                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTextBlink();

                        break;
                    // Preparing: shows the new title and pause button and resets progress to 0:00
                    // until the track is ready.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTextBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused: play button back and the current time starts blinking.
                    case Paused:

                        updatePlayPauseButtons(false);

                        if (textBlinker != null) {
                            textBlinker.start();
                        }
                        break;
                    // Stopped: progress reset, blinking stopped, and the title cleared unless it
                    // already reads "no track".
                    case Stopped:

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTextBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn for every state change so their per-track indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.mivorio.dev453956.app923090.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // Position in milliseconds, shown both on the bar and as formatted time.
                    int position = intent.getIntExtra("com.mivorio.dev453956.app923090.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TextFormatter.formatMillis(position));
                }
            }
            else if ("com.mivorio.dev453956.app923090.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Empty text becomes "no track"; while the service is stopped any other text
                // becomes "" unless the title already reads "no track".
                String text = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // Clear the text when stopped
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev453956.app923090.broadcast.TRACK_CHANGED".equals(action)) {

                // Nothing to do here

            }
            else if ("com.mivorio.dev453956.app923090.broadcast.ERROR".equals(action)) {

                // The service's error text replaces the title; playback controls are not changed.
                String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app923090.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev453956.app923090.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.mivorio.dev453956.app923090.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Answers the playlist manager. LOADED and EXPANDED adopt the manager's playlist, NOT_LOADED
     * falls back to expanding, and an expansion error ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the playlist is replaced, so it compares the service's playlist
                // with the one the screen showed before loading.
                boolean autoPlay = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        autoPlay = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio489419_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    // The stored shuffle and repeat modes overwrite those saved in the file, so
                    // changes made meanwhile are kept.
                    playlist = loadedPlaylist;

                    // Update the mode in case they changed it
                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before the adapter refresh so autoplay in
                    // refreshAdapter sees the service's current playlist.
                    syncServicePlaylist(playlist);

                    // After the adapter and indicators are updated the playlist is saved, then
                    // handed to the service when it had none or the same one.
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Save the loaded playlist
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // Like onServiceConnected, a paused service on this playlist makes the time
                    // blink.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (Audio489419.this.textBlinker != null) {
                                Audio489419.this.textBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved playlist: build one with the manager instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as PLAYLIST_LOADED minus the save, since the expand request asked the
                // manager to save, plus stopping the spinner.
                boolean autoPlay = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        autoPlay = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio489419_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;

                    // Update the mode in case they changed it
                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Nothing to do here
            }
            else if ("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only an expansion error needs handling here, to stop the spinner that
                // expandPlaylist started.
                String statusName = intent.getStringExtra("com.mivorio.dev453956.app923090.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles the cache service's records with files on
     * disk and, when the audio service is bound, with what is playing. It returns whether any
     * record changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The task reads the activity's fields from its worker thread, so it sees whatever
         * playlist and services the activity holds at that moment.
         */
        Audio489419 activity;

        CacheSyncTask() {
            activity = Audio489419.this;
        }

        @Override
        protected Object doInBackground(Object[] array) {

            // Set whenever a record is changed so the list is redrawn once at the end.
            boolean updated = false;

            if (activity.playlist != null && activity.cacheService != null) {

                // Both permissions come from NetworkUtil: one allows using cached files, the other
                // allows resuming queued downloads.
                boolean canCache = NetworkUtil.isCacheAllowed();
                boolean canQueue = NetworkUtil.isAutoDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When another playlist is playing, AudioItem.empty() is used instead of the
                    // service's item as the comparison target.
                    AudioItem currentTrack = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on each track so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String uri = item.uri;

                            boolean isPlaying = item.isSameAs(currentTrack);

                            if (activity.cacheService.isTracked(uri)) {

                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // Disable a user item whose cached file is not available
                                    if (!(canCache && activity.cachedFileExists(uri))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Check that the cached file exists and if not, mark it as not cached
                                    if (canCache && activity.cachedFileExists(uri)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;

                                // Queued downloads resume only when auto download is allowed, and
                                // only for cacheable tracks that are not live streams.
                                if (canQueue && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false);
                                    }
                                }
                                else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                        cacheStatus == CacheItem.CacheStatus.STREAMING) &&
                                        (!isPlayingThisPlaylist || !isPlaying)) {
                                    // A record still marked playing or streaming for a track that
                                    // is not the current one is reset to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused.
                            if (isPlayingThisPlaylist && isPlaying) {

                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // The activity is not bound to the audio service

                    int trackCount = activity.playlist.size();
                    // Without the audio service only the file checks run; playing states are left
                    // as they are.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String uri = item.uri;

                            if (activity.cacheService.isTracked(uri)) {

                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(canCache && activity.cachedFileExists(uri))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (canCache && activity.cachedFileExists(uri)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * A cancelled task leaves the list as it is; an updated result redraws every row.
         */
        @Override
        protected void onPostExecute(Object result) {

            boolean updated = ((Boolean) result).booleanValue();

            if (!isCancelled()) {
                if (updated && activity.recyclerView != null) {

                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {

                        // Notify the adapter of the updated dataset
                        adapter.notifyDataSetChanged();

                    }
                }
            }
        }
    }

    public Audio489419() {

    }

    /**
     * "Audio" is the activity type reported for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio489419_activity_title);
    }

    /**
     * Checks with the shared helper whether the parent screen can be reached under the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentNavHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Loads the ad into the same container onCreate already uses.
     */
    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Inflates the audio_main layout, which must hold the music_controls stub, the recycler and
     * the ad container that onCreate looks up.
     */
    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * Codes 1 to 3 come from requestStoragePermissionFor and set the matching sound on grant;
     * other codes go to the superclass. The pending fields are cleared afterwards in every case,
     * including a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Clear the stored permission request data
        pendingRequestCode = -1;
        pendingPermissionPosition = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used for the write-settings screen; if writing is now allowed the stored
        // type and row continue to the storage permission step, otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1) {
                    if (pendingPermissionPosition != -1) {
                        requestStoragePermissionFor(pendingRequestCode, pendingPermissionPosition);
                    }
                }
            }
            else {
                // Clear the stored permission request data
                pendingRequestCode = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Wires the controls and list, restores saved dialog and title state, reads the autoplay
     * extras, then either builds the playlist from resources or asks the manager to load one.
     * Services are bound later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Local broadcasts reach only this app, and the three receivers registered in onStart use
        // this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio489419_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflating the stub swaps it for the music controls layout before any button lookups
            // below.
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            // A null result hides the stub so no empty space is left.
            View control = stub.inflate();
            if (control == null) {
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Later code calls recyclerView.getAdapter() without a null check, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ActivityIds.getId(this);
        }

        // Keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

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

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Process the intent
        Intent intent = getIntent();
        // A launch from a notification never autoplays.
        boolean launchedFromNotification = false;
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch not from a notification marks autoplay; recreation or a notification
        // launch drops any explicit track so playback is not restarted.
        if (savedInstanceState == null && !launchedFromNotification) {
            autoPlayPending = true;
        }
        else {
            autoPlayTrack = -1;
        }

        // When the manager is already loading or expanding no new request is made; its broadcast
        // will deliver the playlist.
        if (!Audio489419_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track types and files resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio489419_track_types, R.array.Audio489419_track_files);

            if (playlistExpandable) {
                // Expandable playlists get the refresh menu item.
                needRefresh = true;
                // Load a previously expanded playlist that is at most one day old
                long maxAgeMilliSecs = AlarmManager.INTERVAL_DAY;
                // The track info dialog state was restored, so the saved playlist is used whatever
                // its age.
                if (showingTrackInfo || pendingItem != null) {
                    // A track info dialog is open, so accept any saved playlist
                    maxAgeMilliSecs = 0;
                }
                requestPlaylistLoad(maxAgeMilliSecs);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio489419/playlist_923090_453956_489419";
                expander = expander.fromResources(this, R.array.Audio489419_track_files, R.array.Audio489419_track_titles, R.array.Audio489419_track_descriptions, R.array.Audio489419_track_types);
                expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();

                // Keep a pointer to the playlist for this activity
                playlist = expander.build();

                // The adapter and any autoplay run now; if the service is not yet bound,
                // onServiceConnected performs the autoplay instead.
                refreshAdapter();
            }
        }
        else {
            // Only the first creation sets these; a recreation keeps the values restored from the
            // bundle.
            if (savedInstanceState == null) {
                // This is the first onCreate call
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio489419_track_types, R.array.Audio489419_track_files);
                needRefresh = playlistExpandable;
            }

            // An expansion under way shows the spinner, which PLAYLIST_EXPANDED or an expansion
            // error stops.
            if (Audio489419_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Status of the device screen
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        // Rotation at creation is kept in startRotation.
        if (display != null) {
            startRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, showing a heading, line and text only for
     * non-empty values. Dialog 3 starts the metadata fetch for pendingItem: stream page, asset
     * file or remote file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // A title missing or empty shows the "no title" string.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artist != null) artist.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (album != null) album.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (year != null) year.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog's layout, when the
                        // saved offset can be reached.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (description != null) description.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // pendingItem comes from the track info context action or from the restored instance
            // state.
            final AudioItem item = pendingItem;
            if (item != null) {

                // Live streams are asked for stream page data; other items are read as files for
                // their tags.
                if (item.type.isLiveStream()) {
                    // Get the track information from an Internet stream
                    if (isNewHtml(item.uri)) {

                        // A stream already known to have no status page skips the fetch below and
                        // opens the dialog with just the item's title.
                        pendingItem = item;
                        StreamMetadataTask streamTask = new StreamMetadataTask(new TrackResultListener() {
                            public void onTaskFinished(AudioItem loadedItem, TrackResult result) {
                                // A page that is not a SHOUTcast status page stores the uri in
                                // lastBadHtml, so isNewHtml skips it next time. Success clears it;
                                // other failures leave it as it was.
                                lastBadHtml = result == TrackResult.empty() ? item.uri : (result != null ? null : lastBadHtml);
                                // Whatever the result, the info dialog opens; a null result shows
                                // only the title.
                                showTrackInfo(item, loadedItem, result);
                            }
                        });
                        pendingTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, null, TrackResult.empty());
                    return;
                }

                // Get the track information from the file
                pendingItem = item;

                // File tasks always pass an empty stream result, so only the item's fields and the
                // loaded tags are shown.
                TrackResultListener listener = new TrackResultListener() {
                    public void onTaskFinished(AudioItem loadedItem, TrackResult result) {
                        showTrackInfo(item, loadedItem, TrackResult.empty());
                    }
                };

                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; with no folder the
                // uri is opened as the asset path.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    pendingTask = assetTask;

                    try {

                        String sourceUri = item.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        String assetPath;
                        if ( assetFolder == null || "".equals(assetFolder)) {
                            assetPath = sourceUri;
                        }
                        else {
                            assetPath = assetFolder + "/" + sourceUri;
                        }
                        AssetFileDescriptor fd = getAssets().openFd(assetPath);

                        assetTask.execute(new AssetFileDescriptor[] { fd });
                    }
                    catch (IOException e) {
                        // On a failed open the dialog still appears, built from the item's own
                        // fields.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showTrackInfo(item, null, TrackResult.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                // Items that are neither streams nor assets are fetched by uri.
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[] { item.uri });
            }
            else {
                // No item to get the information for
                if (handler != null) {
                    // Nothing to show: close the progress dialog and report it with a long toast.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio489419.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Dialog 2 is the track info view, dialog 3 the indeterminate "getting track info" progress.
     * Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {

            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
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

                break;
            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch; without a pending task the
                // dialog is left to close on its own.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = dlg;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share is pinned to the action bar or removed, and refresh is kept only when needRefresh is
     * set. A spinner requested before the menu existed starts now that refreshItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {

            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A running metadata task is cancelled so its callback does not open a dialog for a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the scroll row and playback position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For an expandable playlist: re-expand when the manager ends in EXPANDED, or reload a saved
     * playlist up to one day old when it ends in SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio489419_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and refresh flags under the keys onCreate reads; the info dialog's
     * scroll is taken from its live view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the audio service, starts and binds the cache service, registers the three local
     * receivers once each and redraws the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        podcastPlaybackMode = PodcastPreferences.getDefaultPlayMode(this);

        // The guard stops a second bind while the first is still connecting.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev453956.app923090.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app923090.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev453956.app923090.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app923090.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev453956.app923090.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev453956.app923090.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev453956.app923090.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev453956.app923090.broadcast.ERROR");
            // The DEFAULT category is added to every filter below, so broadcasts must carry it to
            // match.
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app923090.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev453956.app923090.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev453956.app923090.Audio489419.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws from whatever state is known; onServiceConnected redraws again once the service
        // arrives.
        refreshPlaybackUi();
    }

    /**
     * Saves the playlist when the manager is idle, cancels cache syncing, unbinds both services,
     * unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, as that work ends in a save of its
        // own.
        if (playlistExpandable && !Audio489419_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Runs before cacheService is nulled below, so the bound service's data can be written;
        // when not bound it receives null.
        AudioCacheService.saveCache(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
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

        // Views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                item = sub.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = sub.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items set consumed; the shuffle entries leave it false, so the superclass also sees
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                // The scroll row is saved first so the rebuilt list can return to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.share:
                String text = "";
                // A prepared service supplies the text, plus the uri for remote tracks; otherwise
                // the playlist's current item is described, and empty text falls back to the
                // screen's name.
                if (audioService != null && audioService.isPrepared()) {
                    // The track is playing
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        int len = text.length();
                        if (len > 0) {
                            text += " ";
                        }
                        text += playingItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem selectedItem = playlist.getCurrentItem();
                        text = getNowPlayingText(selectedItem);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityIds.getName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes to the service as an intent; without a service nothing happens but
                    // the item is still consumed.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            default:
                break;
        }

        boolean superConsumed = false;
        if (!consumed) {
            superConsumed = super.onOptionsItemSelected(item);
        }

        return consumed || superConsumed;
    }

    /**
     * Play and pause go to the service as intents. Next and previous go to the service only when
     * it plays this playlist; otherwise they just move the list's selection. The indicators cycle
     * the modes.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the index sent is 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev453956.app923090.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev453956.app923090.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if (id == R.id.stop) {
                        if (audioService != null) {
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    } else {
                        if (id == R.id.next) {
                            if (isPlayingCurrentPlaylist()) {
                                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                startService(intent);
                            } else {
                                if (playlist != null) {

                                    // A manual advance moves only the list's current track;
                                    // nothing plays.
                                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (id == R.id.prev) {
                                if (isPlayingCurrentPlaylist()) {
                                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                                    startService(intent);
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
                            } else {
                                if (id == R.id.indicator_shuffle) {
                                    Playlist.ShuffleMode mode = getShuffleMode();
                                    // Toggles between the two modes and toasts the new one.
                                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                    } else {
                                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                    }
                                } else {
                                    if (id == R.id.indicator_repeat) {
                                        Playlist.RepeatMode mode = getRepeatMode();
                                        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                                        switch (mode) {
                                            case OFF:
                                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                                break;
                                            case ONE_TRACK:
                                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                                break;
                                            case ALL_TRACKS:
                                                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                                break;
                                            default:
                                                break;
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

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index >= 0) {

            // User selected to play a track
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The item id is the row position and the group id the action, matching
     * onCreateItemContextMenu. Sound actions first need write-settings access, then storage
     * permission; other groups use the playlist, audio service or cache service directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1, 2 and 3 map to ringtone, notification and alarm and double as the permission
        // request codes.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        // Shares the same text format as getNowPlayingText, falling back to the
                        // screen's name.
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ActivityIds.getName(this, themeColor));
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 6:
                // Track info
                if (playlist != null) {
                    // The item becomes pendingItem and dialog 3 starts the fetch in
                    // onPrepareDialog.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        pendingItem = audioItem;

                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    // Only cacheable, non-live tracks can be downloaded.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep this PendingIntent apart from earlier ones, as
                        // PendingIntents with equal intents and codes would otherwise be shared.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // The play intent names the track, playlist id and manager prefix, and
                        // carries a PendingIntent that reloads the saved playlist, so the service
                        // can play the track after the download without this screen.
                        Intent playIntent = new Intent("com.mivorio.dev453956.app923090.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev453956.app923090.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev453956.app923090.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev453956.app923090.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev453956.app923090.extra.PLAYLIST_MANAGER_PREFIX", Audio489419_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev453956.app923090.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio489419_PlaylistManager.createLoadIntent(this, "Audio489419_playlist.json");
                        playIntent.putExtra("com.mivorio.dev453956.app923090.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            // A missing PendingIntent is reported and the item still counts as
                            // handled.
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the download and the
                        // autoplay intent go by intent.
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri, false, true, autoplayIntent);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev453956.app923090.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev453956.app923090.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev453956.app923090.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev453956.app923090.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12:
                // Download the track
                if (playlist != null) {
                    // Same checks as download-and-play, but no playback follows.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false);
                            return true;
                        }

                        Intent intent = new Intent("com.mivorio.dev453956.app923090.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev453956.app923090.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev453956.app923090.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancel the download
                if (playlist != null && cacheService != null) {
                    // Cancelling needs a bound cache service.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                // Both groups play the row.
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; otherwise the call falls through to return true.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 18:
                // Rewind the track to the start
                if (audioService != null && playlist != null) {
                    // On the current track the service seeks to 0 and the stored progress resets;
                    // for any other row only the stored progress resets, and only with a bound
                    // cache service.
                    boolean doUiRefresh = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }

                        doUiRefresh = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        doUiRefresh = true;
                    }

                    if (doUiRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    // A bound cache service deletes the file directly; otherwise a DELETE intent
                    // does it.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {

                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.mivorio.dev453956.app923090.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev453956.app923090.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Handled groups that fell through still count as consumed.
        return true;
    }

    /**
     * Adds entries only for a valid row, using the row position as item id so
     * onContextItemSelected can find the track. Track info needs a non-null item, and the ringtone
     * entry appears only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
}
