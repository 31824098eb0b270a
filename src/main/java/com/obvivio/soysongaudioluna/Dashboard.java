/*
 * Launcher activity that shows one tile per entry of the sound arrays in the grid from
 * AndromoRecyclerActivity; tapping a tile sends PLAY with that tile's file and title to
 * SoundboardService. On creation it asks PlaylistManager to load the dashboard playlist. If the
 * manager broadcasts that nothing was loaded, the receiver builds the playlist from the same
 * arrays instead. The receiver is unregistered in onDestroy.
 */
package com.obvivio.soysongaudioluna;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher: a dashboard with one tile per sound.
 */
public class Dashboard extends DashboardActivity
{
    static final String PLAYLIST_FILE = "dashboard.playlist";

    /**
     * On the first run there is no playlist file yet: the playlist is expanded from the sound
     * arrays and saved, so later starts load it.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void
        onReceive(Context context,
                  Intent intent)
        {
            // The playlist named PLAYLIST_FILE becomes current first; then the expand service is
            // started with the sound arrays and the same file name.
            PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILE, getString(R.string.app_name)));
            startService(PlaylistManager.createExpandIntent(Dashboard.this,
                                                            R.array.sound_files,
                                                            R.array.sound_titles,
                                                            R.array.sound_descriptions,
                                                            R.array.sound_track_types,
                                                            PLAYLIST_FILE,
                                                            true));
        }
    };

    @Override
    protected boolean
    showsAds()
    {
        return true;
    }

    @Override
    protected boolean
    hidesActionBar()
    {
        return false;
    }

    @Override
    public void
    onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Files and titles are read at the same position, so sound_titles must have at least as
        // many entries as sound_files, which sets the tile count.
        getRecyclerView().setAdapter(new TileAdapter(getResources().getStringArray(R.array.sound_files),
                                                     getResources().getStringArray(R.array.sound_titles)));

        // The receiver is registered before the load starts, so a not-loaded broadcast sent right
        // away is not missed.
        IntentFilter filter = new IntentFilter(PlaylistManager.getPlaylistNotLoadedBroadcastAction());

        // A filter matches only intents whose categories it lists, so this lets broadcasts
        // carrying CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    public void
    onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
        super.onDestroy();
    }

    final class TileAdapter extends RecyclerView.Adapter<TileHolder>
    {
        private final String[] files;
        private final String[] titles;

        TileAdapter(String[] files,
                    String[] titles)
        {
            this.files = files;
            this.titles = titles;
        }

        @Override
        public TileHolder
        onCreateViewHolder(ViewGroup parent,
                           int viewType)
        {
            return new TileHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_tile, parent, false));
        }

        @Override
        public void
        onBindViewHolder(TileHolder holder,
                         int position)
        {
            // The file string becomes the intent's data, which AudioService.play reads as the url;
            // tapping the tile already playing keeps it, and tapping it while paused resumes it.
            final Intent play = new Intent("com.obvivio.soysongaudioluna.soundboard.action.PLAY",
                                           Uri.parse(this.files[position]),
                                           Dashboard.this,
                                           SoundboardService.class);

            play.putExtra(AudioService.EXTRA_TITLE, this.titles[position]);
            holder.title.setText(this.titles[position]);
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void
                onClick(View view)
                {
                    // The intent is built on each bind and captured, so a recycled holder's click
                    // listener is replaced with the one for its new position.
                    startService(play);
                }
            });
        }

        @Override
        public int
        getItemCount()
        {
            return this.files.length;
        }
    }

    static final class TileHolder extends RecyclerView.ViewHolder
    {
        final TextView title;

        TileHolder(View view)
        {
            super(view);
            // The view is looked up once per holder, so binding only sets the text.
            this.title = view.findViewById(R.id.tile_title);
        }
    }
}
