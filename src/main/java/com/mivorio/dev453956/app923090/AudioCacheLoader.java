/*
 * Runs queued load requests one at a time on the IntentService worker thread. Each table is parsed
 * by readTable and handed to AudioCacheService, and the outcome goes out as one local broadcast.
 * MERGE_AND_DELETE is not acted on here; it is only carried from the request to the reply.
 */
package com.mivorio.dev453956.app923090;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the internal table file FILENAME into a new cache map, registers it with
 * AudioCacheService.registerMap and replies LOADED, FILE_NOT_FOUND, CANCELLED (no name) or ERROR,
 * echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String FILENAME = "com.mivorio.dev453956.app923090.extra.FILENAME";
    private static final String MERGE_AND_DELETE = "com.mivorio.dev453956.app923090.extra.MERGE_AND_DELETE";
    private static final String LOADED = "com.mivorio.dev453956.app923090.AudioCacheLoader.broadcast.LOADED";
    private static final String FILE_NOT_FOUND = "com.mivorio.dev453956.app923090.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String CANCELLED = "com.mivorio.dev453956.app923090.AudioCacheLoader.broadcast.CANCELLED";
    private static final String ERROR = "com.mivorio.dev453956.app923090.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(FILENAME);
        // CANCELLED stays when the name is null or empty, so every request gets exactly one reply.
        String result = CANCELLED;
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheService.registerMap(filename, readTable(this, filename));
                result = LOADED;
            } catch (FileNotFoundException e) {
                result = FILE_NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                result = ERROR;
            }
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The name is echoed even when null, so a receiver can match the reply to its request.
        reply.putExtra(FILENAME, filename);
        reply.putExtra(MERGE_AND_DELETE, intent.getBooleanExtra(MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** FileNotFoundException when the table does not exist. */
    static AudioCacheMap readTable(Context context, String filename) throws IOException {
        // The map starts without a listener. A parse failure throws before the caller reaches
        // registerMap, so a half-read map is never registered.
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            map.read(in);
        } finally {
            in.close();
        }
        return map;
    }
}
