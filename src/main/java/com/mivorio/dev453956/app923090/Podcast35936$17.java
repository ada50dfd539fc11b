package com.mivorio.dev453956.app923090;

final class Podcast35936$17 implements Runnable {
    private final Podcast35936 podcast;
    private final AudioItem item;

    Podcast35936$17(Podcast35936 podcast, AudioItem AudioItem) {
        this.podcast = podcast;
        this.item = AudioItem;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.resetTrackInfoFields();
        this.podcast.prepareTrackInfoDialog();
        // The dialog is filled from the item alone; every field that needs track metadata is left
        // empty.
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.updateTrackInfoViews();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
