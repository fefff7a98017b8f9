/*
 * Stand-in for the TourGuide library's Overlay (no registry serves that library).
 * A dimmed layer over the screen with a clear circle round the target view; it takes all taps
 * and hands them to its click listener.
 */
package tourguide.tourguide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

public class Overlay {

    /** The shape of the clear hole. */
    public enum Style {
        Circle
    }

    private static final int DIM = 0xaa000000;

    private Style style = Style.Circle;
    private View.OnClickListener onClickListener;

    public Overlay setStyle(Style style) {
        this.style = style;
        return this;
    }

    public Overlay setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }

    View createView(Context context, final Rect target) {
        View view = new View(context) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Path path = new Path();

            @Override
            protected void onDraw(Canvas canvas) {
                path.reset();
                path.setFillType(Path.FillType.EVEN_ODD);
                path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
                if (style == Style.Circle) {
                    float radius = Math.max(target.width(), target.height()) / 2f;
                    path.addCircle(target.exactCenterX(), target.exactCenterY(), radius, Path.Direction.CW);
                }
                paint.setColor(DIM);
                canvas.drawPath(path, paint);
            }
        };
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setClickable(true);
        if (onClickListener != null) {
            view.setOnClickListener(onClickListener);
        }
        return view;
    }
}
