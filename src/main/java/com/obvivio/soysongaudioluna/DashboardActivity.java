/*
 * Serves as the base screen for dashboard activities, with subclasses deciding through showsAds
 * and hidesActionBar whether a banner ad appears and whether the action bar is hidden. When the
 * bar stays visible, onCreate finds this activity's position in getActivityNames by full class
 * name and stores it in navIndex. The options menu joins an inflated dashboard menu with an
 * always-visible share action. Selections go to the share intent first, then MenuHelper, then the
 * superclass.
 */
package com.obvivio.soysongaudioluna;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

abstract
public class DashboardActivity extends AndromoRecyclerActivity
{
    protected abstract boolean showsAds();
    protected abstract boolean hidesActionBar();

    /**
     * Position of this activity in getActivityNames; stays -1 when the action bar is hidden or no
     * name matches.
     */
    int navIndex = -1;
    private ImageView backgroundImage;

    @Override
    public void
    onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void
    onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // If the child activity says to hide the action bar, hide it,
        // otherwise work out the navigation index of this activity
        if (hidesActionBar())
        {
            final ActionBar actionBar = getSupportActionBar();

            if (actionBar != null)
            {
                actionBar.hide();
            }
        }
        else
        {
            // The search runs only while the index is unset, so an index already in place is kept.
            if (this.navIndex == -1)
            {
                String[] activityNames = getActivityNames();
                final String currentActivityName = getClass().getName();
                final String packageName = getPackageName();

                // Find the index of this activity in the list of activity names
                this.navIndex = -1;

                for (int i = 0;
                     i < activityNames.length;
                     ++i)
                {
                    // Names are relative to the package: in package a.b, the entry "Home" matches
                    // class a.b.Home.
                    if (currentActivityName.equals(packageName + "." + activityNames[i]))
                    {
                        this.navIndex = i;
                        break;
                    }
                }
            }
        }

        // Now handle the ads
        if (showsAds())
        {
            final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);

            AdManager.showBanner(this, contentAdLayout);
        }

        // Runs on every creation, whether or not a banner was shown.
        AdManager.onActivityCreated();
    }

    @Override
    public boolean
    onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        if (inflater != null)
        {
            inflater.inflate(R.menu.dashboard_options_menu,
                             menu);
        }

        // Added after inflation, under the same id that onOptionsItemSelected checks first.
        MenuItem item = menu.add(Menu.NONE,
                                 R.id.share,
                                 Menu.NONE,
                                 R.string.options_menu_share);

        if (item != null)
        {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void
    onDestroy()
    {
        super.onDestroy();

        // Clears both drawables and drops the reference after the superclass teardown; nothing
        // happens when the field is null.
        if (this.backgroundImage != null)
        {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }

    @Override
    public boolean
    onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.share)
        {
            startActivity(ShareIntents.createShareIntent(this));

            return true;
        }

        // Items other than share go to MenuHelper first and reach the superclass only when it
        // returns false.
        return MenuHelper.handleItemSelected(this, item) ||
               super.onOptionsItemSelected(item);
    }

    @Override
    public void
    onPause()
    {
        super.onPause();
    }

    @Override
    public void
    onResume()
    {
        super.onResume();
    }

    @Override
    public void
    onStart()
    {
        super.onStart();
    }

    @Override
    public void
    onStop()
    {
        super.onStop();
    }
}
