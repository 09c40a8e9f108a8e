/*
 * Drops its adapter whenever it is detached from a window; the three constructors only pass their
 * arguments to the base RecyclerView.
 */
package com.mivorio.dev887273.app1064086;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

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
    public void onDetachedFromWindow() {
        // After it is attached again, the list shows nothing until a caller sets an adapter again.
        super.onDetachedFromWindow();
        swapAdapter(null, true);    // release the adapter and its views
    }
}
