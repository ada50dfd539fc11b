/*
 * Binds a Playlist to RecyclerView rows. Each row is built from rowLayout once in
 * onCreateViewHolder, and onBindViewHolder refreshes its texts, activated state, cache status and
 * progress. The playlist and the cache controller are both optional and can be swapped, and either
 * setter redraws every row. The click and menu listeners are attached once per holder and look up
 * the holder's current adapter position when the event happens, so they stay correct after rows
 * are recycled or moved.
 */
package com.mivorio.dev453956.app923090;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description, the current track marked as activated, and with a
 * cache controller the item's cache status and saved position. A tap goes to onItemClick, a
 * long-press builds the row's context menu through onCreateItemContextMenu.
 * Row layout ids: R.id.track_row_title, track_row_description (TextViews), optional
 * track_row_status (TextView) and track_row_progress (ProgressBar).
 */
public class TrackListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The adapter calls only onItemClick(position) on this listener.
     */
    public interface AdapterClickListener extends ItemActionListeners.ItemClickListener {
    }

    /**
     * The adapter calls only onCreateItemContextMenu(menu, position) on this listener.
     */
    public interface AdapterMenuListener extends ItemActionListeners.ItemMenuListener {
    }

    private final Context context;
    private final AdapterClickListener clickListener;
    private final AdapterMenuListener menuListener;
    /**
     * Layout inflated for every row; any of the four ids it lacks is left out of binding.
     */
    private final int rowLayout;
    /**
     * May be null; the adapter then shows no rows, and getItem gives null.
     */
    private Playlist playlist;
    /**
     * May be null; rows then show no cache status or progress.
     */
    private AudioCacheController cache;

    public TrackListAdapter(Context c, AdapterClickListener click, AdapterMenuListener menu,
            Playlist playlist, AudioCacheController cache, int rowLayout) {
        this.context = c;
        this.clickListener = click;
        this.menuListener = menu;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
        // A full refresh, since the new playlist can differ in every row.
        notifyDataSetChanged();
    }

    /** Rows show cache status and progress while a controller is set; null detaches it. */
    public void setCacheController(AudioCacheController c) {
        cache = c;
        notifyDataSetChanged();
    }

    /** Null when out of range. */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies the layout params, but attachToRoot is false because RecyclerView
        // adds the row itself.
        View row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        final RowHolder holder = new RowHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION covers taps on a row whose item was removed or is waiting for
                // layout; such taps are ignored.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && clickListener != null) {
                    clickListener.onItemClick(position);
                }
            }
        });
        // Setting this listener also makes the row long-clickable, so a long-press opens the
        // context menu.
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && menuListener != null) {
                    menuListener.onCreateItemContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        RowHolder holder = (RowHolder) viewHolder;
        AudioItem item = getItem(position);
        // Set on every bind, so a recycled row does not keep the mark of an earlier current track.
        holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(position));
        setText(holder.title, (item != null) ? item.title : null);
        setText(holder.description, (item != null) ? item.description : null);

        // NONE and -1 mean nothing to show when there is no controller, item or uri.
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        int progressMs = -1;
        if (cache != null && item != null && item.uri != null) {
            status = cache.getStatus(item.uri);
            progressMs = cache.getProgress(item.uri);
        }
        setText(holder.status, (status != CacheItem.CacheStatus.NONE) ? status.getText(context) : null);
        if (holder.progress != null) {
            // progressMs can only be above 0 after the branch above, which needs a non-null item,
            // so item.duration is never read for a null item.
            boolean show = progressMs > 0 && item.duration > 0;
            holder.progress.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) {
                // Duration is in seconds and progress in milliseconds: a 200 s track with 50000 ms
                // saved shows a bar a quarter full.
                holder.progress.setMax(item.duration * 1000);
                holder.progress.setProgress(progressMs);
            }
        }
    }

    /** Shows the text, or hides the view when there is none. */
    private static void setText(TextView view, String text) {
        if (view == null) {
            return;
        }
        // An empty string hides the view just as null does, so a recycled row never keeps stale
        // text on show.
        boolean show = text != null && text.length() > 0;
        view.setText(show ? text : "");
        view.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks each view up once per inflated row; status and progress are null when the layout lacks
     * them.
     */
    private static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;
        final ProgressBar progress;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.track_row_title);
            description = (TextView) row.findViewById(R.id.track_row_description);
            status = (TextView) row.findViewById(R.id.track_row_status);
            progress = (ProgressBar) row.findViewById(R.id.track_row_progress);
        }
    }
}
