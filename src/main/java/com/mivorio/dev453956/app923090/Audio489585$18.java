package com.mivorio.dev453956.app923090;

final class Audio489585$18 implements Runnable {
    final Audio489585 outer;
    final AudioItem item;

    Audio489585$18(final Audio489585 audio489585, final AudioItem audioItem) {
        this.outer = audio489585;
        this.item = audioItem;
    }

    /**
     * Opens the info dialog with only the item's title and description; every track field is
     * blanked.
     */
    @Override
    public final void run() {
        // Unlike the callback path, access$5500 runs here before the fields are filled.
        this.outer.removeDialog(3);
        Audio489585.access$5300(this.outer);
        Audio489585.access$5500(this.outer);
        this.outer.infoItemTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoTitle = "";
        this.outer.infoAlbum = "";
        this.outer.infoExtra = "";
        this.outer.infoItemDescription = this.item.description;
        Audio489585.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
