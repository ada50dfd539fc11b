/*
 * Handles SET_DOWNLOADED requests one at a time on the IntentService worker thread, in the
 * foreground while it runs. It prefers the live map that AudioCacheService holds under the table
 * name, then the table file, then an empty map when no file exists. After recording the file name,
 * the downloaded flag and the status, it writes the table with AudioCacheSaver.writeTable and
 * broadcasts the result.
 */
package com.mivorio.dev453956.app923090;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished after its cache table stopped being current: marks KEY
 * downloaded at PATH in table AUDIO_CACHE_FILENAME (the registered map, else the file) and saves
 * the table; replies SAVED (with PATH, AUTOPLAY, AUTOPLAY_INTENT), CANCELLED or ERROR, with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String SET_DOWNLOADED = "com.mivorio.dev453956.app923090.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String SAVED = "com.mivorio.dev453956.app923090.AudioCacheUpdater.broadcast.SAVED";
    private static final String CANCELLED = "com.mivorio.dev453956.app923090.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String ERROR = "com.mivorio.dev453956.app923090.AudioCacheUpdater.broadcast.ERROR";

    private static final String AUDIO_CACHE_FILENAME = "com.mivorio.dev453956.app923090.extra.AUDIO_CACHE_FILENAME";
    private static final String KEY = "com.mivorio.dev453956.app923090.extra.KEY";
    private static final String PATH = "com.mivorio.dev453956.app923090.extra.PATH";
    private static final String AUTOPLAY = "com.mivorio.dev453956.app923090.extra.AUTOPLAY";
    private static final String AUTOPLAY_INTENT = "com.mivorio.dev453956.app923090.extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must go foreground at once.
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action gets no reply at all, unlike missing extras, which get CANCELLED.
        if (!SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(KEY);
        String path = intent.getStringExtra(PATH);
        Intent reply = new Intent(CANCELLED);
        // All three extras must be non-empty; otherwise the reply is CANCELLED and still carries
        // the key, which may be null.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.readTable(this, filename);
                    } catch (FileNotFoundException e) {
                        // A missing table is not an error: the download is recorded in a fresh
                        // map, and the write below creates the file.
                        map = new AudioCacheMap(null);
                    }
                }
                // Only the base name is stored, because AudioCacheMap resolves names against its
                // own folder: "/storage/x/ep.mp3" is stored as "ep.mp3". If a different name was
                // stored before, setFileName deletes that file.
                map.setFileName(key, new File(path).getName());
                map.setDownloaded(key, true);
                // Can call the map's status listener, here on the worker thread.
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                AudioCacheSaver.writeTable(this, filename, map);
                reply.setAction(SAVED);
                reply.putExtra(PATH, path);
                reply.putExtra(AUTOPLAY, intent.getBooleanExtra(AUTOPLAY, false));
                // The autoplay extras pass through unchanged for the receiver; the cast picks the
                // type for the generic getParcelableExtra.
                reply.putExtra(AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(AUTOPLAY_INTENT));
            } catch (IOException e) {
                e.printStackTrace();
                reply.setAction(ERROR);
            }
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
