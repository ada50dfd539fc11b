package com.mivorio.dev453956.app923090;

final class Audio489585$17 implements TrackInfoCallback {
    final Audio489585 outer;
    final AudioItem item;

    Audio489585$17(final Audio489585 audio489585, final AudioItem audioItem) {
        this.outer = audio489585;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio489585.access$5300(this.outer);
        this.outer.infoItemTitle = this.item.title;
        // A null result still opens the info dialog, with artist, title and album blanked so
        // values from an earlier track don't linger.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoTitle = trackInfo.title;
            this.outer.infoAlbum = trackInfo.album;
        }
        else {
            this.outer.infoArtist = "";
            this.outer.infoTitle = "";
            this.outer.infoAlbum = "";
        }
        // infoExtra is always cleared, even when track info arrived.
        this.outer.infoExtra = "";
        this.outer.infoItemDescription = this.item.description;
        Audio489585.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio489585.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
