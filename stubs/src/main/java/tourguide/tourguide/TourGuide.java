/*
 * Stand-in for the TourGuide library's TourGuide (no registry serves that library).
 * playOn lays, over the activity's window, the overlay (a dimmed screen with a clear circle round
 * the view), the pointer (a dot on the view that moves once in the technique's direction) and the
 * tooltip (the description in a box next to the view); the overlay's and tooltip's listeners hear
 * taps on them; cleanUp takes it all away again.
 */
package tourguide.tourguide;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class TourGuide {

    /** The gesture the pointer shows. */
    public enum Technique {
        HorizontalLeft,
        VerticalUpward
    }

    private final Activity activity;
    private Technique technique;
    private Pointer pointer;
    private ToolTip toolTip;
    private Overlay overlay;
    private FrameLayout shown;

    private TourGuide(Activity activity) {
        this.activity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    public TourGuide with(Technique technique) {
        this.technique = technique;
        return this;
    }

    public TourGuide setPointer(Pointer pointer) {
        this.pointer = pointer;
        return this;
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        this.overlay = overlay;
        return this;
    }

    public TourGuide playOn(View target) {
        cleanUp();
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
        int[] location = new int[2];
        target.getLocationInWindow(location);
        Rect rect = new Rect(location[0], location[1], location[0] + target.getWidth(), location[1] + target.getHeight());

        shown = new FrameLayout(activity);
        if (overlay != null) {
            shown.addView(overlay.createView(activity, rect), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (pointer != null) {
            View dot = pointer.createView(activity);
            int size = pointer.getSize(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.LEFT);
            params.leftMargin = rect.centerX() - size / 2;
            params.topMargin = verticalPosition(pointer.getGravity(), rect, size);
            shown.addView(dot, params);
            float distance = 40 * activity.getResources().getDisplayMetrics().density;
            if (technique == Technique.HorizontalLeft) {
                dot.animate().translationX(-distance).setDuration(1000).start();
            } else if (technique == Technique.VerticalUpward) {
                dot.animate().translationY(-distance).setDuration(1000).start();
            }
        }
        if (toolTip != null) {
            View box = toolTip.createView(activity);
            box.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
            int boxWidth = box.getMeasuredWidth();
            params.leftMargin = Math.max(0, Math.min(width - boxWidth, rect.centerX() - boxWidth / 2));
            params.topMargin = verticalPosition(toolTip.getGravity(), rect, box.getMeasuredHeight());
            shown.addView(box, params);
        }
        root.addView(shown, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return this;
    }

    /** Takes the tour guide off the screen; nothing happens when it is not shown. */
    public void cleanUp() {
        if (shown != null) {
            if (shown.getParent() != null) {
                ((ViewGroup) shown.getParent()).removeView(shown);
            }
            shown = null;
        }
    }

    /** Top edge for a view of the given height: above, below or centred on the target. */
    private static int verticalPosition(int gravity, Rect target, int height) {
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                return Math.max(0, target.top - height);
            case Gravity.BOTTOM:
                return target.bottom;
            default:
                return Math.max(0, target.centerY() - height / 2);
        }
    }
}
