/*
 * Subclasses implement doInBackground, fill metadata, usually through readTags, and return the
 * TrackResult. onPostExecute then passes both to the listener on the main thread.
 */
package com.mivorio.dev453956.app923090;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info tasks: runs off the main thread and hands the tags (when read) and the
 * result to the listener on the main thread. A cancelled task reports nothing.
 */
public abstract class TrackLoadTask<P> extends AsyncTask<P, Void, TrackResult> {

    /**
     * May be null, in which case results are dropped.
     */
    private final TrackResultListener listener;

    /** Tags read by doInBackground; null for stream status pages. */
    protected AudioItem metadata;

    protected TrackLoadTask(TrackResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        // Runs on the main thread and reads the metadata that doInBackground set.
        if (listener != null) {
            listener.onTaskFinished(metadata, result);
        }
    }

    /**
     * Title, artist, album and year of the retriever's source, then releases it; "" for a missing
     * tag, all "" when the source could not be opened.
     */
    protected static AudioItem readTags(MediaMetadataRetriever retriever) {
        // Each tag is read on its own, so one failing key leaves the others intact.
        AudioItem item = new AudioItem();
        item.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        item.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        item.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        item.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Released only after all four reads, because extractMetadata cannot be used afterwards; a
        // failed release is ignored.
        try {
            retriever.release();
        } catch (Exception ignored) {
            // released or never opened
        }
        return item;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value;
        try {
            value = retriever.extractMetadata(key);
        } catch (RuntimeException e) {
            value = null;
        }
        return (value != null) ? value : "";
    }
}
