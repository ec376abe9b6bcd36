/*
 * Checks that ColumnGridLayoutManager takes its span count from the view's measured width. Once
 * the view is measured the count is 5. Before that the constructor's 2 stays, and layout brings 5.
 * Removing the view from its parent and adding it back keeps the count.
 */
package com.dalravik.djalokfullbassremix;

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

/**
 * The display is 320 px wide, so two columns aim at 160 px each: an 800 px wide view settles on 5.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * An 800 by 600 content view that is measured only when the main looper runs.
     */
    private RecyclerView shownRecyclerView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(800, 600));
        return recyclerView;
    }

    @Test
    public void measuredViewGetsTheSpanCountClosestToTheDisplayColumn() {
        RecyclerView recyclerView = shownRecyclerView();
        // Runs the pending layout so the width is 800 before the manager is attached.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(800, recyclerView.getWidth());

        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(recyclerView.getContext(), 2);
        recyclerView.setLayoutManager(manager);

        // Attached to a measured view, the count is 5 at once, with no further layout pass.
        assertEquals(5, manager.getSpanCount());
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        // Detaching and reattaching must not reset the count.
        parent.removeView(recyclerView);
        parent.addView(recyclerView);
        assertEquals("attached again", 5, manager.getSpanCount());
    }

    @Test
    public void viewNotMeasuredYetKeepsItsCountUntilLayoutHasRun() {
        RecyclerView recyclerView = shownRecyclerView();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(recyclerView.getContext(), 2);
        recyclerView.setLayoutManager(manager);
        // Not measured yet, so the constructor's 2 is kept.
        assertEquals(2, manager.getSpanCount());

        shadowOf(Looper.getMainLooper()).idle();

        // The layout pass supplies the 800 px width and replaces it.
        assertEquals(5, manager.getSpanCount());
    }
}
