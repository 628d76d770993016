/*
 * A RecyclerView that drops its adapter each time it leaves a window. After normal detach handling
 * it calls swapAdapter(null, true), which also removes and recycles the views it currently holds.
 */
package com.mivorio.dev455392.app663027;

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

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		swapAdapter(null, true);
	}
}
