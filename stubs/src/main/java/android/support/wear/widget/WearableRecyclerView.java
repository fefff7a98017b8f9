/*
 * Stand-in for the Wear UI library's WearableRecyclerView (no registry serves that library).
 * A RecyclerView that, with the circular scrolling gesture on, scrolls when a finger moves around
 * the outer ring (the bezel fraction of the radius) of the screen: a sweep of
 * scrollDegreesPerScreen degrees scrolls one screen height.
 */
package android.support.wear.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class WearableRecyclerView extends RecyclerView {

    private boolean circularScrolling;
    private float bezelFraction = 0.1f;
    private float scrollDegreesPerScreen = 180f;
    private boolean inBezelGesture;
    private double lastAngle;

    public WearableRecyclerView(Context context) {
        this(context, null);
    }

    public WearableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCircularScrollingGestureEnabled(boolean enabled) {
        circularScrolling = enabled;
    }

    public void setBezelFraction(float fraction) {
        bezelFraction = fraction;
    }

    public void setScrollDegreesPerScreen(float degrees) {
        scrollDegreesPerScreen = degrees;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (circularScrolling && handleCircularGesture(event)) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (circularScrolling && handleCircularGesture(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /** Returns true while a gesture that began in the bezel ring is going on. */
    private boolean handleCircularGesture(MotionEvent event) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float dx = event.getX() - cx;
        float dy = event.getY() - cy;
        double angle = Math.toDegrees(Math.atan2(dy, dx));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float radius = Math.min(cx, cy);
                inBezelGesture = Math.sqrt(dx * dx + dy * dy) >= radius * (1f - bezelFraction);
                lastAngle = angle;
                return inBezelGesture;
            case MotionEvent.ACTION_MOVE:
                if (!inBezelGesture) {
                    return false;
                }
                double delta = angle - lastAngle;
                if (delta > 180) {
                    delta -= 360;
                } else if (delta < -180) {
                    delta += 360;
                }
                lastAngle = angle;
                // clockwise (positive angle in screen coordinates) scrolls down the list
                scrollBy(0, (int) Math.round(delta / scrollDegreesPerScreen * getHeight()));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean was = inBezelGesture;
                inBezelGesture = false;
                return was;
            default:
                return inBezelGesture;
        }
    }
}
