/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent checks the item,
 * copyToExternalStorage writes the bytes into the public folder for the type, insertIntoMediaStore
 * registers that copy and returns its content Uri, and only then does the default change. Each
 * step needs the output of the one before, so a failure stops the chain. Any IOException or
 * RuntimeException becomes an ERROR broadcast whose extra is the exception message, which may be
 * null.
 */
package com.mivorio.dev453956.app923090;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a packaged or local track the default ringtone, notification sound or alarm: copies it to
 * the matching public folder on external storage, adds it to the MediaStore with the matching
 * IS_RINGTONE/IS_NOTIFICATION/IS_ALARM flag and sets it as the default. Replies with the local
 * broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extras the starting intent carries: the Parcelable AudioItem, the asset folder it lives in
     * and the RingtoneManager type.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev453956.app923090.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev453956.app923090.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev453956.app923090.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Local broadcast actions for the reply; ERROR carries EXTRA_ERROR_MESSAGE.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev453956.app923090.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.mivorio.dev453956.app923090.SetRingtoneService.ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev453956.app923090.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries nothing to set, so it is dropped without any broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type counts as TYPE_RINGTONE.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            // Only packaged assets and local files can be copied; any other source, or no item at
            // all, fails before storage is touched.
            if (item == null || !(item.isAsset() || item.isLocalFile())) {
                sendError(getString(R.string.error_ringtone_source));
                return;
            }
            File copy = copyToExternalStorage(item, folder, type);
            Uri uri = insertIntoMediaStore(copy, item, type);
            // A null Uri means the MediaStore refused the row; the copied file stays on storage,
            // but the default is not changed.
            if (uri == null) {
                sendError(getString(R.string.error_ringtone_not_saved));
                return;
            }
            // Runs last, so the default only ever points at a row that was inserted; a
            // RuntimeException thrown here becomes ERROR through the catch.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            send(new Intent(BROADCAST_RINGTONE_SET));
        } catch (IOException | RuntimeException e) {
            sendError(e.getMessage());
        }
    }

    private File copyToExternalStorage(AudioItem item, String folder, int type) throws IOException {
        // TYPE_NOTIFICATION goes to the Notifications folder and TYPE_ALARM to Alarms; any other
        // type, TYPE_RINGTONE included, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // An existing folder skips mkdirs; when the folder neither exists nor can be made, the
        // IOException's message is its path.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException(dir.getPath());
        }
        InputStream in;
        // Asset names are relative to the folder extra: folder "tones" with uri "bell.mp3" opens
        // "tones/bell.mp3", while a null or empty folder opens "bell.mp3".
        if (item.isAsset()) {
            in = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        } else {
            Uri uri = Uri.parse(item.uri);
            in = new FileInputStream("file".equals(uri.getScheme()) ? uri.getPath() : item.uri);
        }
        // The copy keeps the last segment of item.uri, "a.mp3" in that example, and
        // FileOutputStream overwrites an earlier copy with the same name.
        File copy = new File(dir, new File(item.uri).getName());
        // The nested finally blocks close the output, then the input, even when reading or writing
        // throws.
        try {
            OutputStream out = new FileOutputStream(copy);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Stops at end of stream, where read returns -1.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return copy;
    }

    /** Replaces any earlier row for the same file, so setting a sound twice leaves one entry. */
    private Uri insertIntoMediaStore(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // An absent or empty title falls back to the copy's file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && !item.title.isEmpty() ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // For the three known types exactly one of these flags is true, and IS_MUSIC is always
        // false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // The table, internal or external, is chosen from the copy's path; the delete below uses
        // the same table and path, so it matches the row inserted after it.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        return resolver.insert(table, values);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void send(Intent intent) {
        // Every reply carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category, because each category of an intent has to be in the filter for a match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
