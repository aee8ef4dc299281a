/*
 * A RecyclerView that lets go of its adapter whenever it is detached from its window, so the
 * adapter no longer holds the list's views.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(final Context context) {
		super(context);
	}

	public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Swapping in a null adapter with removeAndRecycleExistingViews set to true recycles the
	 * current children after the normal detach work has run.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// unbind data from adapter
		swapAdapter(null, true);
	}
}
