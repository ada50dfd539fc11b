/*
 * Implemented by callers of the track-info tasks and called once for each task that is not
 * cancelled, on the main thread, from TrackLoadTask.onPostExecute.
 */
package com.mivorio.dev453956.app923090;

/**
 * Result of a track-info task. The stream task passes null metadata and the parsed status page,
 * TrackResult.empty() when the page is not a SHOUTcast status page and null on other failures; the
 * asset/remote tasks pass the tags read (never null) and TrackResult.empty().
 */
public interface TrackResultListener {
    void onTaskFinished(AudioItem metadata, TrackResult result);
}
