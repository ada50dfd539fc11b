/*
 * STAND-IN: the ad service. No ad SDK is available to this build, so this class shows no ad;
 * it only keeps the screens' ad calls working. showThenRun runs its Runnable at once.
 */
package com.mivorio.dev453956.app923090;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {
    private AdLoader() {
    }

    /** Banner into the screen's ad container: none is shown. */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    /** Called when a screen restarts. */
    public static void resume() {
    }

    /** Interstitial, then the given work: no interstitial is shown, the work runs at once. */
    public static void showThenRun(Activity activity, Runnable then) {
        then.run();
    }

    /** Called when a screen stops. */
    public static void onStop(Activity activity) {
    }
}
