/*
 * Sets up the song list, a WearableRecyclerView whose WearableLinearLayoutManager hands per-item
 * layout to SongChildLayoutManager. Circular bezel scrolling is turned on only when SettingsUtil
 * reports the setting enabled. No adapter is set here; other code reaches the list through
 * getRecycler. hide and show switch its visibility and need onCreateView to have run first.
 */
package com.lantetor.navmusic.ui.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.wear.widget.WearableLinearLayoutManager;
import android.support.wear.widget.WearableRecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lantetor.navmusic.R;
import com.lantetor.navmusic.ui.activity.MainActivity;
import com.lantetor.navmusic.ui.layout.SongChildLayoutManager;
import com.lantetor.navmusic.util.SettingsUtil;

public class RecyclerFragment extends Fragment {

    private WearableRecyclerView wearableRecyclerView;
    private View view;
    MainActivity mainActivity;

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup container, Bundle savedInstanceState) {
        view = paramLayoutInflater.inflate(R.layout.fragment_recycler,
                container, false);
        final Context context = this.getContext();
        mainActivity = (MainActivity) context;


        WearableLinearLayoutManager llm = new WearableLinearLayoutManager(context);
        llm.setLayoutCallback(
                new SongChildLayoutManager(context));
        wearableRecyclerView = view.findViewById(R.id.song_list);
        wearableRecyclerView.setLayoutManager(llm);

        if (SettingsUtil.GetCircularScrolling(getContext())) {
            wearableRecyclerView.setCircularScrollingGestureEnabled(true);
            // With a bezel fraction of 0.5, circular scroll gestures are taken in the outer part
            // of the screen. 90 degrees per screen means a quarter turn along the edge scrolls one
            // screen height.
            wearableRecyclerView.setBezelFraction(0.5f);
            wearableRecyclerView.setScrollDegreesPerScreen(90);
        }

        return view;
    }

    public WearableRecyclerView getRecycler() {
        return wearableRecyclerView;
    }

    public void hide() {
        this.view.setVisibility(View.GONE);
    }

    public void show() {
        this.view.setVisibility(View.VISIBLE);
        // Gives focus back to the list when it is shown again.
        wearableRecyclerView.requestFocus();
    }
}
