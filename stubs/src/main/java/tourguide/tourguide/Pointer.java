/*
 * Stand-in for the TourGuide library's Pointer (no registry serves that library).
 * A white dot placed at the top, bottom or centre of the target view, after its gravity.
 */
package tourguide.tourguide;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.View;

public class Pointer {

    private int gravity = Gravity.CENTER;

    public Pointer setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    int getGravity() {
        return gravity;
    }

    int getSize(Context context) {
        return Math.round(24 * context.getResources().getDisplayMetrics().density);
    }

    View createView(Context context) {
        ShapeDrawable dot = new ShapeDrawable(new OvalShape());
        dot.getPaint().setColor(Color.WHITE);
        View view = new View(context);
        view.setBackground(dot);
        return view;
    }
}
