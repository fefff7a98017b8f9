/*
 * Robolectric tests that drive MediaPlayerService through the app's screen, its notification
 * actions and the system side of its media session. Each test first calls launch, which sets host
 * and main; play then taps a Songs row and returns the running service. The call and seek helpers
 * invoke the session's system-facing stub by reflection, standing in for controllers such as a
 * headset or lock screen. The notification helper fails unless exactly one notification is posted,
 * and released tells whether a session has lost its callback.
 */
package com.lantetor.navmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lantetor.navmusic.activity.MainActivity;
import com.lantetor.navmusiclibrary.activity.SplashActivity;
import com.lantetor.navmusiclibrary.model.Song;
import com.lantetor.navmusiclibrary.model.SongLibrary;
import com.lantetor.navmusiclibrary.service.MediaPlayerService;
import com.lantetor.navmusiclibrary.util.SettingsUtil;
import com.lantetor.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The service's notification and actions; stop saves queue and position; play without a player resumes. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    /**
     * Set by launch and needed by play. Every action in these tests is followed by host.run()
     * before its result is checked.
     */
    private Host host;
    /**
     * Cast from the host's activity, so the splash screen must already have moved on to
     * MainActivity when launch reads it.
     */
    private MainActivity main;

    /** Opens the library on the test Music folder. */
    private void launch() throws Exception {
        // Must come before Host.launch, because the splash screen reads the Music folder as soon
        // as it is created.
        MusicFolder.create();
        host = Host.launch(SplashActivity.class);
        main = (MainActivity) host.getActivity();
    }

    /** Taps the song in the given row of the Songs list [One, Three, Two]; the service that plays it. */
    private MediaPlayerService play(int row) {
        RecyclerView list = main.findViewById(R.id.song_list);
        LibraryTest.texts(list, R.id.song_title);
        // The row is a child index of the RecyclerView: 0 is One, 1 is Three and 2 is Two.
        list.getChildAt(row).performClick();
        host.run();
        // Read after host.run(), so the service that the tap starts is already running.
        return host.getService(MediaPlayerService.class);
    }

    @Test
    public void notificationActionsStopSavesAndPlayResumes() throws Exception {
        launch();
        MediaPlayerService service = play(2);

        Notification notification = notification(main);
        assertEquals("Two", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Artist A", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The indices used below depend on this order: 0 is Skip Back, 1 is Pause or Play, and 2
        // is Skip Forward.
        assertEquals("[Skip Back, Pause, Skip Forward]", titles(notification).toString());
        notification.actions[1].actionIntent.send();
        host.run();
        assertFalse(service.getPlaying());
        assertEquals("[Skip Back, Play, Skip Forward]", titles(notification(main)).toString());
        // Skip Forward from Two, at index 2 of [One, Three, Two], wraps to index 0 and gives One.
        // The saved index 0 checked later follows from this.
        notification(main).actions[2].actionIntent.send();
        host.run();
        assertEquals("One", notification(main).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Starts playing again, so the seek that follows acts on a playing song and the next press
        // of action 1 pauses it.
        notification(main).actions[1].actionIntent.send();
        host.run();

        SeekBar seekBar = main.findViewById(R.id.seek_bar);
        // A drag is simulated as progress 40000 ms from the user, followed by the end of tracking.
        // This is the 0:40 position that stop later saves.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 40000, true);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        host.run();
        notification(main).actions[1].actionIntent.send();  // pause at 0:40
        host.run();
        // Kept so it can be checked as released once a new session replaces it.
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");

        // The stop action arrives as a start intent. Afterwards the service must be gone, and the
        // saved state must hold the queue [One, Three, Two], index 0 (One) and position 40000.
        main.startService(new Intent(main, MediaPlayerService.class).setAction(MediaPlayerService.ACTION_STOP));
        host.run();
        assertNull(host.getService(MediaPlayerService.class));
        SongLibrary saved = SettingsUtil.GetLastSongState(main);
        List<String> queue = new ArrayList<>();
        for (Song song : saved.getPlaylist()) {
            queue.add(song.getTitle());
        }
        assertEquals("[One, Three, Two]", queue.toString());
        assertEquals(0, saved.getIndex());
        assertEquals(40000, saved.getLastPosition());

        // a controller (headset, lock screen) presses play: the system calls the session
        Object systemSide = ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
        // during a call the audio focus is refused: nothing plays
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // The first onPlay below therefore gets no audio focus and must not start playing. The
        // second request is granted.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        call(systemSide, "onPlay");
        host.run();
        assertFalse(service.getPlaying());
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        call(systemSide, "onPlay");
        host.run();
        // With no running service, this play resumes the saved song One.
        assertTrue(service.getPlaying());
        assertEquals("One", notification(main).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("One", ((TextView) main.findViewById(R.id.now_playing_title)).getText().toString());
        // the new session replaced the old one, which is released
        assertTrue(released(session));
    }

    @Test
    public void buttonsSkipOnceAndPlayGoesOnWhereTheUserLeft() throws Exception {
        launch();
        MediaPlayerService service = play(0);
        // Kept so the test can check that it reaches END once the skip has replaced it.
        MediaPlayer first = ReflectionHelpers.getField(service, "mediaPlayer");
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");
        // Methods on this stub take the place of calls from a system controller.
        Object systemSide = ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");

        // a headset's next button: one press, one song on; the old player is released
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // A single press sends ACTION_DOWN and then ACTION_UP. Starting from One, the expected
            // title Three shows that the pair moved the queue by one song, not by two.
            ReflectionHelpers.callInstanceMethod(systemSide, "onMediaButton",
                    ReflectionHelpers.ClassParameter.from(String.class, "com.android.systemui"),
                    ReflectionHelpers.ClassParameter.from(int.class, 1),
                    ReflectionHelpers.ClassParameter.from(int.class, 1000),
                    ReflectionHelpers.ClassParameter.from(Intent.class, new Intent(Intent.ACTION_MEDIA_BUTTON)
                            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_NEXT))),
                    ReflectionHelpers.ClassParameter.from(int.class, 0),
                    ReflectionHelpers.ClassParameter.from(ResultReceiver.class, null));
        }
        host.run();
        assertEquals("Three", ((TextView) main.findViewById(R.id.now_playing_title)).getText().toString());
        // END is the state the shadow player enters when it is released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // a short focus loss (a notification sound) pauses; play goes on from there
        MediaPlayer player = ReflectionHelpers.getField(service, "mediaPlayer");
        // Lets the position checked after the focus loss be above 0.
        host.advance(10000);
        // Called directly, as the AudioManager would call the focus listener.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        int paused = player.getCurrentPosition();
        assertTrue(paused > 0);
        // Here the toggle resumes play, and the position must be within 1000 ms of where the loss
        // paused it.
        main.startService(new Intent(main, MediaPlayerService.class).setAction(MediaPlayerService.ACTION_PAUSE_PLAY));
        host.run();
        assertEquals(paused, player.getCurrentPosition(), 1000);

        // paused, a controller seeks to 0:40: play starts there
        main.startService(new Intent(main, MediaPlayerService.class).setAction(MediaPlayerService.ACTION_PAUSE_PLAY));
        host.run();
        seek(host, systemSide, 40000);
        main.startService(new Intent(main, MediaPlayerService.class).setAction(MediaPlayerService.ACTION_PAUSE_PLAY));
        host.run();
        assertTrue(service.getPlaying());
        assertEquals(40000, player.getCurrentPosition(), 1000);

        // after a lasting focus loss the player is gone; a seek changes nothing
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        seek(host, systemSide, 20000);
        assertFalse(service.getPlaying());
    }

    @Test
    public void startWithoutIndexStopsAndReleasesThePlayer() throws Exception {
        launch();
        // Carries a playlist and albums but no index, which is the case this test covers.
        Intent queueOnly = new Intent(main, MediaPlayerService.class).setAction(MediaPlayerService.ACTION_START)
                .putParcelableArrayListExtra(MediaPlayerService.EXTRA_PLAYLIST, main.getIntent().getParcelableArrayListExtra("Songs"))
                .putParcelableArrayListExtra(MediaPlayerService.EXTRA_ALBUMS, main.getIntent().getParcelableArrayListExtra("Albums"));
        // Sent while no service runs: the service must not be left running.
        main.startService(queueOnly);
        host.run();
        assertNull(host.getService(MediaPlayerService.class));

        MediaPlayerService service = play(0);
        assertTrue(service.getPlaying());
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");
        // The same intent while playing stops the service, releases its session and abandons audio
        // focus.
        main.startService(queueOnly);
        host.run();
        assertNull(host.getService(MediaPlayerService.class));
        assertFalse(service.getPlaying());
        assertTrue(released(session));
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // The service itself is the audio focus listener that gets abandoned.
        assertEquals(service, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    /** The system side of the session calls the named transport method. */
    private static void call(Object systemSide, String method) {
        // Reflection matches the argument types exactly, so the String and the two ints must fit
        // the stub method's parameters, or the lookup fails.
        ReflectionHelpers.callInstanceMethod(systemSide, method,
                ReflectionHelpers.ClassParameter.from(String.class, "com.android.systemui"),
                ReflectionHelpers.ClassParameter.from(int.class, 1),
                ReflectionHelpers.ClassParameter.from(int.class, 1000));
    }

    /**
     * Same leading arguments as call, plus a long position in milliseconds. The host is run before
     * returning, so the seek has taken effect.
     */
    private static void seek(Host host, Object systemSide, long position) {
        ReflectionHelpers.callInstanceMethod(systemSide, "onSeekTo",
                ReflectionHelpers.ClassParameter.from(String.class, "com.android.systemui"),
                ReflectionHelpers.ClassParameter.from(int.class, 1),
                ReflectionHelpers.ClassParameter.from(int.class, 1000),
                ReflectionHelpers.ClassParameter.from(long.class, position));
        host.run();
    }

    /** A released session has no callback left. */
    private static boolean released(MediaSessionCompat session) {
        return ReflectionHelpers.getField(session.getMediaSession(), "mCallback") == null;
    }

    private static Notification notification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Each call fetches the list again, because the service replaces its notification after
        // each action.
        assertEquals(1, all.size());
        return all.get(0);
    }

    /**
     * Returns the titles in action order, which the order checks in the test compare as a string.
     */
    private static List<String> titles(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }
}
