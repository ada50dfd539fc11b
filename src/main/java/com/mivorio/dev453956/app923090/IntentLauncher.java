/*
 * Defers starting an activity: the Context and Intent are fixed at construction, and startActivity
 * runs only when run is called, on whichever thread calls it.
 */
package com.mivorio.dev453956.app923090;

import android.content.Context;
import android.content.Intent;

/** Starts one activity Intent when run (handed to AdLoader.showThenRun). */
public class IntentLauncher implements Runnable {

    private final Context context;
    private final Intent intent;

    public IntentLauncher(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
