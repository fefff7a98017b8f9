/*
 * Stand-in for the TourGuide library's ToolTip (no registry serves that library).
 * A box with the description in white on the background colour, placed above, below or over the
 * target view after its gravity; its click listener hears taps on it.
 */
package tourguide.tourguide;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class ToolTip {

    private String description = "";
    private int gravity = Gravity.CENTER;
    private int backgroundColor = Color.DKGRAY;
    private View.OnClickListener onClickListener;

    public ToolTip setDescription(String description) {
        this.description = description;
        return this;
    }

    public ToolTip setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public ToolTip setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public ToolTip setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }

    int getGravity() {
        return gravity;
    }

    View createView(Context context) {
        int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
        TextView view = new TextView(context);
        view.setText(description);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(backgroundColor);
        view.setGravity(Gravity.CENTER);
        view.setPadding(padding, padding, padding, padding);
        view.setClickable(true);
        if (onClickListener != null) {
            view.setOnClickListener(onClickListener);
        }
        return view;
    }
}
