/*
 * Lets views ask for a track's cache status and saved position by key, and hear about status
 * changes through StatusListener.
 */
package com.mivorio.dev453956.app923090;

/** Read access to the audio cache for lists and screens; implemented by AudioCacheService. */
public interface AudioCacheController {

    /** Saved playback position in ms, -1 when none. */
    int getProgress(String key);

    /** NONE when the key is unknown. */
    CacheItem.CacheStatus getStatus(String key);

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }
}
