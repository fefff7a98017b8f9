/*
 * Stand-in for the Wear UI library's CurvingLayoutCallback (no registry serves that library).
 * On a round screen it shifts each row sideways so that its anchor point (the left edge, at the
 * row's middle) lies on the screen's circle; on a square screen rows stay where they are.
 */
package android.support.wear.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class CurvingLayoutCallback extends WearableLinearLayoutManager.LayoutCallback {

    private final boolean round;
    private final float[] anchorOffsetXY = new float[2];

    public CurvingLayoutCallback(Context context) {
        round = context.getResources().getConfiguration().isScreenRound();
    }

    @Override
    public void onLayoutFinished(View child, RecyclerView parent) {
        if (!round || parent.getHeight() == 0) {
            child.setTranslationX(0);
            return;
        }
        anchorOffsetXY[0] = 0;
        anchorOffsetXY[1] = child.getHeight() / 2.0f;
        adjustAnchorOffsetXY(child, anchorOffsetXY);

        float radius = Math.min(parent.getWidth(), parent.getHeight()) / 2.0f;
        float anchorY = child.getTop() + anchorOffsetXY[1];
        float dy = Math.min(Math.abs(anchorY - parent.getHeight() / 2.0f), radius);
        // x of the circle's left edge at that height, relative to the parent's left edge
        float curveX = parent.getWidth() / 2.0f - (float) Math.sqrt(radius * radius - dy * dy);
        child.setTranslationX(curveX - (child.getLeft() + anchorOffsetXY[0]));
    }

    /**
     * Moves the point of the child that follows the curve; it starts at the child's left edge,
     * half way down. Subclasses may change it.
     */
    public void adjustAnchorOffsetXY(View child, float[] anchorOffsetXY) {
    }
}
