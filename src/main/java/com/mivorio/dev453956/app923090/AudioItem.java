/*
 * Value object for one playlist entry, passed between components as a Parcelable. The uri decides
 * how an item is handled: isRemote, isLocalFile and isAsset classify it by its prefix, and
 * isCacheable adds the feed exclusion. isSameAs compares only the uri, so two items with the same
 * uri but different titles count as the same track.
 */
package com.mivorio.dev453956.app923090;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track or episode of a Playlist. The uri is an asset name (relative to Playlist.folder), a
 * file path or an http(s) URL, and is the item's key in AudioCacheService.
 */
public class AudioItem implements Parcelable {

    /** Kind of entry in the *_track_types arrays; parsed from those names. */
    public enum TrackType {
        /** A playable file: asset, local file or remote file. */
        FILE,
        /** An endless network stream (radio). */
        LIVE_STREAM,
        /** An RSS podcast feed, expanded into its episodes. */
        PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Its uri is null, so isSameAs and areSame are false for it, even when it is compared with
     * itself.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String author;
    public String pubDate;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    /**
     * May be null; writeToParcel and the Parcel constructor carry a null through as a null string.
     */
    public TrackType type;

    public AudioItem() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a new field has to be added
     * at the same position in both.
     */
    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        author = in.readString();
        pubDate = in.readString();
        duration = in.readInt();
        String typeName = in.readString();
        // valueOf throws IllegalArgumentException for a name that is not a constant of TrackType.
        type = (typeName != null) ? TrackType.valueOf(typeName) : null;
    }

    /** The uri is an http or https URL. */
    public boolean isRemote() {
        if (uri == null) return false;
        String lower = uri.toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** A remote file the cache may download (feeds are not files). */
    public boolean isCacheable() {
        return isRemote() && type != TrackType.PODCAST_FEED;
    }

    /** The uri is an absolute path or file: URI on the device. */
    public boolean isLocalFile() {
        // Unlike isRemote this check is case sensitive, so "FILE:/x" is not a local file.
        return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
    }

    /** The uri names a packaged asset (opened as folder + "/" + uri). */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !isRemote() && !isLocalFile() && !uri.contains("://");
    }

    public boolean isStream() {
        return type != null && type.isLiveStream();
    }

    /** Same track: equal uri. False for null and for the empty placeholder. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Null on either side gives false, so two nulls are not the same.
        return a != null && a.isSameAs(b);
    }

    /** Shared placeholder for "nothing playing"; it matches no item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(author);
        dest.writeString(pubDate);
        dest.writeInt(duration);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
