/*
 * Hosts the podcast settings screen. The layout's container gets a PodcastPreferencesFragment, and
 * the toolbar becomes the action bar, with an up arrow that closes the screen. getDefaultPlayMode
 * lets other code read the saved play mode without opening the screen.
 */
package com.mivorio.dev453956.app923090;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Reads DEFAULT_PLAY_MODE from the default SharedPreferences, falling back to STREAM when
     * unset; a stored value that is not a PlayerType name makes valueOf throw
     * IllegalArgumentException.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType playerType = PlayerType.STREAM;

        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            playerType = PlayerType.valueOf(prefs.getString("DEFAULT_PLAY_MODE",PlayerType.STREAM.name()));
        }

        return playerType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // replace rather than add keeps one fragment in the container even when onCreate runs
        // again after the activity is recreated.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        // Locate the action bar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar view, the code below configures whatever action bar the theme
        // provides, if any.
        if (toolbar != null) {
            // Set (and initialize) action bar
            this.setSupportActionBar(toolbar);
        }

        // Obtain the app compat support action bar
        ActionBar actionBar = getSupportActionBar();

        // Configure the action bar
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity rather than navigating to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        //--- Call inhereted method to do basic initialization
        super.onResume();
    }

    @Override
    protected void onStart() {
        //--- Call inhereted method to do basic initialization
        super.onStart();
    }

    @Override
    protected void onStop() {
        //--- Call inhereted method to do basic finishing
        super.onStop();

        // AdLoader is notified after the superclass stop step.
        AdLoader.onStop(this);
    }
}
