/*
 * Binds a Playlist to a RecyclerView with one inflated row per track, showing the title and
 * marking the current index as activated. The adapter only reads the playlist. Replacing it
 * through setPlaylist redraws every row, but changes made inside the same playlist are not seen
 * until someone notifies the adapter. Row taps and long presses are forwarded by adapter position
 * to the two listeners given at construction.
 */
package com.welnodex.lagudadalioffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The tracks of a playlist, one row of the screen's row layout each. A tap goes to the item-click
 * listener; a long press opens the row's context menu, which the context-menu listener fills and
 * the activity's onContextItemSelected handles. The current track's row is activated, which its
 * background shows.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A whole-list refresh, since the old and new playlists need not share positions.
        notifyDataSetChanged();
    }

    /**
     * Null without a playlist or for a position out of range.
     */
    AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Relies on RecyclerView binding only positions below getItemCount, so getItem returns a
        // track here.
        holder.title.setText(getItem(position).title);
        // Reset on every bind, so a recycled row never keeps the previous track's highlight.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        RowHolder(View row) {
            super(row);
            // The row layout must contain a TextView with the id title.
            title = (TextView)row.findViewById(R.id.title);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be NO_POSITION (-1) while the list is updating; the listener
            // receives the value as it is.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Uses the same position rule as onClick, so the listener may also receive NO_POSITION
            // here.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
