/*
 * Gives every screen the same creation sequence. It records the application context for network
 * checks, lets the subclass set its layout, installs the layout's toolbar as the action bar and
 * enables the Up arrow, then posts the ad load one second later on the main thread. Up is handled
 * in onOptionsItemSelected, which either closes a detail screen or returns to Activity000 when the
 * screen is listed there. Subclasses shape this by overriding the boolean hooks and the
 * setContentView, onToolbarSwatchReady and onDelayedAdLoad callbacks. NavigationChecker applies
 * the same listing test from outside.
 */
package com.mivorio.dev453956.app923090;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: sets the content view, installs the toolbar, wires Up navigation to
 * the home screen (Activity000) and schedules the delayed ad load.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** No header image gives a palette swatch, so onToolbarSwatchReady always gets this. */
    private static final int NO_SWATCH = -1;
    /**
     * One second after onCreate; onDestroy removes the posted run if it has not fired yet.
     */
    private static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * Bound to the main looper, so onDelayedAdLoad always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so onDestroy can remove exactly this callback and no other.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called first, so the subclass's setContentView and everything after it can already use
        // NetworkUtil.
        NetworkUtil.init(this);
        // Must come before findViewById, which searches the layout that this call sets.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a toolbar view keeps the theme's action bar, if the theme has one.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // Checked after setSupportActionBar, so the arrow goes on the installed toolbar; with no
        // action bar at all, no Up arrow is shown.
        if (actionBar != null && (isDetailActivity() || isParentReachable())) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Always called with -1 for both colours, so subclasses keep the theme colours unless they
        // apply their own.
        onToolbarSwatchReady(NO_SWATCH, NO_SWATCH);
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending ad load so it never runs on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Up: a detail screen returns to the list that opened it, a listed screen to the home screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Detail takes precedence: a screen that is both a detail screen and listed still just
            // finishes back to its list.
            if (isDetailActivity()) {
                finish();
                return true;
            }
            if (isParentReachable()) {
                Intent home = new Intent(this, Activity000.class);
                // CLEAR_TOP together with SINGLE_TOP reuses an existing home screen in the task
                // and closes the screens above it, instead of stacking a new copy.
                home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(home);
                finish();
                return true;
            }
        }
        // Other items, and Up when neither hook returns true, are left to the framework.
        return super.onOptionsItemSelected(item);
    }

    /** Calls setContentView with the screen's layout. */
    protected abstract void setContentView();

    /** Class names the home screen lists (R.array.activity_000_classes). */
    public String[] getParentClassNamesArray() {
        // Entries must be fully qualified class names, because isReachable compares them with
        // getClass().getName().
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Whether Up leads to the home screen. */
    protected boolean isParentReachable() {
        // Defaults to false; a subclass that returns true also gets the Up arrow in onCreate.
        return false;
    }

    /** A detail screen (an episode) goes Up by closing, back to its list. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Whether the screen colours the window itself; without a swatch the base never does. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Label only; nothing is sent. */
    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Label only; nothing is sent. */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /** Toolbar colours from a palette swatch; -1 = no swatch, keep the theme colours. */
    protected void onToolbarSwatchReady(int swatchRgb, int textRgb) {
    }

    /** Runs a moment after onCreate; screens call super, then AdLoader.loadAd. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        // Falls back to the activity title when there is no action bar, for example when
        // isToolbarEnabled is false and the theme has none.
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /** Ends a screen's onCreateOptionsMenu; adds nothing and shows the menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean podcast) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /** Tells whether a screen's Up arrow can reach the home screen. */
    public static class NavigationChecker {

        public NavigationChecker() {
        }

        /**
         * True when the home screen lists the activity, in the "material" style (Up arrow in the
         * toolbar), the only style the app uses.
         */
        public boolean isReachable(Activity a, String flavour) {
            // Any flavour other than "material", and any activity outside this hierarchy, counts
            // as unreachable.
            if (!"material".equals(flavour) || !(a instanceof MivorioActivity)) {
                return false;
            }
            String[] parents = ((MivorioActivity) a).getParentClassNamesArray();
            // Exact match on the full class name, so an entry "a.b.Foo" matches only that class; a
            // simple name such as "Foo" never matches.
            return parents != null && Arrays.asList(parents).contains(a.getClass().getName());
        }
    }
}
