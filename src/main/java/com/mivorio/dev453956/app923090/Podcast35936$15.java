package com.mivorio.dev453956.app923090;

final class Podcast35936$15 implements StreamMetadataTask.TrackListener {
    private final Podcast35936 podcast;
    private final AudioItem item;

    Podcast35936$15(final Podcast35936 podcast, AudioItem AudioItem) {
        this.podcast = podcast;
        this.item = AudioItem;
    }

    @Override
    public final void onTrackResult(TrackResult TrackResult) {
        this.podcast.showTrackInfo(this.item, TrackResult);
    }

    @Override
    public final void onFailure(String str, int i) {
        // Only codes -1 and -3 keep str in lastBadHtml; every other failure code is ignored.
        switch (i) {
            case -1:
            case -3:
                this.podcast.lastBadHtml = str;
            default:
        }
    }
}
