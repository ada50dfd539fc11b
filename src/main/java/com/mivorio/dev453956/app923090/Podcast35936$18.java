package com.mivorio.dev453956.app923090;

import android.widget.Toast;

final class Podcast35936$18 implements Runnable {
    private final Podcast35936 podcast;

    Podcast35936$18(Podcast35936 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
