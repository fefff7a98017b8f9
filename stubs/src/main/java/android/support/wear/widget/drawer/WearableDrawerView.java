/*
 * Stand-in for the Wear UI library's WearableDrawerView (no registry serves that library).
 * A FrameLayout drawer at the top or bottom edge (its layout_gravity; bottom unless it says top)
 * of a WearableDrawerLayout. It is closed (off screen), peeking (a 48dp strip at its edge shows)
 * or open (all of it shows). Its controller opens, peeks and closes it; each move goes through
 * STATE_SETTLING back to STATE_IDLE and the layout's callback hears both, locked or not: the lock
 * stops only the user, so tapping a peeking drawer opens it unless it is locked.
 */
package android.support.wear.widget.drawer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class WearableDrawerView extends FrameLayout {

    public static final int STATE_IDLE = 0;
    public static final int STATE_SETTLING = 2;

    private static final int CLOSED = 0;
    private static final int PEEKING = 1;
    private static final int OPENED = 2;
    private static final int PEEK_HEIGHT_DP = 48;

    /** Moves the drawer. */
    public class DrawerController {
        public void openDrawer() {
            moveTo(OPENED);
        }

        public void closeDrawer() {
            moveTo(CLOSED);
        }

        public void peekDrawer() {
            moveTo(PEEKING);
        }
    }

    private final DrawerController controller = new DrawerController();
    private int position = CLOSED;
    private int drawerState = STATE_IDLE;
    private boolean locked;
    private boolean peekOnScrollDown;

    public WearableDrawerView(Context context) {
        this(context, null);
    }

    public WearableDrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerController getController() {
        return controller;
    }

    public int getDrawerState() {
        return drawerState;
    }

    public boolean isOpened() {
        return position == OPENED;
    }

    public boolean isPeeking() {
        return position == PEEKING;
    }

    public boolean isClosed() {
        return position == CLOSED;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setIsLocked(boolean locked) {
        this.locked = locked;
    }

    public void setPeekOnScrollDownEnabled(boolean enabled) {
        peekOnScrollDown = enabled;
    }

    boolean isPeekOnScrollDownEnabled() {
        return peekOnScrollDown;
    }

    /** True for a drawer at the top edge. */
    protected boolean isTopDrawer() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof FrameLayout.LayoutParams) {
            int gravity = ((FrameLayout.LayoutParams) params).gravity;
            if (gravity != FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) {
                return (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP;
            }
        }
        return false;
    }

    private void moveTo(int target) {
        if (position == target) {
            return;
        }
        setDrawerState(STATE_SETTLING);
        position = target;
        applyPosition();
        setDrawerState(STATE_IDLE);
    }

    private void setDrawerState(int state) {
        drawerState = state;
        ViewParent parent = getParent();
        while (parent != null && !(parent instanceof WearableDrawerLayout)) {
            parent = parent.getParent();
        }
        if (parent != null) {
            ((WearableDrawerLayout) parent).onDrawerStateChanged(this, state);
        }
    }

    private void applyPosition() {
        float hidden;
        if (position == OPENED) {
            hidden = 0;
        } else if (position == PEEKING) {
            float peek = PEEK_HEIGHT_DP * getResources().getDisplayMetrics().density;
            hidden = Math.max(0, getHeight() - peek);
        } else {
            hidden = getHeight();
        }
        setTranslationY(isTopDrawer() ? -hidden : hidden);
        // Before the first layout the height is unknown: keep a closed drawer out of sight anyway.
        setVisibility(position == CLOSED && getHeight() == 0 ? INVISIBLE : VISIBLE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyPosition();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        applyPosition();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While peeking, the whole strip is one button that opens the drawer.
        return position == PEEKING || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (position == PEEKING) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP && !locked) {
                controller.openDrawer();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
