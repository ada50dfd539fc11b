package com.mivorio.dev453956.app923090;

import android.widget.Toast;

final class Audio489585$19 implements Runnable {
    final Audio489585 outer;

    Audio489585$19(final Audio489585 audio489585) {
        this.outer = audio489585;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 before the toast; duration 1 is Toast.LENGTH_LONG.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
