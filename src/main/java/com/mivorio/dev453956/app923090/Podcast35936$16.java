package com.mivorio.dev453956.app923090;

final class Podcast35936$16 implements TrackInfoCallback {
    private final Podcast35936 podcast;
    private final AudioItem item;

    Podcast35936$16(Podcast35936 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        this.podcast.removeDialog(3);
        this.podcast.resetTrackInfoFields();
        this.podcast.trackInfoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year so values from an earlier track do not
        // linger.
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.updateTrackInfoViews();
        // showingTrackInfo is set only after the views hold the new values.
        this.podcast.showingTrackInfo = true;
        this.podcast.prepareTrackInfoDialog();
        this.podcast.showDialog(2);
    }
}
