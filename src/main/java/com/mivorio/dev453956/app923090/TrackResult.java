/*
 * Filled by StreamMetadataTask.parse: the title through the constructor and the six counts by
 * assigning the public fields.
 */
package com.mivorio.dev453956.app923090;

/**
 * SHOUTcast v1 stream status, as read from the server's /7.html page
 * (currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle).
 */
public class TrackResult {

    /**
     * Built once; listeners recognise "no status" by comparing against this instance, not by its
     * field values.
     */
    private static final TrackResult EMPTY = new TrackResult("");

    /** Stream status: 0 offline, any other value online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    private final String streamTitle;

    public TrackResult(String streamTitle) {
        // Null becomes "", so getStreamTitle never returns null.
        this.streamTitle = (streamTitle != null) ? streamTitle : "";
    }

    /** The song now playing on the stream; "" when none, never null. */
    public String getStreamTitle() {
        return streamTitle;
    }

    /** Shared "no status" result, compared by identity. */
    public static TrackResult empty() {
        return EMPTY;
    }
}
