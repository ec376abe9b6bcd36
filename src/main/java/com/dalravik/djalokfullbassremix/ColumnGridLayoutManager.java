package com.dalravik.djalokfullbassremix;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * ColumnGridLayoutManager
 *
 * A grid layout manager with column size dependent span count
 */


public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int columns;

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    /**
     * Returns the span count, from spanCount upwards, whose column width comes closest
     * to the display based column width
     */
    protected final int computeSpanCount(int spanCount) {

        // The reference is cleared on detach; with no attached view the count is returned
        // unchanged.
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // Not measured yet, so the count is returned as is and recomputed once layout has run.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        if (DisplayUtils.isWidthAvailable(context)) {
            int recyclerViewWidth = recyclerView.getWidth();
            // Example: a 1080 px display with spanCount 2 gives a target column of 540 px. For a
            // 2000 px wide view, counts 2, 3, 4, 5 give widths 1000, 666, 500, 400 and deltas 460,
            // 126, 40, 140, so the search stops at 5 and returns 4.
            int columnWidth = DisplayUtils.getWidthPixels(context) / spanCount;
            int result = spanCount;
            int minDelta = Integer.MAX_VALUE;
            int lastDelta = Integer.MAX_VALUE;
            // Tries at most nine counts, from spanCount to spanCount + 8. spanCount must be
            // positive.
            for (int i = 0; i < 9; i++) {
                int newSpanCount = spanCount + i;
                int newWidth = recyclerViewWidth / newSpanCount;
                int newDelta = Math.abs(newWidth - columnWidth);
                if (newDelta < minDelta) {
                    // minimize delta
                    result = newSpanCount;
                    minDelta = newDelta;
                } else if (newDelta > lastDelta) {
                    // Now farther away from minimum
                    return result;
                }
                lastDelta = newDelta;
            }
            return result;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(computeSpanCount(columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        // The count asked for here is what recomputing starts from. A computed count is set
        // through super, so it does not replace it.
        columns = spanCount;
    }

    /**
     * ViewTree listener for call of computeSpanCount after measurement has been
     * completed
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")  // removeGlobalOnLayoutListener below API 16
        @Override
        public final void onGlobalLayout() {
            // Removed first so the listener runs once, since the setSpanCount below triggers
            // another layout.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columns));
        }
    }

}
