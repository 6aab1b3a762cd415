package com.quavebex.koplorel;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On large screens it picks the column count whose width is closest to screen width divided by the
 * current count. Elsewhere the count is left unchanged.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    /**
     * Weak, so a detached RecyclerView is not kept alive by its layout manager.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    // Calculates optimum value for spanCount
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return spanCount;
        } else if (recyclerView.getWidth() == 0) { // recyclerView's dimensions not (yet) available ...
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));

            return spanCount;
        }

        Context context = recyclerView.getContext();

        if (ScreenUtils.isLargeScreen(context)) { // Only if display is big enough

            // Calculate the only variable needed (RecyclerView width is known now)
            int viewWidthPx = recyclerView.getWidth();
            int screenWidthPx = ScreenUtils.getScreenWidthPx(context);
            // Example: screen 1200 px and 3 columns give a target of 400. A 900 px view gives 900
            // with 1 column (diff 500), 450 with 2 (diff 50), then 300 with 3 (diff 100), so the
            // loop stops and returns 2.
            int columnWidthTargetPx = screenWidthPx / spanCount;

            // Try out N values of 'spanCount' and return the best match
            int currentSpanCount = 1;
            int currentBestSpanCount = spanCount;
            int currentColumnWidthPx = viewWidthPx / currentSpanCount;
            int currentDifferencePx = Math.abs(currentColumnWidthPx - columnWidthTargetPx);
            // MAX_VALUE makes the first pass always record the starting count. An equal difference
            // updates nothing and the search continues.
            int currentBestDifferencePx = Integer.MAX_VALUE;

            // Column widths shrink as the count grows, so the first worse candidate ends the search.
            for (int i = 0; i < spanCount + 8; ++i) { // Tries 1 up to 'spanCount' + 8 columns
                if (currentDifferencePx < currentBestDifferencePx) { // Check if current column width is a better match than previous one (absolute difference = 'best')
                    currentBestSpanCount = currentSpanCount;
                    currentBestDifferencePx = currentDifferencePx;
                } else if (currentDifferencePx > currentBestDifferencePx) {
                    // Break if next value is worse than current one
                    break;
                }

                // Get values for next iteration
                currentSpanCount++;
                currentColumnWidthPx = viewWidthPx / currentSpanCount;
                currentDifferencePx = Math.abs(currentColumnWidthPx - columnWidthTargetPx);
            }

            return currentBestSpanCount;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<>(view); // Save this for later

        // The reference is stored first because computeSpanCount reads it.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // With the reference cleared, later computations return the count unchanged.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        // Mirrored so the next computation uses the last applied count as its base and target.
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final RecyclerView view = this.recyclerView;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener exists only from API 16.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Assumes the RecyclerView still uses a GridLayoutManager, because the cast is
            // unchecked.
            GridLayoutManager gridLayoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();

            gridLayoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
