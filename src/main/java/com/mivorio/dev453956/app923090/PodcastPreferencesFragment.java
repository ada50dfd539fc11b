package com.mivorio.dev453956.app923090;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * Keeps each list preference's summary in step with its stored value.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void a() {
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        PreferenceScreen preferenceScreen = this.a_4.a(d_3,b());
        android.support.v7.preference.d preferenceManager = this.a_4;
        boolean unchanged = true;
        if (preferenceScreen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = preferenceScreen;
            unchanged = false;
        }
        if (!(unchanged || preferenceScreen == null)) {
            this.b = true;
            if (this.c && !this.e.hasMessages(1)) {
                this.e.obtainMessage(1).sendToTarget();
            }
        }

        // The key must match the one read by PodcastPreferences.getDefaultPlayMode, and the
        // preference must be a ListPreference or the cast fails.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());
        if (prefs != null) {
            // Paired with the registration in onResume, so changes are handled only while the
            // screen is shown.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Changes made while paused are not heard, so the summary is refreshed here before
        // listening again.
        playModePreference.a((CharSequence) playModePreference.f().toString());
        // Set up a listener whenever a key changes
        SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = a(key);
        // Anything that is not a ListPreference, null included, is ignored.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            listPreference.a(listPreference.f());
        }
    }
}
