/*
 * Runs SetRingtoneService once on an asset and checks its three effects: a file copied to the
 * public notifications folder, a row inserted into the media provider, and the system notification
 * sound pointing at that row. A local provider registered under the media authority records
 * inserted rows, and a local broadcast receiver records which reply actions the service sends.
 */
package com.mivorio.dev453956.app923090;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix shared by the service's reply actions and intent extra keys.
     */
    private static final String PKG = "com.mivorio.dev453956.app923090.SetRingtoneService.";

    /** Stands in for the device's media store: keeps the inserted rows. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static, so the test can read the rows inserted through the resolver after the service
         * has run.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        /** Each test builds its own store, so rows from an earlier test are dropped. */
        @Override public boolean onCreate() { rows.clear(); return true; }
        /**
         * Nothing is queried, so an empty null answer is enough.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The returned id is the row count, so the first insert gets media uri id 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }
    }

    private BroadcastReceiver receiver;
    private SetRingtoneService service;

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        // service is null when the test fails before building it.
        if (service != null) service.onDestroy();
    }

    @Test
    public void assetBecomesDefaultNotificationSound() {
        Context context = RuntimeEnvironment.getApplication();
        // Registering under the authority media makes the service's inserts reach this provider
        // instead of the media store.
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media");
        final List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PKG + "RINGTONE_SET");
        filter.addAction(PKG + "ERROR");
        // An intent that carries the default category only matches a filter that lists it, so the
        // filter includes it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                replies.add(intent.getAction());
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        AudioItem item = new AudioItem();
        item.uri = "tone_2.wav";
        item.title = "Tone";
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PKG + "AUDIO_ITEM", item);
        intent.putExtra(PKG + "AUDIO_FOLDER", "Audio489419");
        intent.putExtra(PKG + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        // Called directly, so the work runs on the test thread and is done when the call returns.
        service.onHandleIntent(intent);
        // Local broadcasts are delivered through the main looper, so the reply arrives only after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one reply, RINGTONE_SET, so no ERROR was sent.
        assertEquals("[" + PKG + "RINGTONE_SET]", replies.toString());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone_2.wav");
        // The copy must be as long as the asset, so a partial copy fails here.
        assertEquals(16044, copy.length());
        String sound = Settings.System.getString(context.getContentResolver(), Settings.System.NOTIFICATION_SOUND);
        assertNotNull(sound);
        // The media authority shows the sound uri came from the inserted row.
        assertEquals("media", Uri.parse(sound).getAuthority());
        ContentValues row = MediaStoreStandIn.rows.get(0);
        assertEquals(copy.getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
        // For TYPE_NOTIFICATION the row is flagged as a notification sound and not as a ringtone.
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }
}
