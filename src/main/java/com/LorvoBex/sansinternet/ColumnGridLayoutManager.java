package com.LorvoBex.sansinternet;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adjusts the column count to the width of its RecyclerView
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * The column count we try to maintain
	 */
	protected int columns;
	/**
	 * A non-owned weak reference to the RecyclerView instance this LayoutManager was bound to
	 * via {@link #onAttachedToWindow(RecyclerView)}. It will be cleared in
	 * {@link #onDetachedFromWindow(RecyclerView, RecyclerView.Recycler)}.
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

	/**
	 * Constructor
	 * @param columns
	 * 		The default column count
	 */
	public ColumnGridLayoutManager(Context context, int columns) {
		super(context, columns);
		this.columns = columns;
	}

	/**
	 * Determines the span count based on the given default and the current recycler view width
	 * @param spanCount
	 * 		The default span count
	 */
	protected final int computeSpanCount(int spanCount) {
		// Get the recycler view (If we don't have one, don't modify spanCount)
		RecyclerView recycler = recyclerRef.get();
		if(recycler == null) {
			return spanCount;
		}

		// If our width is zero, the view hasn't been laid out.
		// So defer this check until the view has been laid out
		if(recycler.getWidth() == 0) {
			// Each call made while the width is 0 adds another listener; each listener removes
			// itself after its first layout.
			recycler
				.getViewTreeObserver()
				.addOnGlobalLayoutListener(new SpanCountUpdater(recycler));
			return spanCount;
		}

		Context context = recycler.getContext();
		if(ScreenUtils.isColumnAdjustmentEnabled(context)) {
			// If the given span count results in a width that is closest to the target width, the leave the span count alone
			// Else, find the span count that gets us closest to the target get width
			int currentWidth = recycler.getWidth(), bestDifference = Integer.MAX_VALUE, targetWidth, bestSpanCount, difference, iteration = 0, previousDifference;
			bestSpanCount = spanCount;
			previousDifference = bestDifference;
			// Integer division, so spanCount must be at least 1. Example: a reference width of
			// 1080 with 3 columns gives a target of 360. On a 1440 RecyclerView, 3 columns differ
			// by 120, 4 by 0, and 5 by 72, which is worse than before, so 4 is returned.
			targetWidth = ScreenUtils.getReferenceWidth(context) / spanCount; // Precompute the target width

			// Bounds this to only consider up to 8 more columns than the default
			while(iteration < 9) {
				// Only counts from spanCount up to spanCount + 8 are tried, so the result is never
				// below the given count.
				int finalCount = spanCount + iteration;
				difference = Math.abs((currentWidth / finalCount) - targetWidth);
				if(difference < bestDifference) {
					// Record the new span count and difference
					bestSpanCount = finalCount;
					bestDifference = difference;
				} else if(difference > previousDifference) {
					// The difference got worst
					// Assume the previously got us closest to the target width
					return bestSpanCount;
				}
				previousDifference = difference;
				iteration++;
			}
			return bestSpanCount;
		}

		return spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recycler) {
		super.onAttachedToWindow(recycler);
		// Held weakly so this manager does not keep a detached RecyclerView alive.
		this.recyclerRef = new WeakReference<>(recycler);

		// Update the span count
		setSpanCount(computeSpanCount(columns));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recycler, RecyclerView.Recycler recyclers) {
		super.onDetachedFromWindow(recycler, recyclers);
		this.recyclerRef = new WeakReference<>(null);
	}

	/**
	 * Recomputes the span count once the RecyclerView has been laid out
	 */
	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recycler) {
			this.recyclerView = recycler;
		}

		@Override
		public final void onGlobalLayout() {
			// onGlobalLayout() is called multiple times, which means we could have multiple
			// layout listeners queued, so we need to remove the listener that's attached.

			// removeGlobalOnLayoutListener is the name used before API 16.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			// Update the span count
			((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(columns));
		}
	}
}
