/*
 * Drives a now-playing screen inside a bottom sheet: the constructor wires the sheet's fade, and
 * start() fills the album-cover pager, hooks up the buttons and seek bar, and sends the playlist
 * to MediaPlayerService. User actions go to the service as intents. The service's broadcasts come
 * back through musicPlayingReceiver, which updates the shared index, playing, currentPosition and
 * duration fields and then redraws through update(). A Handler on a one-second loop moves the seek
 * bar forward between broadcasts, and unregisterReceiver() stops both the receiver and that loop.
 */
package com.lantetor.navmusic.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lantetor.navmusic.R;
import com.lantetor.navmusiclibrary.adapter.AlbumCoverPagerAdapter;
import com.lantetor.navmusiclibrary.model.Album;
import com.lantetor.navmusiclibrary.model.Song;
import com.lantetor.navmusiclibrary.service.MediaPlayerService;
import com.lantetor.navmusiclibrary.util.DimenHelper;

import java.util.ArrayList;
import java.util.Collections;

public class NowPlayingHelper {
    private Activity activity;
    /**
     * Position of the current song in songs, as last set by start() or a song-changed broadcast;
     * compared with viewPagerPosition to tell which way the user swiped.
     */
    private int index;
    private int viewPagerPosition;
    /**
     * Set when the user starts dragging the pager and cleared at the next idle, so animations
     * started by update() never send a skip action.
     */
    private boolean userDragStarted = true;
    private ArrayList<Song> songs;
    private ArrayList<Album> albums;
    private BottomSheetBehavior bottomSheetBehavior;
    private FrameLayout reveal;
    private FrameLayout background;
    private ViewPager albumViewPager;
    private TextView songTitle;
    private TextView songArtist;
    private ImageView skipPrevious;
    private ImageView skipNext;
    private ImageView fastRewind;
    private ImageView fastForward;
    private ImageView playPause;
    private TextView currentTime;
    private TextView totalTime;
    private SeekBar seekBar;

    /**
     * Playback position and song length in milliseconds, shown as text and used as the seek bar's
     * progress and max.
     */
    private int currentPosition;
    private int duration;
    private Handler seekBarHandler;

    /**
     * Starts true; pause and play broadcasts flip it, and the ticker only advances while it is
     * true.
     */
    private boolean playing = true;
    private boolean receiverRegistered = false;
    /**
     * While true, updateTime() leaves the seek bar's max and progress alone so the thumb is not
     * pulled out from under the user's finger.
     */
    private boolean draggingSeekBar = false;

    /**
     * Only the bottom sheet is set up here; start() must run before any other method, because the
     * views and lists it sets are used everywhere else.
     */
    public NowPlayingHelper(Activity activity) {
        currentPosition = 0;
        duration = 0;

        this.activity = activity;
        initBottomSheet();
    }

    /**
     * The passed lists are kept by reference, so removing nulls also changes the caller's lists; a
     * null list throws here.
     */
    public void start(int index, ArrayList<Song> songs, ArrayList<Album> albums) {
        this.index = index;
        this.songs = songs;
        this.albums = albums;

        //remove null songs and albums from lists
        this.songs.removeAll(Collections.singleton(null));
        this.albums.removeAll(Collections.singleton(null));

        // Order matters: the pager must exist before initPlayerControls() adds its page listener,
        // and seekBar is looked up there before initSeekBar() uses it.
        initAlbumCoverPager();
        initPlayerControls();
        initSeekBar();
        startMediaPlayer();
        update();

        // Registered last, so no broadcast reaches update() before the views and lists are in
        // place.
        registerReceiver();
    }

    /**
     * Sends the whole cleaned playlist, album list and start index to the service in one start
     * intent.
     */
    private void startMediaPlayer() {
        Intent playerIntent = new Intent(activity, MediaPlayerService.class);
        playerIntent.setAction("com.lantetor.navmusic.ACTION_START");
        playerIntent.putParcelableArrayListExtra("com.lantetor.navmusic.EXTRA_PLAYLIST", songs);
        playerIntent.putParcelableArrayListExtra("com.lantetor.navmusic.EXTRA_ALBUMS", albums);
        playerIntent.putExtra("com.lantetor.navmusic.EXTRA_INDEX", index);
        activity.startService(playerIntent);
    }

