/*
 * Binds a playlist's tracks to RecyclerView rows built from a layout the caller supplies, putting
 * each track's title in android.R.id.text1 and its description in text2. Taps and long-press menus
 * go to the two listeners with the row's position at that moment. Each bind marks the row
 * activated when it holds the playlist's current track, and a null playlist shows no rows.
 */
package com.tordenor.garrysandhusong;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as rows of title and description. A tap selects the row's track, a long press
 * opens its context menu, and the playlist's current row is shown activated.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemSelectionListener {
        void onItemSelected(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View itemView) {
            super(itemView);
            // The row layout must contain text1 and text2 views, since binding writes to both.
            title = (TextView) itemView.findViewById(android.R.id.text1);
            description = (TextView) itemView.findViewById(android.R.id.text2);
        }
    }

    private final Context context;
    private final ItemSelectionListener itemListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Replaced by setPlaylist; null shows an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemSelectionListener itemListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also refreshes the activated mark after the cursor moves.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
        final RowHolder holder = new RowHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not bind time, so it follows inserts and
                // moves; it is RecyclerView.NO_POSITION (-1) while the row is being removed.
                itemListener.onItemSelected(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item != null) {
            holder.title.setText(item.title);
            holder.description.setText(item.description);
        }
        // Set on every bind, to true or false, because a recycled row keeps the activated state of
        // the track it showed before.
        holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(position));
    }
}
