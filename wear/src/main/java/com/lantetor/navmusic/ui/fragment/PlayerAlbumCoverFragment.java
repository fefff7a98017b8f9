/*
 * Hosts the album-cover ViewPager and turns user swipes into track changes. onPageSelected records
 * the page. When a drag settles to idle, that page is compared with songUtil's current index and
 * ACTION_NEXT, ACTION_PREVIOUS or nothing is sent to MediaPlayerService. The listener is added in
 * onCreateView and removed in onDestroyView, and NowPlayingFragment pages the same pager through
 * getViewPager.
 */
package com.lantetor.navmusic.ui.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lantetor.navmusic.R;
import com.lantetor.navmusic.service.MediaPlayerService;
import com.lantetor.navmusic.ui.activity.MainActivity;

import net.vrallev.android.cat.Cat;

public class PlayerAlbumCoverFragment extends Fragment implements ViewPager.OnPageChangeListener {

    private MainActivity mainActivity;
    private View view;
    private ViewPager viewPager;
    /**
     * -1 until the first onPageSelected call.
     */
    private int position = -1;
    /**
     * Set when a drag starts and cleared when the pager next settles; starts as true.
     */
    private boolean userDragStarted = true;
    int lastIndex = -1;

    public PlayerAlbumCoverFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_player_album_cover, container, false);
        this.viewPager = view.findViewById(R.id.player_album_cover_viewpager);
        this.viewPager.addOnPageChangeListener(this);
        return view;


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.viewPager.removeOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        this.position = position;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host must be MainActivity; any other context makes this cast throw.
        mainActivity = (MainActivity) activity;
    }


    @Override
    public void onPageScrollStateChanged(int state) {
        // Example: with song index 3, settling on page 4 sends NEXT, page 2 sends PREVIOUS, and
        // page 3 sends nothing. Only one action is sent per settle, however many pages were
        // crossed.
        if(state == ViewPager.SCROLL_STATE_DRAGGING) {
            userDragStarted = true;
        }
        if (state == ViewPager.SCROLL_STATE_IDLE && userDragStarted) {
            userDragStarted = false;

            // Compare the song util's index for the current song with the selected page
            int index = ((MainActivity) getContext()).songUtil.getIndex();
            if(index < position) {
                sendActionToMediaPlayer("com.lantetor.navmusic.ACTION_NEXT");
            }
            else if(index > position) {
                sendActionToMediaPlayer("com.lantetor.navmusic.ACTION_PREVIOUS");
            }

            Cat.e("Scrolled as user");
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    private void sendActionToMediaPlayer(String action) {
        Intent intent = new Intent(getContext(), MediaPlayerService.class);
        intent.setAction(action);
        getContext().startService(intent);
    }

}
