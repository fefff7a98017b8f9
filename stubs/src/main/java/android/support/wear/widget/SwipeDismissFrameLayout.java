/*
 * Stand-in for the Wear UI library's SwipeDismissFrameLayout (no registry serves that library).
 * A FrameLayout whose content follows a finger dragging to the right; let go past a third of the
 * width and the layout is dismissed (its callbacks hear onDismissed), otherwise it springs back.
 */
package android.support.wear.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeDismissFrameLayout extends FrameLayout {

    /** Hears about the layout being swiped away. */
    public abstract static class Callback {
        /**
         * The only hook in this stub; the library's Callback also offers onSwipeStarted and
         * onSwipeCanceled, which nothing here ever calls.
         */
        public void onDismissed(SwipeDismissFrameLayout layout) {
        }
    }

    private static final float DISMISS_FRACTION = 1f / 3f;

    private final List<Callback> callbacks = new ArrayList<>();
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean swiping;

    public SwipeDismissFrameLayout(Context context) {
        this(context, null);
    }

    public SwipeDismissFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startSwipeIfRight(event);
                break;
            default:
                break;
        }
        return swiping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getRawX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                swiping = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                startSwipeIfRight(event);
                if (swiping) {
                    setTranslationX(Math.max(0, dx));
                }
                return true;
            // Only the drag distance decides here, and the content jumps back to zero; the
            // library's layout also dismisses on a fast rightward fling and animates the content
            // away or back.
            case MotionEvent.ACTION_UP:
                if (swiping && dx > getWidth() * DISMISS_FRACTION) {
                    swiping = false;
                    dismiss();
                } else {
                    swiping = false;
                    setTranslationX(0);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                setTranslationX(0);
                return true;
            default:
                return true;
        }
    }

    private void startSwipeIfRight(MotionEvent event) {
        float dx = event.getRawX() - downX;
        float dy = event.getRawY() - downY;
        if (!swiping && dx > touchSlop && dx > Math.abs(dy)) {
            swiping = true;
        }
    }

    private void dismiss() {
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onDismissed(this);
        }
        setTranslationX(0);
    }
}
