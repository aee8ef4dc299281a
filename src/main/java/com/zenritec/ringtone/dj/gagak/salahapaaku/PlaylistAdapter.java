/*
 * Adapts a Playlist to a RecyclerView: getItemCount and getItem tolerate a null playlist,
 * setPlaylist swaps it and rebinds every row, and onBindViewHolder reads the playlist's current
 * index and playbackState at bind time, so a change to either shows only after the adapter is
 * notified. Listeners are attached once per holder in onCreateViewHolder and look up the row's
 * position when the event fires, not when the row was bound.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist, from a section's row layout (ids row_title, row_subtitle, row_state).
 * The current track is marked in bold with its playing or paused state, and a track in the offline
 * cache with a mark after its title. Taps and row context menus go to the listeners with the
 * track's index; on a screen with the offline cache, the menu of a track that can be downloaded
 * also gets the cache entries.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the adapter position of the tapped row.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the row's menu first; the adapter may append its cache entries after whatever this
     * adds.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex);
    }

    /** The screens' context groups for the cache entries (15 plays too), and their labels. */
    private static final int[] CACHE_GROUPS = {11, 12, 13, 14, 16, 17, 18, 19};
    /**
     * CACHE_LABELS[i] labels CACHE_GROUPS[i]; both arrays are walked by one index, so they must
     * keep the same length and order.
     */
    private static final int[] CACHE_LABELS = {R.string.audio_context_menu_download_and_play,
            R.string.audio_context_menu_download, R.string.audio_context_menu_cancel_download,
            R.string.audio_context_menu_play, R.string.audio_context_menu_pause, R.string.audio_context_menu_stop,
            R.string.audio_context_menu_reset_position, R.string.audio_context_menu_delete_cached};

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Inflated for every row; it must contain row_title, row_subtitle and row_state, or
     * RowHolder's lookups come back null and binding fails.
     */
    private final int rowLayout;
    private Playlist playlist;
    /** False on a screen without the offline cache: its rows offer no cache entries. */
    boolean offersCache = true;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at position, or null. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, so it follows any moves made since the row was
                // bound.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                int position = holder.getAdapterPosition();
                // The listener runs first, so the screen's own entries come before the cache
                // entries in the menu.
                contextMenuListener.onCreateItemContextMenu(menu, position);
                AudioItem item = (AudioItem) getItem(position);
                // Cache entries need all four: a cache-enabled screen, a track at this position, a
                // cacheable track, and a source that is not live.
                if (offersCache && item != null && item.isCacheable() && !item.source.isLive()) {
                    for (int i = 0; i < CACHE_GROUPS.length; i++) {
                        // The group id names the action and the item id carries the track index;
                        // for example, Download on the third track adds group 12 with item id 2.
                        menu.add(CACHE_GROUPS[i], position, Menu.NONE, CACHE_LABELS[i]);
                    }
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // A null or empty title falls back to the track's uri.
        holder.title.setText(item.title != null && !item.title.isEmpty() ? item.title : item.uri);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Passing 0 clears the cached mark, which matters because recycled rows keep the drawable
        // from their last track.
        holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                AudioCacheService.findCachedFile(item.uri) != null ? R.drawable.ic_cached : 0, 0);
        holder.subtitle.setText(item.description);
        // GONE removes the subtitle's space, so rows without a description are shorter.
        holder.subtitle.setVisibility(item.description != null && !item.description.isEmpty()
                ? View.VISIBLE : View.GONE);
        AudioService.PlaybackState state = playlist.playbackState;
        // A current track that is stopped shows no icon; paused shows the pause icon, and any
        // other state shows the play icon.
        if (current && state != AudioService.PlaybackState.Stopped) {
            holder.state.setImageResource(state == AudioService.PlaybackState.Paused
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space, so titles stay aligned whether or not a row shows
            // a state.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Looks up the three views once per inflated row, so each bind only sets them.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            subtitle = (TextView) row.findViewById(R.id.row_subtitle);
            state = (ImageView) row.findViewById(R.id.row_state);
        }
    }
}
