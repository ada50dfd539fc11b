package com.mivorio.dev453956.app923090;

final class Audio489585$16 implements StreamMetadataTask.TrackListener {
    final Audio489585 outer;
    final AudioItem item;

    Audio489585$16(final Audio489585 audio489585, final AudioItem audioItem) {
        this.outer = audio489585;
        this.item = audioItem;
    }

    @Override
    public final void onTrackResult(final TrackResult trackResult) {
        Audio489585.access$3300(this.outer, this.item, trackResult);
    }

    @Override
    public final void onError(final String message, final int n) {
        // Only error codes -3 and -1 are recorded in streamErrorMessage; any other code leaves it
        // unchanged.
        if (n == -3 || n == -1) {
            this.outer.streamErrorMessage = message;
        }
    }
}
