/*
 * Stand-in for the Wear UI library's RoundedDrawable (no registry serves that library).
 * Wraps a drawable and draws it inside its bounds, clipped to a rectangle with rounded corners of
 * the given radius when clipping is on.
 */
package android.support.wear.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class RoundedDrawable extends Drawable {

    private Drawable drawable;
    private int radius;
    private boolean clipEnabled;
    private final Path clipPath = new Path();

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        if (drawable != null) {
            drawable.setBounds(getBounds());
        }
        invalidateSelf();
    }

    public void setRadius(int radius) {
        this.radius = radius;
        invalidateSelf();
    }

    public void setClipEnabled(boolean clipEnabled) {
        this.clipEnabled = clipEnabled;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        if (drawable != null) {
            drawable.setBounds(bounds);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable == null ? -1 : drawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable == null ? -1 : drawable.getIntrinsicHeight();
    }

    /**
     * Nothing is painted behind the wrapped drawable in this stub, while the library's
     * RoundedDrawable can also fill a background colour set through setBackgroundColor, which this
     * stub lacks.
     */
    @Override
    public void draw(Canvas canvas) {
        if (drawable == null) {
            return;
        }
        int saved = canvas.save();
        if (clipEnabled) {
            clipPath.reset();
            clipPath.addRoundRect(new RectF(getBounds()), radius, radius, Path.Direction.CW);
            canvas.clipPath(clipPath);
        }
        drawable.draw(canvas);
        canvas.restoreToCount(saved);
    }

    @Override
    public void setAlpha(int alpha) {
        if (drawable != null) {
            drawable.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (drawable != null) {
            drawable.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
