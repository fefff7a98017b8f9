/*
 * Stand-in for the Wear UI library's WearableDrawerLayout (no registry serves that library).
 * A FrameLayout holding the content and the WearableDrawerViews; it tells its DrawerStateCallback
 * each time one of its drawers changes state, and makes drawers that ask for it peek when the
 * content scrolls down.
 */
package android.support.wear.widget.drawer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class WearableDrawerLayout extends FrameLayout {

    /** Hears about state changes of the layout's drawers. */
    public abstract static class DrawerStateCallback {
        public void onDrawerStateChanged(WearableDrawerLayout layout, int newState) {
        }
    }

    private DrawerStateCallback drawerStateCallback;

    public WearableDrawerLayout(Context context) {
        this(context, null);
    }

    public WearableDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawerStateCallback(DrawerStateCallback callback) {
        drawerStateCallback = callback;
    }

    void onDrawerStateChanged(WearableDrawerView drawer, int newState) {
        if (drawerStateCallback != null) {
            drawerStateCallback.onDrawerStateChanged(this, newState);
        }
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        return (nestedScrollAxes & SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        if (dyConsumed <= 0) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof WearableDrawerView) {
                WearableDrawerView drawer = (WearableDrawerView) child;
                if (drawer.isPeekOnScrollDownEnabled() && drawer.isClosed()) {
                    drawer.getController().peekDrawer();
                }
            }
        }
    }
}
