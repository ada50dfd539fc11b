/*
 * Reads tags from the byte range of one asset descriptor into the inherited metadata field, then
 * closes the descriptor; the returned result is always TrackResult.empty().
 */
package com.mivorio.dev453956.app923090;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a packaged asset; an unreadable asset gives an item with blank tags. */
public class AssetMetadataTask extends TrackLoadTask<AssetFileDescriptor> {

    public AssetMetadataTask(TrackResultListener listener) {
        super(listener);
    }

    @Override
    protected TrackResult doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used; offset and length matter because an asset descriptor
        // can cover just part of the packaged file.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (RuntimeException e) {
            // no tags: readTags gives blanks
        }
        metadata = readTags(retriever);
        try {
            afd.close();
        } catch (IOException ignored) {
            // nothing left to do with the descriptor
        }
        return TrackResult.empty();
    }
}
