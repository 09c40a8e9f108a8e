package com.mivorio.dev887273.app1064086;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's items in rows of the screen's row layout: title and description, the current
 * track in bold. A tap plays the row; a long press opens its context menu, with the screen's
 * entries and the cache and playback entries that apply to the row.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * The context menu groups that the screens' onContextItemSelected handles; the item id is the
     * row's position.
     */
    static final int DOWNLOAD_AND_PLAY = 11;
    static final int DOWNLOAD = 12;
    static final int CANCEL_DOWNLOAD = 13;
    static final int PLAY = 14;
    static final int RESUME = 15;
    static final int PAUSE = 16;
    static final int STOP = 17;
    static final int RESTART = 18;
    static final int DELETE_DOWNLOAD = 19;

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemLongClickListener longClickListener;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener, OnItemLongClickListener longClickListener,
                            Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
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
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        int style = playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL;
        holder.title.setText(item.title);
        holder.title.setTypeface(null, style);
        holder.description.setText(item.description);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (longClickListener != null) {
                longClickListener.onCreateItemContextMenu(menu, position);
            }
            AudioItem item = playlist == null ? null : playlist.getItem(position);
            if (item == null) {
                return;
            }
            boolean downloadable = item.isDownloadable() && !item.type.isLiveStream();
            if (downloadable) {
                menu.add(DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                menu.add(CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            }
            if (playlist.isCurrentIndex(position)) {
                menu.add(RESUME, position, 0, R.string.audio_context_menu_resume);
                menu.add(PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(STOP, position, 0, R.string.audio_context_menu_stop);
                menu.add(RESTART, position, 0, R.string.audio_context_menu_restart);
            } else {
                menu.add(PLAY, position, 0, R.string.audio_context_menu_play);
            }
            if (downloadable) {
                menu.add(DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }
}
