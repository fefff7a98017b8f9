/*
 * Builds the now-playing screen. Play, skip and rewind send action intents to MediaPlayerService,
 * and the volume buttons step STREAM_MUSIC by one and show or refresh a VolumeFragment overlay.
 * update, given a title, artist and playlist index, sets the texts, pages the album-cover
 * ViewPager and recolors the screen from the album art. Colors come from the cached album bitmap,
 * from a 100x100 bitmap loaded by Glide, or from the default resources when there is no album.
 * Outside ambient mode the recolor runs a circular reveal and an icon tint animation together. The
 * host must be MainActivity, for songUtil and isAmbient.
 */
package com.lantetor.navmusic.ui.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.kabouzeid.appthemehelper.util.ColorUtil;
import com.lantetor.navmusic.App;
import com.lantetor.navmusic.R;
import com.lantetor.navmusiclibrary.model.Album;
import com.lantetor.navmusic.model.Song;
import com.lantetor.navmusic.service.MediaPlayerService;
import com.lantetor.navmusic.ui.activity.MainActivity;
import com.lantetor.navmusic.util.NavColorUtil;
import com.lantetor.navmusic.util.SongUtil;

import java.util.ArrayList;

public class NowPlayingFragment extends Fragment {

    private ImageButton playPause;
    private ImageButton skipForward;
    private ImageButton skipBack;
    private ImageButton volumeUp;
    private ImageButton volumeDown;
    private ImageView playPauseColor;
    private TextView nowPlayingSongTitle;
    private TextView nowPlayingArtist;
    private ViewPager viewPager;
    private PlayerAlbumCoverFragment playerAlbumCoverFragment;
    /**
     * Public and rewritten by every setColors call, so it holds the default accent until the first
     * recolor and the album-derived accent after that.
     */
    public int accentColor;
    /**
     * The last overlay added by openVolumeView; it is reused while the overlay's seek bar can
     * still be found.
     */
    private VolumeFragment volumeFragment;
    private View view;
    private ScrollView scrollView;
    private View nowPlayingLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_now_playing, container, false);
        // Starts fully transparent; fadeIn animates it to opaque.
        view.setAlpha(0);
        nowPlayingSongTitle = view.findViewById(R.id.nowPlayingSongTitle);
        nowPlayingArtist = view.findViewById(R.id.nowPlayingArtist);
        nowPlayingLayout = view.findViewById(R.id.now_playing_frame_layout);

        skipBack = view.findViewById(R.id.skipBack);
        skipForward = view.findViewById(R.id.skipForward);
        playPause = view.findViewById(R.id.playPause);
        volumeDown = view.findViewById(R.id.volumeDown);
        volumeUp = view.findViewById(R.id.volumeUp);

        // The child cover fragment is looked up from the inflated layout, and its pager is kept so
        // update can page it.
        playerAlbumCoverFragment = (PlayerAlbumCoverFragment) getChildFragmentManager().findFragmentById(R.id.albumArtFragment);
        viewPager = playerAlbumCoverFragment.getViewPager();
        // The cover is as tall as the screen is wide, so the controls below it scroll into view
        // on any watch screen.
        playerAlbumCoverFragment.getView().getLayoutParams().height = getResources().getDisplayMetrics().widthPixels;

        scrollView = view.findViewById(R.id.now_playing_view);

        final AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Read once; volume up clamps to it.
        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        //region Media Button Actions
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendActionToMediaPlayer("com.lantetor.navmusic.ACTION_PAUSE_PLAY");
            }
        });

        skipForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendActionToMediaPlayer("com.lantetor.navmusic.ACTION_FAST_FORWARD");
            }
        });

        skipBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendActionToMediaPlayer("com.lantetor.navmusic.ACTION_REWIND");
            }
        });

        volumeUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // At the maximum, for example 15 of 15, the volume stays put but the overlay is
                // still shown or refreshed. Flags 0 keeps the system volume panel hidden.
                if (volume < maxVolume)
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume + 1, 0);
                openVolumeView();

            }
        });

        volumeDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // At 0 nothing changes, so the volume never goes negative, but the overlay is
                // still shown.
                if (volume > 0)
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume - 1, 0);
                openVolumeView();
            }
        });

        //endregion

        return view;
    }

    /**
     * startService delivers the action to the service and starts the service if it is not running.
     */
    private void sendActionToMediaPlayer(String action) {
        Intent intent = new Intent(getContext(), MediaPlayerService.class);
        intent.setAction(action);
        getContext().startService(intent);
    }

    private void openVolumeView() {
        // A volume_seek view under this fragment's view decides between adding a new
        // VolumeFragment to the nowPlayingFragment container and refreshing the one kept in
        // volumeFragment.
        if (view.findViewById(R.id.volume_seek) == null) {
            FragmentManager fragmentManager = getActivity().getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            volumeFragment = new VolumeFragment();
            fragmentTransaction.add(R.id.nowPlayingFragment, volumeFragment);
            fragmentTransaction.commit();
        } else {
            volumeFragment.updateVolume();
        }
    }

    /**
     * Shows the pause icon while playing and the play icon while paused.
     */
    public void updatePlayButton(boolean isPlaying) {
        if (isPlaying) {
            this.playPause.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_pause_circle_filled_white_36dp, null));
        } else {
            this.playPause.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_play_circle_filled_white_36dp, null));
        }
    }

    /**
     * index points into songUtil's playlist and is also the page the cover ViewPager moves to. If
     * the host cast fails, the recolor is skipped but the texts and pager are still updated.
     */
    public void update(String songTitle, String artist, int index) {
        // Change the player's theme based on album art
        SongUtil songUtil = ((MainActivity) getContext()).songUtil;

        try {
            Song nowPlaying = songUtil.getPlaylist().get(index);
            ArrayList<Album> allAlbums  = songUtil.getAlbums();

            Album ref = nowPlaying.getSongAlbum(allAlbums);

            if(ref != null) {
                Bitmap b = nowPlaying.getSongAlbum(allAlbums).getBitmap();
                // The Glide load finishes later, so setColors runs asynchronously here and
                // synchronously in the other two branches.
                if(b == null) {
                    // This bitmap is not cached yet, download it and then set the colors on the done
                    // method of the target.
                    Glide.with(App.getAppContext())
                            .asBitmap()
                            .load(ref.getImageUrl())
                            .into(new SimpleTarget<Bitmap>(100,100) {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    setColors(resource);
                                }
                            });
                }
                else {
                    setColors(b);
                }
            }
            else {
                setColors(null);
            }

        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        nowPlayingArtist.setText(artist);
        nowPlayingSongTitle.setText(songTitle);

        // Update ViewPager
        if (index != viewPager.getCurrentItem()) {
            viewPager.setCurrentItem(index, true);
        }
    }

    /**
     * A null bitmap leaves the resource primary and accent colors; otherwise getMatchingColors
     * returns the primary color at index 0 and the accent at index 1.
     */
    private void setColors(Bitmap b) {

        int primaryColor = ContextCompat.getColor(getContext(), R.color.primary);
        accentColor = ContextCompat.getColor(getContext(), R.color.accent);

        if(b != null) {

            // We have a bitmap here, so grab the colors and set matching colors.
            int[] colors = NavColorUtil.getMatchingColors(NavColorUtil.generatePalette(b), new int[] {primaryColor, accentColor});
            primaryColor = colors[0];
            accentColor = colors[1];

        }

        // In ambient mode nothing is redrawn, though accentColor has already been updated above.
        if (!((MainActivity) getContext()).isAmbient()) {
            // Reveal animation
            final View revealView = getActivity().findViewById(R.id.reveal);
            final int finalColor = primaryColor;
            // The radius is 1.2 times the larger side, so a reveal from the center covers the
            // corners. For a 400x400 view that is 480 px, against a half-diagonal of about 283 px.
            final float finalRadius = Math.max(revealView.getWidth(), revealView.getHeight()) * 1.2f;
            revealView.setVisibility(View.VISIBLE);
            revealView.setBackgroundColor(primaryColor);

            final int cx = revealView.getWidth() / 2;
            final int cy = revealView.getHeight() / 2;

            revealView.setBackgroundColor(primaryColor);

            // runOnUiThread runs the block at once when already on the UI thread and posts it
            // otherwise.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Animator anim = ViewAnimationUtils.createCircularReveal(revealView, cx, cy, 0, finalRadius);
                    anim.start();
                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // Set the player's background color
                            nowPlayingLayout.setBackgroundColor(finalColor);
                            // Hides the reveal overlay once the layout underneath already has the
                            // final color, so the swap is not visible.
                            revealView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });

                    // Starts from the artist text's current color, so back-to-back updates blend
                    // from the previous accent. It uses the reveal's duration so both animations
                    // end together.
                    ValueAnimator animateIcons = ValueAnimator.ofArgb(nowPlayingArtist.getCurrentTextColor(), accentColor);
                    animateIcons.setDuration(anim.getDuration());
                    animateIcons.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            // Animate colors on the icons
                            int newColor = (int) valueAnimator.getAnimatedValue();
                            skipBack.setColorFilter(newColor, PorterDuff.Mode.MULTIPLY);
                            skipForward.setColorFilter(newColor, PorterDuff.Mode.MULTIPLY);
                            volumeDown.setColorFilter(newColor, PorterDuff.Mode.MULTIPLY);
                            volumeUp.setColorFilter(newColor, PorterDuff.Mode.MULTIPLY);

                            nowPlayingArtist.setTextColor(newColor);

                            // Alpha is removed only for the play button and title, making them
                            // fully opaque, while the other icons and the artist text keep the
                            // animated alpha.
                            newColor = ColorUtil.stripAlpha(newColor);
                            playPause.setColorFilter(newColor, PorterDuff.Mode.MULTIPLY);

                            nowPlayingSongTitle.setTextColor(newColor);

                        }
                    });
                    animateIcons.start();
                }
            });
        }
    }

    public void fadeOut() {
        if (getView() != null) {
            // The 250 ms fade uses the view's shared property animator; setListener(null) clears
            // any listener left on it by an earlier animation.
            getView().animate().alpha(0f).setDuration(250).setListener(null);
        }
    }

    public void fadeIn() {
        if (getView() != null) {
            getView().animate().alpha(1f).setDuration(250).setListener(null);
        }
    }

    public ScrollView getScrollView() {
        return scrollView;
    }
}
