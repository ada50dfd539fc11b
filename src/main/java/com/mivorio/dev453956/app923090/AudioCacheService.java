/*
 * Runs a long-lived service that keeps a per-file cache of downloaded audio. One AudioCacheMap is
 * current at a time and tracks each source URI's status, progress and local path; other maps sit
 * in a static registry keyed by cache filename. Downloads, loads and saves go to helper services
 * started with Intents. Their results come back as local broadcasts to four inner receivers, which
 * update the current map, the pendingDownloads set and the activeDownloads counter and
 * re-broadcast every change under this service's own action names. savingFile and loadingFile
 * allow one save and one load per filename at a time, and hasChanges decides whether saveIfChanged
 * writes anything.
 */
package com.mivorio.dev453956.app923090;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Request actions dispatched by onStartCommand, which switches on getAction(), so a request
     * must carry one of these exact strings as its action.
     */
    private static final String SAVE_CACHE = "com.mivorio.dev453956.app923090.AudioCache.action.SAVE_CACHE";
    private static final String LOAD_CACHE = "com.mivorio.dev453956.app923090.AudioCache.action.LOAD_CACHE";
    private static final String SET_ITEM = "com.mivorio.dev453956.app923090.AudioCache.action.SET_ITEM";
    private static final String DOWNLOAD = "com.mivorio.dev453956.app923090.AudioCache.action.DOWNLOAD";
    private static final String DELETE = "com.mivorio.dev453956.app923090.AudioCache.action.DELETE";

    /**
     * Extra keys shared by the requests this service sends and the replies it reads; a value is
     * only found when the other side uses the same key. FROM_URI carries the source URI, which is
     * the key of every cache entry.
     */
    private static final String FILENAME = "com.mivorio.dev453956.app923090.extra.FILENAME";
    private static final String FROM_URI = "com.mivorio.dev453956.app923090.extra.FROM_URI";
    private static final String TO_PATH = "com.mivorio.dev453956.app923090.extra.TO_PATH";
    private static final String OVERWRITE = "com.mivorio.dev453956.app923090.extra.OVERWRITE";
    private static final String AUTOPLAY = "com.mivorio.dev453956.app923090.extra.AUTOPLAY";
    private static final String ONLY_IF_CHANGED = "com.mivorio.dev453956.app923090.extra.ONLY_IF_CHANGED";
    private static final String FILE = "com.mivorio.dev453956.app923090.extra.FILE";
    private static final String STATUS = "com.mivorio.dev453956.app923090.extra.STATUS";
    private static final String ERROR_MESSAGE = "com.mivorio.dev453956.app923090.extra.ERROR_MESSAGE";
    private static final String AUDIO_CACHE_FILENAME = "com.mivorio.dev453956.app923090.extra.AUDIO_CACHE_FILENAME";
    private static final String KEY = "com.mivorio.dev453956.app923090.extra.KEY";
    private static final String PATH = "com.mivorio.dev453956.app923090.extra.PATH";
    private static final String ACCEPT_HEADER = "com.mivorio.dev453956.app923090.extra.ACCEPT_HEADER";
    private static final String TIMESTAMP = "com.mivorio.dev453956.app923090.extra.TIMESTAMP";
    private static final String AUTOPLAY_INTENT = "com.mivorio.dev453956.app923090.extra.AUTOPLAY_INTENT";
    private static final String UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev453956.app923090.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String MERGE_AND_DELETE = "com.mivorio.dev453956.app923090.extra.MERGE_AND_DELETE";
    private static final String PROGRESS_BYTES = "com.mivorio.dev453956.app923090.extra.PROGRESS_BYTES";
    private static final String TOTAL_BYTES = "com.mivorio.dev453956.app923090.extra.TOTAL_BYTES";

    /**
     * Actions of the local broadcasts this service sends to its listeners; every send method also
     * adds CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev453956.app923090.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_ERROR = "com.mivorio.dev453956.app923090.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev453956.app923090.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev453956.app923090.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev453956.app923090.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_DELETED = "com.mivorio.dev453956.app923090.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_LOADED = "com.mivorio.dev453956.app923090.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev453956.app923090.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_SAVED = "com.mivorio.dev453956.app923090.AudioCache.broadcast.SAVED";

    /**
     * cancelDownload sends DOWNLOADER_CANCEL to FileDownloader; the other five are the replies
     * FileDownloaderReceiver is registered for in onCreate.
     */
    private static final String DOWNLOADER_CANCEL = "com.mivorio.dev453956.app923090.FileDownloader.action.CANCEL";
    private static final String DOWNLOADER_DOWNLOADED = "com.mivorio.dev453956.app923090.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING = "com.mivorio.dev453956.app923090.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_PROGRESS = "com.mivorio.dev453956.app923090.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_CANCELLED = "com.mivorio.dev453956.app923090.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR = "com.mivorio.dev453956.app923090.FileDownloader.broadcast.ERROR";

    /**
     * Replies from AudioCacheSaver, handled by AudioCacheSaverReceiver.
     */
    private static final String SAVER_SAVED = "com.mivorio.dev453956.app923090.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED = "com.mivorio.dev453956.app923090.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR = "com.mivorio.dev453956.app923090.AudioCacheSaver.broadcast.ERROR";

    /**
     * Replies from AudioCacheLoader, handled by AudioCacheLoaderReceiver; the receiver reads a
     * MERGE_AND_DELETE extra on them to tell a prefetch reply from a normal load.
     */
    private static final String LOADER_LOADED = "com.mivorio.dev453956.app923090.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_FILE_NOT_FOUND = "com.mivorio.dev453956.app923090.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED = "com.mivorio.dev453956.app923090.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR = "com.mivorio.dev453956.app923090.AudioCacheLoader.broadcast.ERROR";

    /**
     * UPDATER_SET_DOWNLOADED starts AudioCacheUpdater for a download that finished for a cache
     * file other than the current one; the other three are its replies, handled by
     * AudioCacheUpdaterReceiver.
     */
    private static final String UPDATER_SET_DOWNLOADED = "com.mivorio.dev453956.app923090.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_SAVED = "com.mivorio.dev453956.app923090.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_CANCELLED = "com.mivorio.dev453956.app923090.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_ERROR = "com.mivorio.dev453956.app923090.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Created once by getNotificationBuilder and reused, so each progress update changes the text
     * and bar of the same builder instead of configuring a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads started by downloadFile and not yet ended by a receiver. Each ending
     * decrements it and it is clamped at zero. When it reaches zero, unsaved changes are saved and
     * the service leaves the foreground, which removes the notification.
     */
    private int activeDownloads;
    /**
     * Source URIs with a download in flight. The set is null rather than empty: it is created on
     * the first add and set back to null when the last key is removed, and isDownloading treats
     * null as nothing pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Handles save results. Only a reply whose filename equals savingFile counts, so a reply for
     * any other filename changes nothing.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_SAVED.equals(action)) {
                String filename = intent.getStringExtra(FILENAME);
                // Stamping lastSaveTime makes hasChanges false until the next status change.
                // Clearing savingFile lets startSaver accept the same filename again. A load
                // queued in pendingFile starts only after this reply.
                if ((filename != null) && filename.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    sendSaved(filename);
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if (SAVER_CANCELLED.equals(action)) {
                // A cancelled save leaves lastSaveTime unchanged, so hasChanges still reports the
                // unsaved changes and the next saveIfChanged tries again.
                String filename = intent.getStringExtra(FILENAME);
                if ((filename != null) && filename.equals(savingFile)) {
                    sendCancelled(filename);
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if (SAVER_ERROR.equals(action)) {
                // A failed save broadcasts a generic error with no filename. It then releases
                // savingFile and starts any queued load, the same as a success.
                String filename = intent.getStringExtra(FILENAME);
                if ((filename != null) && filename.equals(savingFile)) {
                    sendError();
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles load results for two kinds of request. A normal load comes from loadFile and is
     * matched on currentFile and loadingFile. A prefetch comes from prefetch and is flagged by
     * MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOADER_LOADED.equals(action)) {
                String filename = intent.getStringExtra(FILENAME);
                if (filename != null && filename.length() > 0) {
                    // For a prefetch, the map registered under the prefetched filename becomes the
                    // current map after the old current entries are merged into it. It is then
                    // registered under currentFile. Its own file is deleted and marked not found,
                    // and its registry entry is dropped.
                    boolean isPrefetch = intent.getBooleanExtra(MERGE_AND_DELETE, false);
                    if (isPrefetch) {
                        boolean isChanged = false;
                        if (filename.length() > 0) {
                            /* merge the loaded cache into the current one, then delete its file */
                            if (!filename.equals(currentFile)) {
                                AudioCacheMap newCacheMap = getMap(filename);
                                if (newCacheMap != null) {
                                    isChanged = true;
                                    if (newCacheMap != null) {
                                        newCacheMap.mapListener = mapListener;
                                        newCacheMap.statusListener = statusListener;
                                        if (newCacheMap != cacheMap && cacheMap != null) {
                                            newCacheMap.mergeFrom(cacheMap);
                                        }
                                        cacheMap = newCacheMap;
                                        // Registered under currentFile, not the prefetched name,
                                        // so the next saveIfChanged writes the merged entries into
                                        // the current cache file.
                                        registerMap(currentFile, cacheMap);
                                    }
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory; the file is handed to FileDeleter.execute,
                                    // and the callback ignores the outcome.
                                    File file = getFileStreamPath(filename);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                            @Override
                                            public void onDeleteResult(boolean success) {

                                            }
                                        });
                                        deleter.execute(path);
                                    }
                                    // prefetch checks this mark, so a filename whose entries were
                                    // merged and whose file was deleted is not prefetched again.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (filename.length() > 0 && caches != null) {
                                        caches.remove(filename);
                                    }
                                }
                            }
                        }
                        // The new change stamp makes hasChanges true, so the merged map is written
                        // on the next saveIfChanged, for example when the last download ends.
                        if (isChanged) {
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                        }
                    } else {
                        // A normal load only applies while its filename is still current. A reply
                        // for a file the service has already switched away from is dropped and
                        // leaves loadingFile set.
                        if ((filename != null) && filename.equals(currentFile)) {
                            // switchCache with merge picks up the map now registered for this
                            // filename and merges into it any entries the current map gathered
                            // before the load finished. The change stamp then makes the result
                            // count as unsaved.
                            switchCache(filename, true);
                            if (filename.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if (LOADER_CANCELLED.equals(action)) {
                // A cancelled load counts only for the file in loadingFile. Clearing loadingFile
                // lets loadFile request the same file again.
                String filename = intent.getStringExtra(FILENAME);
                if ((filename != null) && filename.equals(loadingFile)) {
                    sendCancelled(filename);
                    loadingFile = "";
                }
            } else if (LOADER_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(FILENAME);
                // A prefetch that finds no file is marked not found, so prefetch skips that
                // filename from then on. A normal load of the file in loadingFile reports a
                // generic error instead.
                boolean isPrefetch = intent.getBooleanExtra(MERGE_AND_DELETE, false);
                if (isPrefetch) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFile)) {
                        sendError();
                        loadingFile = "";
                    }
                }
            } else if (LOADER_ERROR.equals(action)) {
                // Errors from a prefetch send nothing. For a normal load of loadingFile, a generic
                // error is broadcast and loadingFile is cleared so the file can be loaded again.
                String filename = intent.getStringExtra(FILENAME);
                boolean isPrefetch = intent.getBooleanExtra(MERGE_AND_DELETE, false);
                if (!isPrefetch) {
                    if ((filename != null) && filename.equals(loadingFile)) {
                        sendError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which is started for downloads that belong to a
     * cache file other than the current one; KEY is the source URI and PATH the local file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATER_SAVED.equals(action)) {
                String key = intent.getStringExtra(KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(PATH);
                    // The autoplay PendingIntent travels in the extras copied from the downloader
                    // reply into the updater request. A PendingIntent that was cancelled is
                    // ignored.
                    boolean autoPlay = intent.getBooleanExtra(AUTOPLAY, false);
                    if (autoPlay) {
                        final PendingIntent autoPlayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) { /**/ }
                        }
                    }
                    // Only a key still in pendingDownloads is released and counted down; a key
                    // already released by another reply leaves activeDownloads alone. DOWNLOADED
                    // is broadcast in both cases.
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        sendDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(key, path);
                    }
                }
            } else if (UPDATER_CANCELLED.equals(action)) {
                // Cancel and error replies from the updater only release a pending key and count
                // it down; they send no broadcast of their own.
                String key = intent.getStringExtra(KEY);
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if (UPDATER_ERROR.equals(action)) {
                String key = intent.getStringExtra(KEY);
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. AUDIO_CACHE_FILENAME names the cache file that was current
     * when the download was requested, so isCurrentFile tells whether the reply belongs to the map
     * now in memory.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(AUDIO_CACHE_FILENAME);
            boolean isCurrentFile = ((filename != null) && filename.equals(currentFile));
            if (DOWNLOADER_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    /* filter so only accept a source uri currently "known" */
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(TO_PATH);
                        // Adding the URI to pendingDownloads here makes isDownloading true, so the
                        // later DOWNLOADED, CANCELLED or ERROR reply for it is counted down.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        addPendingDownload(fromUri);
                        sendDownloading(fromUri, toPath);
                    }
                }
            }
            if (DOWNLOADER_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    /* filter so only accept a source uri currently "known" */
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(TO_PATH);
                        // Both the downloaded flag and the DOWNLOADED status are set, and
                        // getFilePath can then report the local copy for this URI.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra(AUTOPLAY, false);
                        if (autoPlay) {
                            final PendingIntent autoPlayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) { /**/ }
                            }
                        }
                        // The counter is decremented only when the reply belongs to the current
                        // file or the URI is still pending. For example, a reply for another cache
                        // file whose URI the current map also tracks, but which is not pending,
                        // updates the map and broadcasts DOWNLOADED without counting down.
                        boolean isCompleting = true;
                        if (!(isCurrentFile || isDownloading(fromUri))) isCompleting = false;

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        sendDownloaded(fromUri, toPath);
                        if (isCompleting) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download requested under another cache file is passed to AudioCacheUpdater
                    // with every original extra plus the cache filename, KEY and PATH, so that
                    // file's map can record it. This runs whether or not the current map tracks
                    // the URI, but only when all three values are non-empty.
                    if (!isCurrentFile) {
                        final String toPath = intent.getStringExtra(TO_PATH);
                        if (filename != null && !filename.isEmpty() && fromUri != null
                                && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                    UPDATER_SET_DOWNLOADED, null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(AUDIO_CACHE_FILENAME, filename);
                            updaterIntent.putExtra(KEY, fromUri);
                            updaterIntent.putExtra(PATH, toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if (DOWNLOADER_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra(PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(TOTAL_BYTES, 0);
                        String toPath = intent.getStringExtra(TO_PATH);
                        if (toPath == null) {
                            toPath = "";
                        } else {
                            // Keeps only the file name for the notification text:
                            // "/cache/audio/a1.mp3" gives "a1.mp3". A backslash is only searched
                            // when the path has no slash, and a path with neither is shown whole.
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) pos = toPath.lastIndexOf('\\');
                            if (pos >= 0) {
                                toPath = toPath.substring(pos + 1);
                            }
                        }
                        // Both byte counts are cast to int, with the total as the maximum of a
                        // determinate bar and the progress as its value; the same notification id
                        // as startForeground updates the foreground notification in place.
                        Notification notification = getNotificationBuilder().setContentText(toPath)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if (DOWNLOADER_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        // The CANCELLED status only reaches URIs that pass the filter above.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        // Only downloads still pending decrement activeDownloads. A cancel is
                        // reported twice (by the cancel request and by the stopped download), and
                        // only the first report may count it down. The CANCELLED status is still
                        // set for every known URI.
                        if (isDownloading(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if (DOWNLOADER_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        // A non-empty ERROR_MESSAGE from the downloader is forwarded as is;
                        // otherwise a generic error with an empty FILE is sent.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra(ERROR_MESSAGE);
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            sendErrorMessage(errorMessage);
                        } else {
                            sendError();
                        }
                        // Unlike a cancel, an error for the current file is counted down even when
                        // its key is no longer pending.
                        if (isCurrentFile || isDownloading(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each receiver is created and registered in onCreate and unregistered and nulled in
     * onDestroy; the null checks there register each one at most once per instance.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the cache file whose entries are in cacheMap; empty until setCurrentFile picks one,
     * and downloads then carry an empty AUDIO_CACHE_FILENAME.
     */
    private String currentFile = "";
    /**
     * Filename of a load waiting for the current save to reply; loadFile and the LOADED handler
     * clear it when it starts or completes.
     */
    private String pendingFile = "";
    /**
     * Filename of the save in flight, or "" when none. It is null until onCreate sets it, and
     * startSaver refuses to start a second save for the same name.
     */
    private String savingFile;
    /**
     * Filename of the load in flight, or "" when none; loadFile refuses a second request for it,
     * and the loader receiver clears it on a matching reply.
     */
    private String loadingFile;
    /**
     * lastSaveTime and lastChangeTime are wall-clock milliseconds; hasChanges compares them.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Relays file-deletion results from AudioCacheMap as DELETED, or on failure as an ERROR naming
     * the path. It is declared before cacheMap because that field's initializer passes it, and
     * field initializers run in order, so moving it below would pass null.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                sendDeleted(fromUri, toPath);
            } else {
                sendErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * statusListener is declared below and is still null here; onCreate and switchCache attach it.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Every status change in the current map stamps lastChangeTime, which makes saveIfChanged
     * write it later. The change is then broadcast and forwarded to externalListener when one is
     * set.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            sendStatusChanged(fromUri, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(fromUri, status);
            }
        }
    };
    private AudioCacheController.StatusListener externalListener;
    /**
     * Static registry shared by all instances and the static helpers, keyed by cache filename; it
     * is created on the first registerMap as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Used by every send method and to register the receivers. It is set in onCreate, so nothing
     * here may broadcast before onCreate runs.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Saves only when there are changes. With a live instance it calls saveIfChanged directly;
     * otherwise it starts the service with SAVE_CACHE and ONLY_IF_CHANGED, and onStartCommand
     * resolves the empty filename to currentFile. A null context does nothing.
     */
    static void saveCache(Context context, AudioCacheService cacheService) {
        if (context != null) {
            if (cacheService != null) {
                cacheService.saveIfChanged();
            } else {
                Intent intent = new Intent(SAVE_CACHE, null,
                        context.getApplicationContext(), AudioCacheService.class);
                intent.putExtra(ONLY_IF_CHANGED, true);
                context.startService(intent);
            }
        }
    }

    /**
     * A null map removes the filename's entry, and a null or empty filename is ignored. For
     * example, registerMap("a", m) followed by registerMap("a", null) leaves getMap("a") returning
     * null.
     */
    public static void registerMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cacheMap != null) {
                    caches.put(filename, cacheMap);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Starts a save of the current map under currentFile only when it changed since the last save.
     * The save is asynchronous; lastSaveTime is stamped only when the saver's SAVED reply arrives.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }


    /**
     * Records in the private preferences "AudioCacheService", under "notfound_" plus the filename,
     * that a cache file is gone; prefetch reads the same key. apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context
                    .getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * The Intent carries only the filename; the map itself is put into the static registry under
     * that name first. Setting savingFile before the start makes a repeat call for the same name
     * do nothing until a saver reply clears it.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0) && (cacheMap != null)) {
            if (!filename.equals(savingFile)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerMap(filename, cacheMap);
                saverIntent.putExtra(FILENAME, filename);
                savingFile = filename;
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * With no registered map for filename, a fresh map (with merge, the current one) is
     * registered and loaded from disk. Its
     * LOADED reply comes back here with merge true. With merge true, entries in the old
     * cacheMap are merged into the target. currentFile changes right away, before any load
     * completes.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap newCacheMap = getMap(filename);
        if (newCacheMap == null) {
            /* no cache registered for this file yet, so start a fresh one (or keep the current
               one when merging) and load it */
            if (!merge || cacheMap == null) cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            registerMap(filename, cacheMap);
            loadFile(filename);
        } else {
            newCacheMap.mapListener = mapListener;
            newCacheMap.statusListener = statusListener;
            if (merge && (cacheMap != null) && (newCacheMap != cacheMap)) {
                newCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = newCacheMap;
        }
        currentFile = filename;
    }

    /**
     * True when the last status change is newer than the last confirmed save. For example, a
     * change at 5000 and a save at 4000 give true; a SAVED reply stamped 6000 then gives false
     * until the next change.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id "audio_cache" matches the channel onCreate creates on Android O and later.
     * setOnlyAlertOnce keeps the frequent progress updates from alerting again, and setOngoing
     * keeps the notification from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Returns null for a null or empty filename, before the registry exists, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                return caches.get(filename);
            }
        }
        return null;
    }

    /**
     * Saves the current cacheMap under filename, whatever map that name was registered with
     * before.
     */
    private void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Returns -1 when there is no current map, which happens after onDestroy.
     */
    @Override
    public final int getProgress(String key) {
        if (cacheMap != null) {
            return cacheMap.getProgress(key);
        }
        return -1;
    }

    /**
     * Generic error with an empty FILE extra and no message.
     */
    final void sendError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(FILE, "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Error tied to one entry; the key goes in both FILE and FROM_URI, so listeners reading either
     * extra find it.
     */
    final void sendErrorFor(String key, String error) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(ERROR_MESSAGE, error);
        errorIntent.putExtra(FILE, key);
        errorIntent.putExtra(FROM_URI, key);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Error with only a message and no FILE or FROM_URI extra.
     */
    void sendErrorMessage(String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void sendLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    void sendSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    final void sendCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    void sendDownloading(String key, String path) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra(FROM_URI, key);
        downloadingIntent.putExtra(TO_PATH, path);
        broadcastManager.sendBroadcast(downloadingIntent);
    }

    final void sendDownloaded(String key, String path) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(BROADCAST_DOWNLOADED);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra(FROM_URI, key);
        downloadedIntent.putExtra(TO_PATH, path);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    final void sendDeleted(String key, String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction(BROADCAST_DELETED);
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra(FROM_URI, key);
        deletedIntent.putExtra(TO_PATH, path);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * The status is sent by its enum name, and the key goes in FILE rather than FROM_URI.
     */
    void sendStatusChanged(String key, CacheItem.CacheStatus status) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_STATUS_CHANGE);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(STATUS, status.name());
        statusIntent.putExtra(FILE, key);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Requests a download that keeps an existing cached copy and has no autoplay PendingIntent.
     */
    public final boolean download(String key, boolean autoPlay) {
        return downloadFile(key, false, autoPlay, null);
    }

    /**
     * Returns true when the key is already pending, when a cached copy still exists, or when a new
     * download starts. Returns false when there is no map, the key is null or empty, or
     * NetworkUtil does not allow caching.
     */
    public final boolean downloadFile(String key, boolean overwrite, boolean autoPlay,
                                PendingIntent autoPlayIntent) {
        if (isDownloading(key)) return true;
        // The notification is built with empty text before any check; it is only shown when a
        // download actually starts.
        final Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        if (cacheMap != null && key != null && key.length() > 0) {
            /* skip the download when the file is already cached and still exists */
            if (!overwrite && cacheMap.isDownloaded(key)) {
                String toPath = cacheMap.getFilePath(key);
                File file = new File(toPath);
                if (file.exists()) {
                    cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                    Intent alreadyIntent = new Intent();
                    alreadyIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyIntent.putExtra(FROM_URI, key);
                    alreadyIntent.putExtra(TO_PATH, toPath);
                    broadcastManager.sendBroadcast(alreadyIntent);
                    return true;
                }
            }
            if (NetworkUtil.isCacheAllowed()) {
                // The entry stays QUEUED until the downloader's DOWNLOADING reply. The folder is
                // created and a unique file name assigned before the path is read, so TO_PATH
                // already uses the new name.
                cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);
                File cacheFolder = new File(cacheMap.getFolder());
                cacheFolder.mkdirs();
                String uniqueName = cacheMap.createFileName(key);
                cacheMap.setFileName(key, uniqueName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(FROM_URI, key);
                intent.putExtra(TO_PATH, cacheMap.getFilePath(key));
                intent.putExtra(ACCEPT_HEADER, "audio/*");
                intent.putExtra(AUTOPLAY, autoPlay);
                // Records the cache file current at request time; every downloader reply carries
                // it back in AUDIO_CACHE_FILENAME, and the receivers compare it with currentFile.
                intent.putExtra(AUDIO_CACHE_FILENAME, currentFile);
                intent.putExtra(TIMESTAMP, System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra(AUTOPLAY_INTENT, autoPlayIntent);
                }
                // The downloader always receives OVERWRITE false; the overwrite argument only
                // decides whether the cached-copy check above is skipped. Replies typed text/html
                // are listed as unacceptable.
                intent.putExtra(OVERWRITE, false);
                ArrayList<String> mimes = new ArrayList<>();
                mimes.add("text/html");
                intent.putStringArrayListExtra(UNACCEPTABLE_MIME_TYPES, mimes);
                // Counted and promoted to foreground only when the downloader starts. Each download
                // that ends through a receiver decrements the counter once.
                activeDownloads++;
                // The service goes to the foreground with the download notification before the
                // downloader starts, and the key is added to pendingDownloads right after.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String key) {
        if (cacheMap != null) {
            return cacheMap.getStatus(key);
        } else {
            return CacheItem.CacheStatus.NONE;
        }
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    public final void setProgressWithStatus(String key, int progress, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressWithStatus(key, progress, status);
        }
    }

    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Returns true when the current map marks the key downloaded, even if no deletion is started.
     * For an existing file the outcome arrives later through the callback: success clears the
     * flag, sets READY and broadcasts DELETED, and failure broadcasts an error with the path. A
     * file already missing from disk is cleared at once. Returns false when the key is not
     * downloaded or caching is not allowed.
     */
    public final boolean deleteCachedFile(String key) {
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                if (NetworkUtil.isCacheAllowed()) {
                    if (cacheMap.isDownloaded(key)) {
                        final String path = cacheMap.getFilePath(key);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                FileDeleter deleter
                                        = new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onDeleteResult(boolean success) {
                                        if (success) {
                                            cacheMap.setDownloaded(key, false);
                                            cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                                            sendDeleted(key, path);
                                        } else {
                                            sendErrorFor(key, getString(
                                                    R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                deleter.execute(path);
                                return true;
                            } else {
                                cacheMap.setDownloaded(key, false);
                                cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() when there is no current map.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean isTracked(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        } else {
            return false;
        }
    }

    /**
     * Reports only the map's downloaded flag; unlike downloadFile, it does not check that the file
     * still exists.
     */
    public final boolean hasEntry(String key) {
        boolean res = false;
        if (cacheMap != null) {
            res = cacheMap.isDownloaded(key);
        }
        return res;
    }

    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        } else {
            return "";
        }
    }

    /* Saves the current cache before switching to the cache of the given file */
    public final void setCurrentFile(String filename) {
        // With no current file, the switch merges the entries gathered so far into the new file's
        // cache. Otherwise the current map is registered and saved under the old name, then the
        // switch runs without merge, so the old entries stay with the old file.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) return;
                if ((currentFile == null) || (currentFile.length() <= 0)) {
                    switchCache(filename, true);
                } else {
                    registerMap(currentFile, cacheMap);
                    saveFile(currentFile);
                    switchCache(filename, false);
                }
            } else {
                // With no current map, which happens after onDestroy, the switch builds or reuses
                // a map without merging.
                switchCache(filename, false);
            }
        }
    }

    final boolean isDownloading(String key) {
        // Pending means started by downloadFile or reported DOWNLOADING, and not yet ended by a
        // receiver.
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The status is not changed here; the
     * downloader's CANCELLED reply sets it and releases the counter.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null) {
            if ((key != null) && (key.length() > 0)) {
                CacheItem.CacheStatus status = cacheMap.getStatus(key);
                if (status == CacheItem.CacheStatus.QUEUED
                        || status == CacheItem.CacheStatus.DOWNLOADING) {
                    Intent intent = new Intent(DOWNLOADER_CANCEL, null, getApplicationContext(),
                            FileDownloader.class);
                    intent.putExtra(FROM_URI, key);
                    intent.putExtra(TIMESTAMP, System.currentTimeMillis());
                    intent.putExtra(AUDIO_CACHE_FILENAME, currentFile);
                    startService(intent);
                }
            }
        }
    }


    /**
     * The loader is told only the filename; its reply is matched on loadingFile. A repeat call for
     * the file already loading does nothing, and a load waiting in pendingFile is dequeued once it
     * starts.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(FILENAME, filename);
            loadingFile = filename;
            startService(loaderIntent);
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Starts a load flagged MERGE_AND_DELETE, unless the filename was marked not found or is the
     * current file. When it completes, the loader receiver merges the loaded entries into the
     * current cache and deletes the prefetched file. loadingFile is not set, so a prefetch does
     * not block a normal load.
     */
    public final void prefetch(String filename) {
        if (filename.length() > 0) {
            boolean allow = true;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    allow = !prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (allow && !filename.equals(currentFile)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(FILENAME, filename);
                loaderIntent.putExtra(MERGE_AND_DELETE, true);
                startService(loaderIntent);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder constructed with this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // broadcastManager must be set first, since the receiver registrations below and every
        // send method use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtil.init(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android O and later, the "audio_cache" channel used by getNotificationBuilder must
        // exist before the foreground notification is posted; it is low importance, without
        // lights, vibration or badge, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A missing map or the shared AudioCacheMap.EMPTY is replaced by a fresh map, so status
        // changes are never recorded on the shared empty instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADER_DOWNLOADED);
            filter.addAction(DOWNLOADER_DOWNLOADING);
            filter.addAction(DOWNLOADER_PROGRESS);
            filter.addAction(DOWNLOADER_CANCELLED);
            filter.addAction(DOWNLOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_SAVED);
            filter.addAction(SAVER_CANCELLED);
            filter.addAction(SAVER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting savingFile to "" when the saver receiver is registered, and
                // loadingFile likewise below, makes the equals checks in startSaver and loadFile
                // compare against an empty name instead of null.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_LOADED);
            filter.addAction(LOADER_FILE_NOT_FOUND);
            filter.addAction(LOADER_CANCELLED);
            filter.addAction(LOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_SAVED);
            filter.addAction(UPDATER_CANCELLED);
            filter.addAction(UPDATER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before saveIfChanged runs, so a save started here sends
        // its reply with no receiver in this instance to update savingFile or lastSaveTime.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The listeners are detached because the map may stay in the static registry after this
        // instance is gone; the service itself then holds no map.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        /* Return true to receive onRebind instead of onBind */
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START_NOT_STICKY tells Android not to recreate the service
        // after it is killed unless new start requests are pending.
        final String action = intent.getAction();
        switch (action) {
            case SAVE_CACHE: {
                String filename = intent.getStringExtra(FILENAME);
                // An empty FILENAME falls back to currentFile. When both are empty, saveFile does
                // nothing because startSaver ignores empty names.
                if ((filename == null || filename.length() == 0) && (currentFile != null)
                        && (currentFile.length() > 0)) {
                    filename = currentFile;
                }
                // With ONLY_IF_CHANGED, which saveCache always sets, the save runs only when
                // hasChanges is true; without it the current map is saved unconditionally.
                boolean onlyIfChanged = intent.getBooleanExtra(ONLY_IF_CHANGED, false);
                if (onlyIfChanged) {
                    if (hasChanges()) {
                        saveFile(filename);
                    }
                } else {
                    saveFile(filename);
                }
                break;
            }
            case LOAD_CACHE: {
                // Same fallback to currentFile; loadFile then ignores an empty name or one already
                // loading.
                String filename = intent.getStringExtra(FILENAME);
                if ((filename == null || filename.length() == 0) && (currentFile != null)
                        && (currentFile.length() > 0)) {
                    filename = currentFile;
                }
                loadFile(filename);
                break;
            }
            case SET_ITEM: {
                break;
            }
            case DOWNLOAD: {
                // Maps the request extras onto downloadFile; a missing AUTOPLAY_INTENT gives null
                // and no autoplay on completion.
                String key = intent.getStringExtra(FROM_URI);
                boolean overwrite = intent.getBooleanExtra(OVERWRITE, false);
                boolean autoPlay = intent.getBooleanExtra(AUTOPLAY, false);
                PendingIntent autoPlayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);
                downloadFile(key, overwrite, autoPlay, autoPlayIntent);
                break;
            }
            case DELETE: {
                // Deletes the cached copy for the URI in FROM_URI; the deletion result is reported
                // through DELETED or ERROR broadcasts.
                String key = intent.getStringExtra(FROM_URI);
                deleteCachedFile(key);
                break;
            }
        }
        return START_NOT_STICKY;
    }
}
