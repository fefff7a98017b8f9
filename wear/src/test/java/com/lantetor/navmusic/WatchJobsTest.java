package com.lantetor.navmusic;

import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import com.lantetor.navmusic.ui.activity.MainActivity;
import com.lantetor.stubs.Host;
import com.lantetor.stubs.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The watch's jobs, run from the launcher on a small Music folder: Alpha has the albums First
 * (two songs) and Second, Beta the album Third; each album folder has a cover.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchJobsTest {

    private Host host;

    @Before
    public void setUp() throws IOException {
        song("Alpha/First/01 One.mp3");
        song("Alpha/First/02 Two.mp3");
        song("Alpha/Second/01 Three.mp3");
        song("Beta/Third/01 Four.mp3");
        cover("Alpha/First", 0xFFFF0000);
        cover("Alpha/Second", 0xFF00FF00);
        cover("Beta/Third", 0xFF0000FF);
        // Last.fm lookups go to a closed port on the loopback address.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("lastfm_base_url", "http://127.0.0.1:9/").commit();
    }

    static File song(String path) throws IOException {
        File file = new File(MediaStoreProvider.musicDirectory(), path);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(640000); // 40 s at 128 kbit/s
        }
        return file;
    }

    static void cover(String folder, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(new File(MediaStoreProvider.musicDirectory(), folder + "/cover.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private MainActivity launch() {
        MediaStoreProvider.install();
        host = Host.launch();
        return (MainActivity) host.getActivity();
    }

    private RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.song_list);
    }

    @Test
    public void w1_splashLoadsTheMusicFolderAndOpensMain() {
        MainActivity main = launch();
        assertEquals(1, host.getActivities().size());
        assertEquals(4, main.songUtil.getSongs().size());
        assertEquals(3, main.songUtil.getAlbums().size());
        assertEquals(2, main.songUtil.getArtists().size());
        assertEquals(2, main.songUtil.getFolders().size());
        // The first list is the albums.
        assertEquals(3, list(main).getAdapter().getItemCount());
    }
}
