/*
 * Runs the launcher once and prints what it shows: the action bar title, each laid-out tile's
 * title, the options menu entries and the playlist status with its track count. Nothing is
 * asserted, so the run fails only if a step throws.
 */
package com.obvivio.soysongaudioluna;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * Starts the launcher under Robolectric and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void
    launch() throws Exception
    {
        Dashboard dashboard = Robolectric.setupActivity(Dashboard.class);

        // Runs the services started during setup first, so the output reflects the state they
        // leave.
        Host.runStartedServices();
        System.out.println("Title: " + dashboard.getSupportActionBar().getTitle());

        RecyclerView grid = dashboard.getRecyclerView();

        // getChildCount counts only the views laid out, so tiles outside the layout are not
        // printed.
        for (int i = 0; i < grid.getChildCount(); ++i)
        {
            System.out.println("Tile: " + ((TextView)grid.getChildAt(i).findViewById(R.id.tile_title)).getText());
        }

        // A fake menu is filled by calling onCreateOptionsMenu directly, so its items can be read
        // without a toolbar.
        RoboMenu menu = new RoboMenu(dashboard);

        dashboard.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); ++i)
        {
            MenuItem item = menu.getItem(i);

            System.out.println("Menu: " + item.getTitle());
        }

        System.out.println("Playlist: " + PlaylistManager.readStatus(dashboard) + ", "
                           + PlaylistManager.getCurrentPlaylist().tracks.size() + " tracks");
    }
}
