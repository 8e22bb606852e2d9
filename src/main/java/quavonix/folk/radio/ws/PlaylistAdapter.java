/*
 * Binds each item of a Playlist to a row from the given layout and passes taps and context-menu
 * requests, with the row's adapter position, to the two listeners. Each row reads the playlist's
 * current index and playbackState when it is bound, so a change shows only once rows are rebound.
 * setPlaylist swaps the list and rebinds every row.
 */
package quavonix.folk.radio.ws;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a playlist item: its title, and for the current item a highlight and the playback
 * state. A tap plays the row; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int itemPosition);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null, in which case the adapter shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        this.notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are set once per holder and call getAdapterPosition when they fire, so a
        // recycled or moved row reports its current position rather than the one it was created
        // at. While the data is changing this can be RecyclerView.NO_POSITION (-1).
        final RowHolder holder = new RowHolder(LayoutInflater.from(this.context).inflate(this.rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlaylistAdapter.this.clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // Setting this listener also makes the row long-clickable, so a long press builds the
        // menu.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                PlaylistAdapter.this.contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = this.getItem(position);
        // Compared with the list index, because rows follow the order of items and not the drawn
        // play order.
        boolean current = position == this.playlist.getCurrentIndex();
        holder.title.setText(item != null ? item.title : "");
        // The status shows the state's enum name only on the current row and only while playback
        // is not Stopped.
        holder.status.setText(current && this.playlist.playbackState != AudioService.PlayerState.Stopped
                ? this.playlist.playbackState.name() : "");
        holder.itemView.setSelected(current);
        // 0 is a fully transparent color, which clears any highlight a recycled row still carries.
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(this.context, R.color.row_current) : 0);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        RowHolder(View row) {
            super(row);
            this.title = (TextView) row.findViewById(R.id.row_title);
            this.status = (TextView) row.findViewById(R.id.row_status);
        }
    }
}
