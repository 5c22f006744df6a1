/*
 * Binds a Playlist to RecyclerView rows. The row count comes from the playlist, and each bind
 * reads one AudioItem and whether its index is current. Each holder forwards taps and context-menu
 * requests, by adapter position, to the two callbacks given at construction. setPlaylist swaps the
 * playlist and redraws; a null playlist shows no rows.
 */
package com.norrevan.yes;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist track, showing its title and description, with the current track marked.
 * A tap reports the row to the ItemClickListener; a long press opens the row's context menu,
 * filled by the ContextMenuCreator.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    /**
     * Receives the adapter position of a tapped row.
     */
    public interface ItemClickListener {
        void onPlaylistItemClick(int position);
    }

    /**
     * Fills a long-pressed row's context menu; index is that row's adapter position.
     */
    public interface ContextMenuCreator {
        void populateContextMenu(ContextMenu menu, int index);
    }

    /**
     * Assigning this field directly does not notify the list, unlike setPlaylist.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;

    public PlaylistAdapter(Context ctx, ItemClickListener clickListener, ContextMenuCreator menuCreator, Playlist playlist) {
        inflater = LayoutInflater.from(ctx);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
        // Redraws every row, since the new playlist may differ in length and content.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives no rows, so onBindViewHolder never reads a missing playlist.
        return playlist == null ? 0 : playlist.getCount();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // Rows are recycled, so both styles are set on each bind; otherwise a reused row could
        // keep another track's bold title.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // An empty or null description hides its view and frees its space.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        // INVISIBLE rather than GONE keeps the marker's space, so titles stay aligned whether or
        // not a row is current.
        holder.marker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title, description;
        final View marker;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.playlist_item_title);
            description = row.findViewById(R.id.playlist_item_description);
            marker = row.findViewById(R.id.playlist_item_marker);
            row.setOnClickListener(this);
            // Also makes the row long-clickable: a long press then shows this context menu through
            // the window, so the activity's onContextItemSelected gets the chosen entry.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onPlaylistItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuCreator.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
