/*
 * Picks a grid column count for a RecyclerView, widening it on large screens so each cell's width
 * stays close to the width a cell would have across the whole screen. On attach, the remembered
 * count goes through computeSpanCount and is applied. If the view has no width yet, a one-shot
 * SpanRecalcListener waits for the next global layout and reruns the computation. columnCount
 * follows every value passed to setSpanCount, so each recomputation starts from the last applied
 * count.
 */
package com.obvivio.soysongaudioluna;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Last count passed to setSpanCount, which is the starting point for recomputation on attach
     * and in SpanRecalcListener.
     */
    protected int columnCount;
    /**
     * Holds null until onAttachedToWindow and again after onDetachedFromWindow; while it is null,
     * computeSpanCount returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public
    ColumnGridLayoutManager(Context context,
                                int columns)
    {
        super(context,
              columns);
    }

    /**
     * The target cell width is screen width divided by spanCount, and counts upward from spanCount
     * are tried until the gap to that target grows. Example: a 1200 screen and spanCount 3 give a
     * target of 400; a 1600-wide view gives gaps of 133 at 3, 0 at 4 and 80 at 5, so 4 is
     * returned.
     */
    protected final int
    computeSpanCount(int spanCount)
    {
        RecyclerView recyclerView = recyclerRef.get();

        int newSpanCount = spanCount;

        if (recyclerView != null)
        {
            boolean needSizeCheck = false;

            // Zero width means the view has not been laid out; this call keeps the requested count
            // and the listener corrects it later.
            if (recyclerView.getWidth() == 0)
            {
                // Recalculate once the view has been laid out
                ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();

                SpanRecalcListener spanRecalcListener = new SpanRecalcListener(recyclerView);

                viewTreeObserver.addOnGlobalLayoutListener(spanRecalcListener);

                needSizeCheck = true;
            }

            if (!needSizeCheck)
            {
                Context context = recyclerView.getContext();

                // Choose the span count whose cell width is closest to the target cell width
                if (DeviceUtils.isLargeScreen(context))
                {
                    int adaptiveWidth = recyclerView.getWidth();
                    int maxItemWidth = DeviceUtils.getScreenWidth(context) / spanCount;

                    int bestSpanCount = spanCount;
                    int bestSpanWidthDiff = Integer.MAX_VALUE;
                    int previousSpanWidthDiff = Integer.MAX_VALUE;

                    // Try up to nine span counts starting at the requested one
                    for (int i = 0;
                         i < 9;
                         ++i)
                    {
                        int thisSpanCount = spanCount + i;
                        int thisSpanWidth = adaptiveWidth / thisSpanCount;

                        int thisSpanWidthDiff = Math.abs(thisSpanWidth - maxItemWidth);

                        // Strict less-than keeps the smaller count when two counts tie.
                        if (thisSpanWidthDiff < bestSpanWidthDiff)
                        {
                            bestSpanCount = thisSpanCount;
                            bestSpanWidthDiff = thisSpanWidthDiff;
                        }
                        else if (thisSpanWidthDiff > previousSpanWidthDiff)
                        {
                            // Stop once the difference starts growing again
                            break;
                        }

                        previousSpanWidthDiff = thisSpanWidthDiff;
                    }

                    newSpanCount = bestSpanCount;
                }
            }
        }

        return newSpanCount;
    }

    @Override
    public void
    onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);

        recyclerRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(this.columnCount));
    }

    @Override
    public void
    onDetachedFromWindow(RecyclerView view,
                         RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view,
                                   recycler);
        // A listener still pending after this point gets its input back unchanged from
        // computeSpanCount.
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void
    setSpanCount(int count)
    {
        super.setSpanCount(count);

        // Computed counts are recorded too, so later recomputations build on them.
        this.columnCount = count;
    }

    final protected class SpanRecalcListener
        implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public
        SpanRecalcListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void
        onGlobalLayout()
        {
            // Before API 16 only removeGlobalOnLayoutListener exists, so removal uses that name
            // there and removeOnGlobalLayoutListener from then on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The cast assumes a GridLayoutManager; the new count comes from the outer manager's
            // columnCount.
            GridLayoutManager gridLayoutManager = (GridLayoutManager)this.recyclerView.getLayoutManager();

            gridLayoutManager.setSpanCount(computeSpanCount(columnCount));
        }
    }
}
