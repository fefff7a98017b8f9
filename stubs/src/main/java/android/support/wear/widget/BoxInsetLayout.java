/*
 * Stand-in for the Wear UI library's BoxInsetLayout (no registry serves that library).
 * A FrameLayout that, on a round screen, keeps its children inside the square that fits in the
 * circle; on a square screen it is a plain FrameLayout.
 */
package android.support.wear.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BoxInsetLayout extends FrameLayout {

    public BoxInsetLayout(Context context) {
        this(context, null);
    }

    public BoxInsetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getResources().getConfiguration().isScreenRound()) {
            // The inscribed square of a circle of diameter d has side d / sqrt(2).
            int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            int inset = Math.round(size * (1f - (float) (1 / Math.sqrt(2))) / 2f);
            setPadding(inset, inset, inset, inset);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
