/*
 * Runs first-run tours with the TourGuide library. displayNowPlayingTutorial plays a first step on
 * the given view. Tapping its tooltip or overlay clears that step and starts showSecond on the
 * same view. That second step ends when its tooltip or overlay is tapped, or when a finger lifts
 * off the album-cover pager. Whether each tour has run is kept in SharedPreferences and read
 * through the cached first-time checks.
 */
package com.lantetor.navmusic.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.lantetor.navmusic.R;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

/**
 * Shows first-run tour guides; each first-time flag is read once and cached per instance.
 */
public class TutorialUtil {
    private Activity activity;
    /**
     * Boxed Boolean so null can mean the preference has not been read yet by this instance.
     */
    private Boolean nowPlayingFirstTime = null;
    private Boolean settingsFirstTime = null;

    public TutorialUtil(Activity activity) {
        this.activity = activity;
    }

    /**
     * The stored flag is cleared as soon as it is checked, so a tour left unfinished is not
     * offered after restart.
     */
    public void displayNowPlayingTutorial(View view) {
        if (isNowPlayingFirstTime(activity)) {
            // Declared final so the anonymous listener below can call cleanUp on this same
            // handler.
            final TourGuide mTutorialHandler = TourGuide.init(activity)
                    .with(TourGuide.Technique.HorizontalLeft);
            // Tooltip and overlay share this listener, so tapping either one moves on to the
            // second step.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    mTutorialHandler.cleanUp();
                    // Step two plays on the method's view, not on the clicked tooltip or overlay.
                    showSecond(view);
                }
            };
            ToolTip toolTip = new ToolTip()
                    .setDescription("Swipe album art to skip song")
                    .setGravity(Gravity.TOP)
                    .setBackgroundColor(activity.getColor(R.color.primary))
                    .setOnClickListener(listener);

            Overlay overlay = new Overlay()
                    .setStyle(Overlay.Style.Circle)
                    .setOnClickListener(listener);

            // The pointer is set to TOP gravity and the tooltip also sits at TOP, so both show
            // above the target view.
            mTutorialHandler.setPointer(new Pointer().setGravity(Gravity.TOP))
                    .setToolTip(toolTip)
                    .setOverlay(overlay)
                    .playOn(view);
        }
    }

    private void showSecond(View view) {
        // Upward animation with the pointer at the bottom, to go with the scroll-up hint.
        final TourGuide mTutorialHandler = TourGuide.init(activity)
                        .with(TourGuide.Technique.VerticalUpward);
        ToolTip toolTip = new ToolTip()
                .setGravity(Gravity.CENTER)
                .setBackgroundColor(activity.getColor(R.color.primary))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tooltip, overlay and pager touch each end this step by calling cleanUp
                        // on the same handler.
                        mTutorialHandler.cleanUp();
                    }
                })
                .setDescription("Scroll up to show more controls");

        Overlay overlay = new Overlay()
                .setStyle(Overlay.Style.Circle)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mTutorialHandler.cleanUp();
                    }
                });

        mTutorialHandler.setPointer(new Pointer().setGravity(Gravity.BOTTOM))
                .setToolTip(toolTip)
                .setOverlay(overlay)
                .playOn(view);


        ((ViewPager) activity.findViewById(R.id.player_album_cover_viewpager)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only a finger-up ends the step, so a swipe in progress is not cut off.
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    try {
                        // The listener stays on the pager after the step ends, so every later
                        // finger-up calls cleanUp again. Any NullPointerException from it is
                        // printed, not thrown.
                        mTutorialHandler.cleanUp();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                // Returning false leaves the touch unconsumed, so the pager still handles the
                // swipe that skips the song.
                return false;
            }
        });
    }

    private boolean isNowPlayingFirstTime(Context context) {
        // After the first read, this instance keeps returning the cached value, so true stays true
        // here even though false has been stored.
        if (nowPlayingFirstTime == null) {
            SharedPreferences preferences = context.getSharedPreferences("first_time",
                    Context.MODE_PRIVATE);
            // A missing key defaults to true, so a fresh install counts as the first time.
            nowPlayingFirstTime = preferences.getBoolean("nowPlayingFirstTime", true);
            if (nowPlayingFirstTime) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("nowPlayingFirstTime", false);
                // apply writes in the background; this call still returns true, since the field
                // already holds the value read.
                editor.apply();
            }
        }
        return nowPlayingFirstTime;
    }

    /**
     * Same pattern as isNowPlayingFirstTime, kept in a separate preference file.
     */
    public boolean isSettingsFirstTime(Context context) {
        if(settingsFirstTime == null) {
            SharedPreferences preferences = context.getSharedPreferences("settings_first_time",
                    Context.MODE_PRIVATE);
            // Uses its own file and key, so it is tracked apart from the now-playing tour. Like
            // that check, the stored flag is cleared on the first read.
            settingsFirstTime = preferences.getBoolean("settingsFirstTime", true);
            if (settingsFirstTime) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("settingsFirstTime", false);
                editor.apply();
            }
        }

        return settingsFirstTime;
    }
}
