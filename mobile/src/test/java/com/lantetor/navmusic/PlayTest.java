package com.lantetor.navmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lantetor.navmusic.activity.MainActivity;
import com.lantetor.navmusiclibrary.activity.SplashActivity;
import com.lantetor.navmusiclibrary.service.MediaPlayerService;
import com.lantetor.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tapping a song plays it; the bottom sheet shows it and its controls act on the player.
 * (Swiping the cover is not covered: under Robolectric the cover pager's scroll does not follow
 * its pages, so a drag starts from the wrong place.) */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    private MainActivity main;
    private Host host;

    @Test
    public void songPlaysAndControlsActOnPlayer() throws Exception {
        RecyclerView list = launch();
        assertEquals("[One, Three, Two]", LibraryTest.texts(list, R.id.song_title).toString());
        list.getChildAt(2).performClick();
        host.run();

        MediaPlayerService service = host.getService(MediaPlayerService.class);
        assertTrue(service.getPlaying());
        // the user pulls the sheet up: the full now-playing view fades in over the peek
        BottomSheetBehavior.from(main.findViewById(R.id.bottom_sheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
        frame();
        assertEquals(1f, main.findViewById(R.id.now_playing).getAlpha(), 0.01f);
        assertEquals(0f, main.findViewById(R.id.bottom_peek).getAlpha(), 0.01f);
        assertSheet("Two", "Artist A", null, "1:00");
        ViewPager covers = main.findViewById(R.id.player_album_cover_viewpager);
        assertEquals(3, covers.getAdapter().getCount());

        assertEquals(2, covers.getCurrentItem());
        ImageView playPause = main.findViewById(R.id.play_pause);
        assertEquals(R.drawable.pause_circle_filled, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        tap(R.id.play_pause);
        assertFalse(service.getPlaying());
        assertEquals(R.drawable.play_circle_filled, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        SeekBar seekBar = main.findViewById(R.id.seek_bar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 40000, true);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        host.run();
        assertSheet("Two", "Artist A", "0:40", "1:00");
        tap(R.id.fast_forward);
        requestUpdate();
        assertSheet("Two", "Artist A", "0:55", "1:00");
        tap(R.id.fast_rewind);
        requestUpdate();
        assertSheet("Two", "Artist A", "0:40", "1:00");
        tap(R.id.play_pause);
        assertTrue(service.getPlaying());

        tap(R.id.skip_next);
        frame();
        assertSheet("One", "Artist A", null, "1:00");
        assertEquals(0, covers.getCurrentItem());
        tap(R.id.skip_previous);
        frame();
        assertSheet("Two", "Artist A", null, "1:00");
        assertEquals(2, covers.getCurrentItem());

        assertTrue(service.getPlaying());

        // the screen goes away: its seek bar no longer ticks
        main.finish();
        host.run();
        int progress = seekBar.getProgress();
        host.advance(3000);
        assertEquals(progress, seekBar.getProgress());
    }

    @Test
    public void albumSongPlaysAndTheAlbumListKeepsItsHeader() throws Exception {
        RecyclerView list = launch();
        tap(R.id.navigation_albums);
        LibraryTest.texts(list, R.id.album_title);
        list.getChildAt(0).performClick();
        host.run();
        assertEquals("[One, Two]", LibraryTest.texts(list, R.id.song_title).toString());
        list.getChildAt(2).performClick();
        host.run();
        assertSheet("Two", "Artist A", null, "1:00");
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("[Album X]", LibraryTest.texts(list, R.id.header_text).toString());
        assertEquals("[One, Two]", LibraryTest.texts(list, R.id.song_title).toString());
    }

    /** Opens the library on the test Music folder; its list. */
    private RecyclerView launch() throws Exception {
        MusicFolder.create();
        host = Host.launch(SplashActivity.class);
        main = (MainActivity) host.getActivity();
        return main.findViewById(R.id.song_list);
    }

    /**
     * Robolectric's MediaPlayer reports the old position until a seek completes (a device reports
     * the target), so the sheet is brought up to date the way the service offers.
     */
    private void requestUpdate() {
        main.startService(new Intent(main, MediaPlayerService.class).setAction(MediaPlayerService.ACTION_REQUEST_UPDATE));
        host.run();
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
        host.run();
    }

    /** Time passes and the screen draws, so the cover pager's scroll settles. */
    private void frame() {
        host.advance(700);
        View screen = main.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        host.run();
    }

    private void assertSheet(String title, String artist, String current, String total) {
        assertEquals(title, ((TextView) main.findViewById(R.id.now_playing_title)).getText().toString());
        assertEquals(artist, ((TextView) main.findViewById(R.id.now_playing_artist)).getText().toString());
        if (current != null) {
            assertEquals(current, ((TextView) main.findViewById(R.id.current_time)).getText().toString());
        }
        assertEquals(total, ((TextView) main.findViewById(R.id.total_time)).getText().toString());
    }
}
