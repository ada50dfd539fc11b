/*
 * Opens a remote URL with MediaMetadataRetriever on the task's background thread and leaves the
 * tags in metadata for TrackLoadTask to deliver.
 */
package com.mivorio.dev453956.app923090;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file by its URL; an unreadable file gives an item with blank tags. */
public class RemoteMetadataTask extends TrackLoadTask<String> {

    public RemoteMetadataTask(TrackResultListener listener) {
        super(listener);
    }

    @Override
    protected TrackResult doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map selects the retriever's URL overload; a failure here is
            // swallowed, so readTags still runs and still releases the retriever.
            retriever.setDataSource(params[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            // no tags: readTags gives blanks
        }
        metadata = readTags(retriever);
        // Listeners get the tags through metadata, not through this result.
        return TrackResult.empty();
    }
}
