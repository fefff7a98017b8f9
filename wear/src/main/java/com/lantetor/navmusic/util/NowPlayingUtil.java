/*
 * Drives MainActivity's now-playing screen: the constructor looks up the bottom action drawer, the
 * peek and now-playing fragments and their scroll view, and the other methods then push song
 * changes into both fragments, swap between the peek and full views, and restyle the screen for
 * ambient mode. setToAmbient and exitAmbient are a pair, each undoing the other's view changes,
 * and updateAmbient refreshes the clock between them. The drawer lock state is set from several
 * places: update, scrollToBottom and the scroll listener.
 */
package com.lantetor.navmusic.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.support.wear.widget.drawer.WearableDrawerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.kabouzeid.appthemehelper.util.ColorUtil;
import com.lantetor.navmusic.R;
import com.lantetor.navmusic.model.Song;
import com.lantetor.navmusic.ui.activity.MainActivity;
import com.lantetor.navmusic.ui.fragment.NowPlayingFragment;
import com.lantetor.navmusic.ui.fragment.PeekFragment;

import java.util.ArrayList;

import net.vrallev.android.cat.Cat;

public class NowPlayingUtil {
    private Context context;
    private WearableDrawerView wearableActionDrawer;
    private SongUtil songUtil;
    private PeekFragment peekFragment;
    private NowPlayingFragment nowPlayingFragment;
    private ScrollView scrollView;
    private View content;
    private ViewPager viewPager;

