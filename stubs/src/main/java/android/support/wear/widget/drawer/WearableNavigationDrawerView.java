/*
 * Stand-in for the Wear UI library's WearableNavigationDrawerView (no registry serves that
 * library). A drawer at the top edge (unless its layout_gravity says bottom) that lists its
 * adapter's items, each as an icon over its text, above a strip naming the selected item (the
 * part that shows while peeking). setCurrentItem, or tapping an item, selects that item and tells
 * the listeners; after a tap the drawer goes back to peeking.
 */
package android.support.wear.widget.drawer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class WearableNavigationDrawerView extends WearableDrawerView {

    /** Supplies the drawer's items. */
    public abstract static class WearableNavigationDrawerAdapter {
        public abstract CharSequence getItemText(int pos);

        public abstract Drawable getItemDrawable(int pos);

        public abstract int getCount();
    }

    /** Hears which item was selected. */
    public interface OnItemSelectedListener {
        void onItemSelected(int pos);
    }

    private final List<OnItemSelectedListener> listeners = new ArrayList<>();
    private final LinearLayout items;
    private final TextView selectedText;
    private WearableNavigationDrawerAdapter adapter;
    private int currentItem = -1;

    public WearableNavigationDrawerView(Context context) {
        this(context, null);
    }

    public WearableNavigationDrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(Color.DKGRAY);

        items = new LinearLayout(context);
        items.setOrientation(LinearLayout.HORIZONTAL);
        items.setGravity(Gravity.CENTER);
        column.addView(items, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        selectedText = new TextView(context);
        selectedText.setGravity(Gravity.CENTER);
        selectedText.setTextColor(Color.WHITE);
        selectedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        column.addView(selectedText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(48 * density)));

        addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected boolean isTopDrawer() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof FrameLayout.LayoutParams) {
            int gravity = ((FrameLayout.LayoutParams) params).gravity;
            return gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY || (gravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.BOTTOM;
        }
        return true;
    }

    /**
     * The item views are built once, from the adapter's count at this call. The library's adapter
     * also has notifyDataSetChanged to rebuild them, which this stub's adapter lacks.
     */
    public void setAdapter(WearableNavigationDrawerAdapter adapter) {
        this.adapter = adapter;
        items.removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < adapter.getCount(); i++) {
            final int pos = i;
            LinearLayout item = new LinearLayout(getContext());
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            item.setClickable(true);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    setCurrentItem(pos, true);
                    getController().peekDrawer();
                }
            });
            ImageView icon = new ImageView(getContext());
            icon.setImageDrawable(adapter.getItemDrawable(i));
            int iconSize = Math.round(32 * density);
            item.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
            TextView text = new TextView(getContext());
            text.setText(adapter.getItemText(i));
            text.setTextColor(Color.WHITE);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            text.setGravity(Gravity.CENTER);
            item.addView(text);
            items.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        if (currentItem >= adapter.getCount()) {
            currentItem = -1;
        }
        showSelection();
    }

    public void addOnItemSelectedListener(OnItemSelectedListener listener) {
        listeners.add(listener);
    }

    /** Selects the item and tells every listener; smoothScrollToItem only concerns the animation. */
    public void setCurrentItem(int index, boolean smoothScrollToItem) {
        if (adapter == null || index < 0 || index >= adapter.getCount()) {
            return;
        }
        currentItem = index;
        showSelection();
        for (OnItemSelectedListener listener : new ArrayList<>(listeners)) {
            listener.onItemSelected(index);
        }
    }

    private void showSelection() {
        for (int i = 0; i < items.getChildCount(); i++) {
            items.getChildAt(i).setAlpha(i == currentItem ? 1f : 0.5f);
            items.getChildAt(i).setSelected(i == currentItem);
        }
        selectedText.setText(currentItem >= 0 ? adapter.getItemText(currentItem) : "");
    }
}
