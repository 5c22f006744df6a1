package com.norrevan.yes;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * This simple derivation of RecyclerView frees item views to be
 * reclaimed when the RecyclerView is detached, thereby freeing
 * any bitmaps by the time that onDetachedFromWindow completes.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {

        // Let the base class finish detaching before the adapter is removed; passing true also
        // drops the recycled views from the pool, so no holder outlives the detach.
        super.onDetachedFromWindow();

        // Break reference to view holders
        // which have references to images in
        // data view, freeing them to be reclaimed
        swapAdapter(null, true);
    }
}
