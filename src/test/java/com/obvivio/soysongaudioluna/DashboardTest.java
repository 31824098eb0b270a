/*
 * Checks the Dashboard activity under Robolectric: its launch layout and navigation index, the
 * share and home menu actions, how ColumnGridLayoutManager picks spans for a given width and
 * screen size, the tile icon tint on press, and SlidingPanel's timed hide and saved state. Each
 * test starts from Host.reset so statics left by earlier tests don't carry over, and each builds
 * its own activity.
 */
package com.obvivio.soysongaudioluna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Parcel;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest
{
    @Before
    public void newProcess() throws Exception
    {
        Host.reset();
    }

    /**
     * Subclass whose only change is hidesActionBar returning true, used to reach the hidden-bar
     * branch, where navIndex is expected to stay -1.
     */
    public static class HiddenBarDashboard extends Dashboard
    {
        @Override
        protected boolean hidesActionBar()
        {
            return true;
        }
    }

    @Test
    public void launcherShowsTilesAndAdPlaceholderAndFindsItsNavIndex()
    {
        Dashboard dashboard = Robolectric.setupActivity(Dashboard.class);

        assertEquals(0, dashboard.navIndex);
        assertTrue(dashboard.getSupportActionBar().isShowing());
        // At launch the ad layout gets exactly one placeholder child, and the grid lays out two
        // tiles.
        assertEquals(1, ((LinearLayout)dashboard.findViewById(R.id.contentAdLayout)).getChildCount());
        assertEquals(2, dashboard.getRecyclerView().getChildCount());
    }

    @Test
    public void hiddenActionBarLeavesNavIndexUncomputed()
    {
        HiddenBarDashboard dashboard = Robolectric.setupActivity(HiddenBarDashboard.class);

        assertFalse(dashboard.getSupportActionBar().isShowing());
        assertEquals(-1, dashboard.navIndex);
    }

    @Test
    public void shareIsAnActionThatOpensAChooserAndHomeFinishes()
    {
        Dashboard dashboard = Robolectric.setupActivity(Dashboard.class);
        RoboMenu menu = new RoboMenu(dashboard);

        dashboard.onCreateOptionsMenu(menu);
        MenuItem share = menu.findItem(R.id.share);
        // The menu holds only the share action, with a title and an icon.
        assertEquals(1, menu.size());
        assertEquals("Share", share.getTitle().toString());
        assertTrue(share.getIcon() != null);

        assertTrue(dashboard.onOptionsItemSelected(share));
        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the intent built by ShareIntents: ACTION_SEND, text/plain, with the
        // app name in its text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(dashboard.getString(R.string.app_name)));

        // An unknown item id is not handled and must not finish the activity; home is handled and
        // finishes it.
        assertFalse(dashboard.onOptionsItemSelected(new RoboMenuItem(12345)));
        assertFalse(dashboard.isFinishing());
        assertTrue(dashboard.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(dashboard.isFinishing());
    }

    private static int spanCountAtWidth(int gridWidth)
    {
        // A fresh activity whose content is replaced by a grid of the given pixel width with 2
        // requested spans; idling lets the pending layout pass run before the span count is read.
        Dashboard dashboard = Robolectric.setupActivity(Dashboard.class);
        RecyclerView grid = new RecyclerView(dashboard);

        grid.setLayoutManager(new ColumnGridLayoutManager(dashboard, 2));
        FrameLayout frame = new FrameLayout(dashboard);
        frame.addView(grid, new FrameLayout.LayoutParams(gridWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        dashboard.setContentView(frame);
        Host.idle();

        return ((GridLayoutManager)grid.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void largeScreenWidensSpansOnlyWhileCellsGetCloserToTheTarget()
    {
        // At mdpi one dp is one pixel, so the reported width matches the 1200dp qualifier; the
        // large screen keeps 2 spans at 1000 px and widens to 3 at 2000 px.
        assertEquals(1200, DeviceUtils.getScreenWidth(Robolectric.setupActivity(Dashboard.class)));
        assertEquals(2, spanCountAtWidth(1000));
        assertEquals(3, spanCountAtWidth(2000));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void normalScreenKeepsTheRequestedSpans()
    {
        // On a normal-size screen the requested 2 spans stay at 2000 px, where the large screen
        // used 3.
        assertEquals(2, spanCountAtWidth(2000));
    }

    @Test
    public void tileIconTakesThePressedColour()
    {
        Dashboard dashboard = Robolectric.setupActivity(Dashboard.class);
        View tile = dashboard.getRecyclerView().getChildAt(0);
        TintableImageView icon = tile.findViewById(R.id.tile_icon);
        int normal = dashboard.getResources().getColor(R.color.tile_normal);
        int pressed = dashboard.getResources().getColor(R.color.tile_pressed);

        // The icon is tinted with SRC_IN in the normal colour, and pressing the tile must switch
        // the filter to the pressed colour; the colours must differ for this check to mean
        // anything.
        assertEquals(new PorterDuffColorFilter(normal, PorterDuff.Mode.SRC_IN), icon.getColorFilter());
        tile.setPressed(true);
        assertEquals(new PorterDuffColorFilter(pressed, PorterDuff.Mode.SRC_IN), icon.getColorFilter());
        assertNotEquals(normal, pressed);
    }

    @Test
    public void slidingPanelFadesOutThenStaysGoneAfterRestore()
    {
        Dashboard dashboard = Robolectric.setupActivity(Dashboard.class);
        // The hideDuration attribute of 500 must become the hide animation's duration.
        SlidingPanel panel = new SlidingPanel(dashboard,
            Robolectric.buildAttributeSet().addAttribute(R.attr.hideDuration, "500").build());

        panel.setId(View.generateViewId());
        dashboard.setContentView(panel);
        panel.hide();
        assertEquals(500, panel.getAnimation().getDuration());
        // Right after hide the panel is still visible while the animation runs; 700 ms of looper
        // time, past the 500 ms duration, leaves it GONE.
        assertEquals(View.VISIBLE, panel.getVisibility());
        shadowOf(dashboard.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(View.GONE, panel.getVisibility());

        SparseArray<android.os.Parcelable> container = new SparseArray<>();
        panel.saveHierarchyState(container);
        // Round-trips the saved state through a Parcel and its CREATOR, so the restore below reads
        // what was actually written rather than the original object.
        Parcel parcel = Parcel.obtain();
        container.get(panel.getId()).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        container.put(panel.getId(), SlidingPanel.SavedState.CREATOR.createFromParcel(parcel));

        // A new panel with no hideDuration and the same id must restore as GONE from that state.
        SlidingPanel restored = new SlidingPanel(dashboard, Robolectric.buildAttributeSet().build());
        restored.setId(panel.getId());
        restored.restoreHierarchyState(container);
        assertEquals(View.GONE, restored.getVisibility());
    }
}
