/*
 * Binds a Playlist to a RecyclerView: the row count and each row's title come from the playlist,
 * and a row's state text comes from the playlist's playbackState only when that row is its current
 * index. Each row's holder listens for taps and context menu requests and passes the row's
 * position to the two listeners given at construction.
 */
package com.evretec.baby.sounds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the sounds of a playlist, one row each: the title, and the playback state on the current
 * sound's row. A tap goes to the OnTrackClickListener, a long press opens the context menu that
 * the OnTrackContextMenuListener fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * May be null, which gives an empty list; change it through setPlaylist so the view is
     * redrawn.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in length, titles and current
        // sound.
        notifyDataSetChanged();
    }

    /** Returns the sound at position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is zero, so no row is bound and onBindViewHolder needs no
        // null check of playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.titleView.setText(item != null ? item.title : "");
        String state = "";
        // Rows other than the current one keep an empty state, which also clears text left in a
        // recycled view.
        if (playlist.isCurrentIndex(position)) {
            switch (playlist.playbackState) {
                case PLAYING:
                    state = context.getString(R.string.state_playing);
                    break;
                case PAUSED:
                    state = context.getString(R.string.state_paused);
                    break;
                case PREPARING:
                    state = context.getString(R.string.state_preparing);
                    break;
                default:
                    // Any other playback state still labels the current row.
                    state = context.getString(R.string.state_current);
                    break;
            }
        }
        holder.stateView.setText(state);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView stateView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.item_title);
            stateView = itemView.findViewById(R.id.item_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so it follows rows that moved since binding.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Uses the same position lookup as onClick; the listener fills the menu that is about
            // to open.
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
