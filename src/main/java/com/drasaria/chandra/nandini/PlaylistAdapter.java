/*
 * Binds playlist rows to a RecyclerView and labels each row with its playback or download status.
 * Attaching to a view binds the audio cache service. Once it connects, the adapter keeps the
 * service and registers a status listener whose changes redraw every row on the main thread;
 * detaching unbinds and drops it. Rows are inflated from the layout given to the constructor, and
 * clicks and context menus go to the two listeners with the row's current position. Until the
 * cache connects, rows show only playback state.
 */
package com.drasaria.chandra.nandini;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description, the current track highlighted with the player's
 * state, and a track the download cache holds or is fetching marked as such.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the adapter position at click time, which can be RecyclerView.NO_POSITION while the
     * row is being removed.
     */
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the title and description views once per inflated row, so rowLayout must contain
     * row_title and row_description or these fields are null.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
        }
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * Layout resource inflated for every row in onCreateViewHolder.
     */
    private final int rowLayout;
    private Playlist playlist;
    /**
     * Non-null only between onServiceConnected and detach or disconnect, so onBindViewHolder
     * checks it before every cache lookup.
     */
    private AudioCacheService cache;
    /**
     * Posts redraws to the main looper, so notifyDataSetChanged runs on the UI thread whichever
     * thread calls the cache listener.
     */
    private final Handler redraw = new Handler(Looper.getMainLooper());
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is this app's ServiceBinder, and the service comes out of its weak
            // reference.
            cache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cache.setListener(new StatusListener() {
                @Override
                public void onStatusChanged(String uri, CacheItem.CacheState state) {
                    redraw.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                }
            });
            // Redraws rows that were bound before the cache was reachable, so their downloaded or
            // downloading marks appear.
            notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only called when the service's process goes away; a normal unbind does not call it.
            cache = null;
        }
    };

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Replaces the data and redraws all rows; null is allowed and empties the list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Null when no playlist is set; otherwise whatever the playlist returns for the position.
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // BIND_AUTO_CREATE creates the service if it is not running, and the binding lasts until
        // onDetachedFromRecyclerView unbinds it.
        context.bindService(new Intent("com.drasaria.chandra.nandini.AudioCache.action.START", null, context, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        context.unbindService(cacheConnection);
        // Cleared here because unbinding does not trigger onServiceDisconnected.
        cache = null;
    }

    @Override
    public int getItemCount() {
        // Zero rows without a playlist means onBindViewHolder never reads a null playlist.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        // Listeners are attached once per holder and read the position when they fire, not when
        // the row is bound, so recycled rows report their current item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        boolean current = playlist.isCurrentIndex(position);
        String state = null;
        // The order decides the label: the current track's playback state wins unless it is
        // Stopped, then downloaded, then downloading. For example, a current but stopped track
        // that is cached shows the downloaded label.
        if (current && (playlist.playerState != AudioService.PlaybackState.Stopped)) {
            state = playlist.playerState.name();
        } else if ((cache != null) && cache.isCached(item.uri)) {
            state = context.getString(R.string.row_downloaded);
        } else if ((cache != null) && (cache.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)) {
            state = context.getString(R.string.row_downloading);
        }
        // With a state, the description reads as the state, a middle dot, then the item's
        // description; without one, it is the plain description.
        holder.description.setText((state == null) ? item.description : state + " · " + item.description);
        // Selection and background are set on every bind because holders are recycled; skipping
        // the transparent case would leave a former current row highlighted.
        holder.itemView.setSelected(current);
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.row_current) : Color.TRANSPARENT);
    }
}