    /**
     * context must be a MainActivity whose layout already holds the drawer, the peekFragment and
     * nowPlayingFragment fragments and a created now-playing view, because all of them are looked
     * up and dereferenced here.
     */
    public NowPlayingUtil(Context context, SongUtil songUtil) {
        this.context = context;
        this.songUtil = songUtil;
        final MainActivity activity = (MainActivity) context;
        View root = activity.findViewById(android.R.id.content);
        wearableActionDrawer = (WearableDrawerView)
                root.findViewById(R.id.bottom_action_drawer);
        wearableActionDrawer.setPeekOnScrollDownEnabled(true);
        // Starts locked, so the drawer cannot be pulled until update or the scroll listener
        // releases it.
        wearableActionDrawer.setIsLocked(true);
        viewPager = (ViewPager) root.findViewById(R.id.player_album_cover_viewpager);
        peekFragment = (PeekFragment) activity.getFragmentManager().findFragmentById(R.id.peekFragment);
        nowPlayingFragment = (NowPlayingFragment) activity.getFragmentManager().findFragmentById(R.id.nowPlayingFragment);
        content = nowPlayingFragment.getView();
        scrollView = nowPlayingFragment.getScrollView();
        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int i, int i1, int i2, int i3) {
                // i1 is the new vertical scroll offset: away from the top the activity's drawer is
                // locked, and back at the top it is unlocked again.
                if (i1 > 0) {
                    activity.wearableActionDrawer.setIsLocked(true);
                } else {
                    activity.wearableActionDrawer.setIsLocked(false);
                }
            }
        });
    }

    /**
     * The peek fragment must already have created its view, or getView() returns nothing to
     * search.
     */
    public FrameLayout getPeekView() {
        return (FrameLayout) peekFragment.getView().findViewById(R.id.peek_view);
    }

    /**
     * Shows the song at songUtil's current index in both fragments; an index outside the playlist
     * is caught and only logged, so the views keep showing the previous song.
     */
    public void update(boolean isPlaying) {
        ArrayList<Song> playlist = songUtil.getPlaylist();
        int index = songUtil.getIndex();
        try {
            Song song = playlist.get(index);
            nowPlayingFragment.update(song.getTitle(), song.getArtist(), index);
            nowPlayingFragment.updatePlayButton(isPlaying);
            peekFragment.update(song.getTitle());
            // A drawer still locked and closed is released and made to peek so the new title
            // shows; a drawer that is open or already unlocked is left alone.
            if (wearableActionDrawer.isLocked() && wearableActionDrawer.isClosed()) {
                wearableActionDrawer.setIsLocked(false);
                wearableActionDrawer.getController().peekDrawer();
            }
        } catch (IndexOutOfBoundsException e) {
            Cat.e("A song was not where it should be. Should re-run sync");
        }
    }

    /**
     * Hides the full view behind the peek bar and hands focus back to the activity; fadeToOpen
     * does the reverse and focuses the scroll view.
     */
    public void fadeToPeek() {
        nowPlayingFragment.fadeOut();
        peekFragment.fadeIn();
        ((MainActivity) context).requestFocus();
    }

    public void fadeToOpen() {
        nowPlayingFragment.fadeIn();
        peekFragment.fadeOut();
        scrollView.requestFocus();
    }

    /**
     * Switches to the ambient look: scrolls near the bottom, hides artwork and controls, shows the
     * clock on black and draws the titles in white without anti-aliasing; exitAmbient undoes these
     * changes.
     */
    public void setToAmbient() {
        // stop smooth scrolling
        scrollView.setSmoothScrollingEnabled(false);
        scrollView.setVerticalScrollbarPosition(100);

        // scroll nowPlaying area down
        scrollView.fullScroll(View.FOCUS_DOWN);
        // After the full scroll, moves back up by the activity_config_padding dimension, rounded
        // to whole pixels.
        float padding = context.getResources().getDimension(R.dimen.activity_config_padding);
        scrollView.scrollBy(0, -Math.round(padding));

        // get views
        TextView artist = (TextView) content.findViewById(R.id.nowPlayingArtist);
        TextView song = (TextView) content.findViewById(R.id.nowPlayingSongTitle);
        TextView timeText = (TextView) content.findViewById(R.id.timeText);
        LinearLayout nowPlayingArea = (LinearLayout) content.findViewById(R.id.nowPlayingLayout);
        ViewPager albumCover = (ViewPager) content.findViewById(R.id.player_album_cover_viewpager);
        LinearLayout playControls = (LinearLayout) content.findViewById(R.id.playControls);
        LinearLayout volumeControls = (LinearLayout) content.findViewById(R.id.volumeControls);

        // hide controls
        timeText.setText(TimeUtil.getReadableTime());
        timeText.setVisibility(View.VISIBLE);
        albumCover.setVisibility(View.INVISIBLE);
        nowPlayingArea.setBackgroundColor(Color.BLACK);
        playControls.setVisibility(View.INVISIBLE);
        volumeControls.setVisibility(View.INVISIBLE);

        // set bold
        song.setTypeface(Typeface.DEFAULT_BOLD);

        // open the drawer
        wearableActionDrawer.getController().openDrawer();

        // make artist and song monochrome
        artist.setAlpha(1f);
        timeText.getPaint().setAntiAlias(false);
        artist.getPaint().setAntiAlias(false);
        song.getPaint().setAntiAlias(false);
        artist.setTextColor(Color.WHITE);
        song.setTextColor(Color.WHITE);
    }

    /**
     * Restores what setToAmbient changed; the artist takes the now-playing fragment's accent
     * colour as is, while the song title gets the same colour with its alpha stripped, so it is
     * opaque.
     */
    public void exitAmbient() {
        // scroll back
        scrollView.fullScroll(View.FOCUS_DOWN);

        // re-enable smooth scrolling
        scrollView.setSmoothScrollingEnabled(true);

        // get views
        TextView artist = (TextView) content.findViewById(R.id.nowPlayingArtist);
        TextView song = (TextView) content.findViewById(R.id.nowPlayingSongTitle);
        ViewPager albumCover = (ViewPager) content.findViewById(R.id.player_album_cover_viewpager);
        LinearLayout playControls = (LinearLayout) content.findViewById(R.id.playControls);
        LinearLayout volumeControls = (LinearLayout) content.findViewById(R.id.volumeControls);
        TextView timeText = (TextView) content.findViewById(R.id.timeText);
        LinearLayout nowPlayingArea = (LinearLayout) content.findViewById(R.id.nowPlayingLayout);

        // GONE rather than INVISIBLE, so the clock takes no layout space outside ambient mode.
        timeText.setVisibility(View.GONE);
        // the area has no background of its own, so the frame's colour shows again
        nowPlayingArea.setBackground(null);
        // un hide controls
        playControls.setVisibility(View.VISIBLE);
        volumeControls.setVisibility(View.VISIBLE);
        albumCover.setVisibility(View.VISIBLE);

        // reset anti-aliasing
        artist.getPaint().setAntiAlias(true);
        song.getPaint().setAntiAlias(true);

        // reset typeface
        song.setTypeface(Typeface.DEFAULT);

        // artist to original accent color
        artist.setTextColor(nowPlayingFragment.accentColor);
        song.setTextColor(ColorUtil.stripAlpha(nowPlayingFragment.accentColor));
    }

    /**
     * Only rewrites the clock text; setToAmbient must already have made the clock visible for it
     * to show.
     */
    public void updateAmbient() {
        TextView time = (TextView) content.findViewById(R.id.timeText);
        time.setText(TimeUtil.getReadableTime());
    }

    /**
     * A full scroll moves the view away from the top, and the activity's drawer is locked to match
     * what the scroll listener would do.
     */
    public void scrollToBottom() {
        scrollView.fullScroll(View.FOCUS_DOWN);
        ((MainActivity) context).wearableActionDrawer.setIsLocked(true);
    }
}
