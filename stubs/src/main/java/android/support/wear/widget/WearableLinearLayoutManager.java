/*
 * Stand-in for the Wear UI library's WearableLinearLayoutManager (no registry serves that
 * library). A vertical LinearLayoutManager that hands every laid-out child to its LayoutCallback
 * after each layout and each scroll, so the callback can bend or scale the rows.
 */
package android.support.wear.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class WearableLinearLayoutManager extends LinearLayoutManager {

    /** Told about each child once the manager has placed it. */
    public abstract static class LayoutCallback {
        public abstract void onLayoutFinished(android.view.View child, RecyclerView parent);
    }

    private LayoutCallback layoutCallback;
    private RecyclerView recyclerView;

    public WearableLinearLayoutManager(Context context) {
        super(context, VERTICAL, false);
    }

    public void setLayoutCallback(LayoutCallback callback) {
        layoutCallback = callback;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = view;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        updateChildren();
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        updateChildren();
        return scrolled;
    }

    private void updateChildren() {
        if (layoutCallback == null || recyclerView == null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            layoutCallback.onLayoutFinished(getChildAt(i), recyclerView);
        }
    }
}
