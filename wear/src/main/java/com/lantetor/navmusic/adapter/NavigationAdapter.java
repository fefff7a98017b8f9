/*
 * Maps the top drawer's positions onto the list of top menu items, which is held as given, with
 * the item count set by the list's size.
 */
package com.lantetor.navmusic.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.wear.widget.drawer.WearableNavigationDrawerView;

import com.lantetor.navmusic.model.TopMenuItem;

import java.util.ArrayList;

/**
 * The top drawer's items: each shows its menu item's name and the drawable named by its icon.
 */
public class NavigationAdapter extends WearableNavigationDrawerView.WearableNavigationDrawerAdapter {

    private final Context context;
    private final ArrayList<TopMenuItem> items;

    public NavigationAdapter(Context context, ArrayList<TopMenuItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public String getItemText(int pos) {
        return items.get(pos).getName();
    }

    @Override
    public Drawable getItemDrawable(int pos) {
        // Looks up the drawable by name at run time, so the icon string must equal a drawable
        // resource name in the app's package; an unknown name gives id 0.
        int id = context.getResources().getIdentifier(items.get(pos).getNavIcon(), "drawable", context.getPackageName());
        return context.getDrawable(id);
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
