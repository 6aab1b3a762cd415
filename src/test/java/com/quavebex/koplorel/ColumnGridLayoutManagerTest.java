/*
 * Checks that a grid layout manager built for 3 columns changes its column count to suit the
 * RecyclerView's width on an xlarge screen, and keeps 3 on a normal one. Each case attaches a
 * fresh view to a new activity, runs the main looper so the pending layout happens, then reads the
 * span count.
 */
package com.quavebex.koplorel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A grid of 3 columns on a 1200 px wide screen aims at columns of 400 px.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
public class ColumnGridLayoutManagerTest {
    /** The column count of a RecyclerView of this width once it is shown in an activity. */
    private static int columnsFor(int widthPx, boolean widthKnownWhenAttached) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        // Laying the view out before it is attached gives it a width when the manager first sees
        // it; the other path leaves the width at zero until the first layout.
        if (widthKnownWhenAttached) view.layout(0, 0, widthPx, 100);
        activity.setContentView(view, new ViewGroup.LayoutParams(widthPx, 100));
        // with no width yet the count waits for the first layout
        if (! widthKnownWhenAttached) assertEquals(3, manager.getSpanCount());
        // The layout from setContentView is posted, so the count changes only once the main looper
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    public void aLargeScreenTakesTheColumnCountNearestTheTargetWidth() {
        // With 400 px columns, 900 px is 2.25 columns and rounds to 2, while 2400 px is exactly 6.
        assertEquals(2, columnsFor(900, true));
        assertEquals(6, columnsFor(2400, true));
    }

    @Test
    public void aViewWithNoWidthYetGetsItsCountAtItsFirstLayout() {
        assertEquals(6, columnsFor(2400, false));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void elsewhereTheCountStays() {
        assertEquals(3, columnsFor(2400, true));
    }
}
