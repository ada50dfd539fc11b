package com.mivorio.dev453956.app923090;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackListAdapterTest {

    private final List<String> events = new ArrayList<>();

    @Test
    public void rowsShowTracksAndCacheStatusAndReportTapAndLongPress() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistExpander(activity).fromResources(activity,
                R.array.Audio489419_track_files, R.array.Audio489419_track_titles,
                R.array.Audio489419_track_descriptions, R.array.Audio489419_track_types).build();
        final String cachedUri = playlist.getUri(1);
        AudioCacheController cache = new AudioCacheController() {
            @Override
            public int getProgress(String key) {
                return -1;
            }

            @Override
            public CacheItem.CacheStatus getStatus(String key) {
                return key.equals(cachedUri) ? CacheItem.CacheStatus.DOWNLOADED : CacheItem.CacheStatus.NONE;
            }
        };
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new TrackListAdapter(activity,
                position -> events.add("click " + position),
                (menu, position) -> events.add("menu " + position),
                playlist, cache, R.layout.podcast_list_row_podcast35935));
        activity.setContentView(recycler);
        shadowOf(Looper.getMainLooper()).idle();

        View row = recycler.getChildAt(1);
        assertEquals(playlist.getItem(1).title, text(row, R.id.track_row_title));
        assertEquals(playlist.getItem(1).description, text(row, R.id.track_row_description));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED.getText(activity), text(row, R.id.track_row_status));
        assertEquals(View.GONE, recycler.getChildAt(0).findViewById(R.id.track_row_status).getVisibility());

        row.performClick();
        row.performLongClick();
        assertEquals("[click 1, menu 1]", events.toString());
    }

    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
