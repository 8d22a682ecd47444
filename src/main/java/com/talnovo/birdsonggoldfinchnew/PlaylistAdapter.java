/*
 * Binds a Playlist to RecyclerView rows whose layout id the screen chooses. Row views are looked
 * up once per holder, and the click and context-menu listeners are attached once in
 * onCreateViewHolder. Those listeners read the holder's adapter position only when they fire, so a
 * recycled holder always reports the row it now shows. onBindViewHolder reads the item through
 * getItem, which tolerates a null playlist or an out-of-range index, and marks the current track
 * with the icon. After the playlist changes, setPlaylist must be called for the rows to redraw.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's track list: title, description, and a play icon on the current track.
 * A tap and the long-press context menu are passed to the screen with the row position; the
 * chosen context-menu entry comes back through the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface AudioRowListener {
        void onRowClick(int position);
    }

    public interface AudioRowContextMenuListener {
        void onCreateRowContextMenu(ContextMenu menu, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView icon;

        ViewHolder(View itemView) {
            super(itemView);
            // Any of these may be null when the row layout lacks that id; onBindViewHolder checks
            // each one before using it.
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            icon = (ImageView) itemView.findViewById(R.id.row_icon);
        }
    }

    private final LayoutInflater inflater;
    private final AudioRowListener rowListener;
    private final AudioRowContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null; then the list has no rows and no row shows the icon.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, AudioRowListener rowListener,
                           AudioRowContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.rowListener = rowListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Shows another playlist (or the same one changed) and redraws the rows.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row with no item animations; this serves both a new playlist and changes
        // within the same one.
        notifyDataSetChanged();
    }

    /**
     * The item at a row, null for a position outside the list.
     */
    public AudioItem getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION (-1) comes back while the holder is being removed or a layout pass
                // is pending; such taps are dropped.
                int position = holder.getAdapterPosition();
                if (position >= 0 && rowListener != null)
                    rowListener.onRowClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                // Only a row with a position gets entries; the listener fills the menu, and the
                // menu stays empty when contextMenuListener is null.
                if (position >= 0 && contextMenuListener != null)
                    contextMenuListener.onCreateRowContextMenu(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = item != null ? item.title : null;
        String description = item != null ? item.description : null;

        // Null fields are shown as empty text, so a recycled row never keeps its previous track's
        // text.
        if (holder.title != null)
            holder.title.setText(title != null ? title : "");
        if (holder.description != null) {
            holder.description.setText(description != null ? description : "");
            // A null or empty description is GONE and takes no space; for example, a track whose
            // description is "" shows only its title.
            holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        // INVISIBLE keeps the icon's space on the other rows, so titles stay in the same place
        // whichever track is current.
        if (holder.icon != null)
            holder.icon.setVisibility(playlist != null && playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }
}