    private void initBottomSheet() {
        bottomSheetBehavior = BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet));
        final View nowPlayingView = activity.findViewById(R.id.now_playing);
        final View peekView = activity.findViewById(R.id.bottom_peek);

        // The sheet starts collapsed, so only the peek bar is visible at first.
        nowPlayingView.setAlpha(0);
        peekView.setAlpha(1);

        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
            }

            // slideOffset runs from 0 when collapsed to 1 when expanded, e.g. at 0.25 the full
            // view is at alpha 0.25 and the peek bar at 0.75.
            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                //cross-fade the peek view and the full now playing view
                nowPlayingView.setAlpha(slideOffset);
                peekView.setAlpha(1 - slideOffset);
            }
        });
    }

    private void initPlayerControls() {
        songTitle = (TextView) activity.findViewById(R.id.now_playing_title);
        songArtist = (TextView) activity.findViewById(R.id.now_playing_artist);
        currentTime = (TextView) activity.findViewById(R.id.current_time);
        totalTime = (TextView) activity.findViewById(R.id.total_time);
        skipPrevious = (ImageView) activity.findViewById(R.id.skip_previous);
        skipNext = (ImageView) activity.findViewById(R.id.skip_next);
        fastRewind = (ImageView) activity.findViewById(R.id.fast_rewind);
        fastForward = (ImageView) activity.findViewById(R.id.fast_forward);
        playPause = (ImageView) activity.findViewById(R.id.play_pause);
        reveal = (FrameLayout) activity.findViewById(R.id.reveal);
        background = (FrameLayout) activity.findViewById(R.id.background);

        seekBar = (SeekBar) activity.findViewById(R.id.seek_bar);

        // Each button only sends an action to the service; the screen changes later, when the
        // service broadcasts the result.
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendActionToMediaPlayer("com.lantetor.navmusic.ACTION_PAUSE_PLAY");
            }

        });

        skipNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendActionToMediaPlayer("com.lantetor.navmusic.ACTION_NEXT");
            }

        });

        skipPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendActionToMediaPlayer("com.lantetor.navmusic.ACTION_PREVIOUS");
            }

        });

        fastForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendActionToMediaPlayer("com.lantetor.navmusic.ACTION_FAST_FORWARD");
            }

        });

        fastRewind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendActionToMediaPlayer("com.lantetor.navmusic.ACTION_REWIND");
            }

        });

        albumViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                viewPagerPosition = position;
            }

            // Example: index is 3, the user swipes to page 4, the pager goes idle with
            // viewPagerPosition 4, so ACTION_NEXT is sent. A swipe that returns to page 3 sends
            // nothing.
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    userDragStarted = true;
                }

                // A programmatic setCurrentItem goes to idle without passing through dragging, so
                // the flag stays false and no action is sent.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    //don't end up in loop after animation is complete
                    if (userDragStarted) {
                        userDragStarted = false;
                        if (index < viewPagerPosition) {
                            sendActionToMediaPlayer("com.lantetor.navmusic.ACTION_NEXT");
                        } else if (index > viewPagerPosition) {
                            sendActionToMediaPlayer("com.lantetor.navmusic.ACTION_PREVIOUS");
                        }
                    }
                }
            }
        });
    }

    private void initSeekBar() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean userDragged) {
                if (userDragged) {
                    currentPosition = position;
                    draggingSeekBar = true;
                    updateTime();

                    Intent seekToIntent = new Intent(activity, MediaPlayerService.class);
                    seekToIntent.setAction("com.lantetor.navmusic.ACTION_SEEK_TO");
                    seekToIntent.putExtra("com.lantetor.navmusic.EXTRA_POSITION", position);
                    activity.startService(seekToIntent);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                draggingSeekBar = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                draggingSeekBar = false;
            }
        });

        // Calling start() again would otherwise leave a second ticking runnable posted; clearing
        // the handler keeps exactly one loop.
        if (seekBarHandler == null) {
            seekBarHandler = new Handler();
        } else {
            seekBarHandler.removeCallbacksAndMessages(null);
        }

        // Guesses the position between broadcasts: every second, one second is added to the bar's
        // progress, e.g. progress 42000 becomes 43000, which updateTime() then writes back to the
        // bar and labels.
        seekBarHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!draggingSeekBar && playing) {
                    currentPosition = seekBar.getProgress() + 1000;
                    updateTime();
                }

                //continue to update seek bar
                seekBarHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * Draws the current song: colours from its album, title and artist, pager page, play or pause
     * icon, and times. Returns early when the index is outside the list, such as the -1 default.
     */
    private void update() {
        if (songs == null || index < 0 || index >= songs.size()) {
            return;
        }

        Song song = songs.get(index);
        if (song == null) {
            return;
        }
        // The album is looked up in the album list; with no match, the colours from the previous
        // song stay.
        Album album = song.getSongAlbum(albums);

        if (album != null) {
            album.setColorsFromAlbum(activity,
                    reveal,
                    new TextView[]{
                            songArtist,
                            songTitle,
                            currentTime,
                            totalTime},
                    new View[]{background},
                    new ImageView[]{
                            skipPrevious,
                            skipNext,
                            fastRewind,
                            fastForward,
                            playPause
                    },
                    seekBar);
        }


        songArtist.setText(song.getArtist());
        songTitle.setText(song.getTitle());

        // Moves the pager only when it is not already on the song, so a swipe the user just made
        // is not animated again.
        if (index != albumViewPager.getCurrentItem()) {
            //animation enabled
            albumViewPager.setCurrentItem(index, true);
        }

        if (playing) {
            playPause.setImageResource(R.drawable.pause_circle_filled);
        } else {
            playPause.setImageResource(R.drawable.play_circle_filled);
        }

        updateTime();
    }

    /**
     * The labels are always updated, even while dragging, so the current-time text follows the
     * thumb.
     */
    private void updateTime() {
        if (!draggingSeekBar) {
            seekBar.setMax(duration);

            // The animated setProgress overload exists only from API 24 on; older devices jump
            // straight to the value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                seekBar.setProgress(currentPosition, true);
            } else {
                seekBar.setProgress(currentPosition);
            }
        }

        currentTime.setText(TimeStringHelper.MillisecondsToString(currentPosition));
        totalTime.setText(TimeStringHelper.MillisecondsToString(duration));
    }

    private void initAlbumCoverPager() {
        AlbumCoverPagerAdapter albumCoverPagerAdapter = new AlbumCoverPagerAdapter(
                activity,
                songs,
                albums);


        albumViewPager = (ViewPager) activity.findViewById(R.id.player_album_cover_viewpager);
        albumViewPager.setAdapter(albumCoverPagerAdapter);
        albumViewPager.setCurrentItem(index);
        // The pager height is set to the screen width, which makes the cover area square.
        albumViewPager.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DimenHelper.GetScreenWidth(activity)));
    }

    /**
     * Actions that need no extras share this single path to the service.
     */
    private void sendActionToMediaPlayer(String action) {
        Intent intent = new Intent(activity, MediaPlayerService.class);
        intent.setAction(action);
        activity.startService(intent);
    }

    public void registerReceiver() {
        // The flag keeps the receiver from being registered twice and lets unregisterReceiver()
        // skip an unregister that would throw for a receiver that is not registered.
        if (!receiverRegistered) {
            receiverRegistered = true;

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.lantetor.navmusic.ACTION_PLAYED");
            intentFilter.addAction("com.lantetor.navmusic.ACTION_PAUSED");
            intentFilter.addAction("com.lantetor.navmusic.ACTION_SONG_CHANGED");
            activity.registerReceiver(musicPlayingReceiver, intentFilter);
        }
    }

    public void unregisterReceiver() {
        if (receiverRegistered) {
            receiverRegistered = false;
            activity.unregisterReceiver(musicPlayingReceiver);
        }
        // The activity calls this when it is destroyed, so the seek bar's ticking stops too.
        if (seekBarHandler != null) {
            seekBarHandler.removeCallbacksAndMessages(null);
        }
    }

    private final BroadcastReceiver musicPlayingReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "com.lantetor.navmusic.ACTION_PAUSED":
                        //update playing
                        playing = false;
                        update();
                        break;
                    case "com.lantetor.navmusic.ACTION_PLAYED":
                        //update playing
                        playing = true;
                        update();
                        break;
                    case "com.lantetor.navmusic.ACTION_SONG_CHANGED":
                        //update playlist, index, playing state and timing
                        songs = intent.getParcelableArrayListExtra("com.lantetor.navmusic.EXTRA_PLAYLIST");
                        index = intent.getIntExtra("com.lantetor.navmusic.EXTRA_INDEX", -1);
                        playing = intent.getBooleanExtra("com.lantetor.navmusic.EXTRA_PLAYING", false);
                        currentPosition = intent.getIntExtra("com.lantetor.navmusic.EXTRA_POSITION", 0);
                        duration = intent.getIntExtra("com.lantetor.navmusic.EXTRA_DURATION", 0);

                        // A missing index extra gives -1, which skips the redraw but still keeps
                        // the new playing state and times.
                        if (index > -1) {
                            update();
                        }
                        break;
                }
            }
        }
    };
}
