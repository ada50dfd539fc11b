/*
 * Saves one registered cache map to app-private storage. Each request looks the map up by name,
 * writes it through writeTable and broadcasts the outcome locally, together with the name. The
 * service keeps a foreground notification while it exists; writeTable and buildNotification are
 * shared with AudioCacheUpdater.
 */
package com.mivorio.dev453956.app923090;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getMap) to the internal table
 * file of that name, off the main thread; replies SAVED, CANCELLED (no map) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String FILENAME = "com.mivorio.dev453956.app923090.extra.FILENAME";
    private static final String SAVED = "com.mivorio.dev453956.app923090.AudioCacheSaver.broadcast.SAVED";
    private static final String CANCELLED = "com.mivorio.dev453956.app923090.AudioCacheSaver.broadcast.CANCELLED";
    private static final String ERROR = "com.mivorio.dev453956.app923090.AudioCacheSaver.broadcast.ERROR";

    /** Notification id of the short foreground run of the saver and the updater. */
    static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must go foreground at once.
        startForeground(NOTIFICATION_ID, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(FILENAME);
        // When getMap returns null the reply is CANCELLED and nothing is written.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = CANCELLED;
        if (map != null) {
            try {
                writeTable(this, filename, map);
                result = SAVED;
            } catch (IOException e) {
                e.printStackTrace();
                result = ERROR;
            }
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** On the "audio_cache" channel that AudioCacheService creates. */
    static Notification buildNotification(Context context) {
        // setOnlyAlertOnce keeps the notification from alerting again when it is posted anew.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .build();
    }

    /** Writes to a temporary file first, so a failed save leaves the old table intact. */
    static void writeTable(Context context, String filename, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(filename);
        // The temp file sits next to the table ("table" becomes "table.tmp"), so renameTo only
        // renames within one directory.
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            map.write(out);
        } finally {
            // Closed before the rename so the buffered bytes reach the temp file first.
            out.close();
        }
        // A failed rename leaves the temp file behind and the old table untouched; the next save
        // truncates and rewrites the temp file.
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }
}
