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
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** M4: the service's notification and actions; stop saves queue and position; play without a player resumes. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    @Test
    public void notificationActionsStopSavesAndPlayResumes() throws Exception {
        MusicFolder.create();
        Host host = Host.launch(SplashActivity.class);
        MainActivity main = (MainActivity) host.getActivity();
        RecyclerView list = main.findViewById(R.id.song_list);
        LibraryTest.texts(list, R.id.song_title);
        list.getChildAt(2).performClick();
        host.run();
        MediaPlayerService service = host.getService(MediaPlayerService.class);

        Notification notification = notification(main);
        assertEquals("Two", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Artist A", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("[Skip Back, Pause, Skip Forward]", titles(notification).toString());
        notification.actions[1].actionIntent.send();
        host.run();
        assertFalse(service.getPlaying());
        assertEquals("[Skip Back, Play, Skip Forward]", titles(notification(main)).toString());
        notification(main).actions[2].actionIntent.send();
        host.run();
        assertEquals("One", notification(main).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        notification(main).actions[1].actionIntent.send();
        host.run();

        SeekBar seekBar = main.findViewById(R.id.seek_bar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 40000, true);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        host.run();
        notification(main).actions[1].actionIntent.send();  // pause at 0:40
        host.run();
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");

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
        ReflectionHelpers.callInstanceMethod(systemSide, "onPlay",
                ReflectionHelpers.ClassParameter.from(String.class, "com.android.systemui"),
                ReflectionHelpers.ClassParameter.from(int.class, 1),
                ReflectionHelpers.ClassParameter.from(int.class, 1000));
        host.run();
        assertTrue(service.getPlaying());
        assertEquals("One", notification(main).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("One", ((TextView) main.findViewById(R.id.now_playing_title)).getText().toString());
    }

    private static Notification notification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static List<String> titles(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }
}
