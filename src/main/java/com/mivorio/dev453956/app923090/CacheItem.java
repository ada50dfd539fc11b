/*
 * Holds the cache state of one key, with a status enum whose constants each map to a string
 * resource for display.
 */
package com.mivorio.dev453956.app923090;

import android.content.Context;

/** One entry of an AudioCacheMap: the cache status, downloaded flag and file name of one key. */
public class CacheItem {

    /**
     * Every empty() call returns this one shared instance, so callers get the same object each
     * time.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheStatus status = CacheStatus.NONE;
    public boolean cached;
    public String fileName = "";

    public static CacheItem empty() {
        return EMPTY;
    }

    /** Stored in the cache tables and sent in broadcasts by name(): keep the names. */
    public enum CacheStatus {
        NONE(R.string.cache_status_none),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.cache_status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        READY(R.string.cache_status_ready),
        PLAYING(R.string.cache_status_playing),
        STREAMING(R.string.cache_status_streaming),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error);

        private final int textRes;

        CacheStatus(int textRes) {
            this.textRes = textRes;
        }

        /**
         * The label is resolved through the given context's resources, so the displayed text can
         * follow the app's resources while name() stays fixed.
         */
        public String getText(Context context) {
            return context.getString(textRes);
        }
    }
}
