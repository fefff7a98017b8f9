/*
 * Launches from the splash screen on the test Music folder and walks the tabs: the song list,
 * album drill-down into songs and artist drill-down into albums. Each step checks the selected
 * tab, the header text and the rows. The helper texts lays the list out and reads one view's text
 * from each shown row.
 */
package com.lantetor.navmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lantetor.navmusic.activity.MainActivity;
import com.lantetor.navmusiclibrary.activity.SplashActivity;
import com.lantetor.stubs.Host;
import com.lantetor.stubs.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The splash loads the Music folder; Songs, Albums and Artists tabs, each with its word, and drill-down. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void splashOpensLibraryAndTabsDrillDown() throws Exception {
        MusicFolder.create();
        Host host = Host.launch(SplashActivity.class);
        MainActivity main = (MainActivity) host.getActivity();
        // Only one activity is left once the library is open.
        assertEquals(1, host.getActivities().size());
        RecyclerView list = main.findViewById(R.id.song_list);
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        assertEquals("[Songs, Albums, Artists, Playlists]", Start.visibleTexts(navigation).toString());

        // Sorted by title the rows are One, Three, Two, so the artist column reads A, B, A.
        assertEquals("[One, Three, Two]", texts(list, R.id.song_title).toString());
        assertEquals("[Artist A, Artist B, Artist A]", texts(list, R.id.song_artist).toString());

        main.findViewById(R.id.navigation_albums).performClick();
        host.run();
        assertEquals("[Album X, Album Y]", texts(list, R.id.album_title).toString());
        list.getChildAt(0).performClick();
        host.run();
        // Opening an album switches the bottom bar to Songs and shows Album X as a header above
        // its two songs.
        assertEquals(R.id.navigation_songs, navigation.getSelectedItemId());
        assertEquals("[Album X]", texts(list, R.id.header_text).toString());
        assertEquals("[One, Two]", texts(list, R.id.song_title).toString());

        main.findViewById(R.id.navigation_artists).performClick();
        host.run();
        assertEquals("[Artist A, Artist B]", texts(list, R.id.artist_name).toString());
        list.getChildAt(1).performClick();
        host.run();
        assertEquals(R.id.navigation_albums, navigation.getSelectedItemId());
        assertEquals("[Artist B]", texts(list, R.id.header_text).toString());
        assertEquals("[Album Y]", texts(list, R.id.album_title).toString());
        // A list opened under a header gets no top padding for the status bar.
        assertTrue(list.getPaddingTop() == 0);
    }

    /** The texts of the given view in each shown row, top to bottom. */
    static List<String> texts(RecyclerView list, int id) {
        // Measuring and laying out in a 480 by 800 box makes the list create and bind its rows, so
        // only the rows that fit are read.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            // Rows without this view, such as a header when reading titles, are skipped.
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }
}
