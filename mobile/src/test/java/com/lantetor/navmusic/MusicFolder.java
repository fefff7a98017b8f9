package com.lantetor.navmusic;

import android.os.Environment;
import android.preference.PreferenceManager;

import com.lantetor.navmusiclibrary.rest.LastFMRestClient;
import com.lantetor.navmusiclibrary.util.SettingsUtil;
import com.lantetor.stubs.MediaStoreProvider;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;

import javax.imageio.ImageIO;

/** Test library: Artist A / Album X (One, Two; red cover), Artist B / Album Y (Three; blue cover); 60 s each. */
final class MusicFolder {

    static void create() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        song(new File(music, "Artist A/Album X/01 One.mp3"));
        song(new File(music, "Artist A/Album X/02 Two.mp3"));
        song(new File(music, "Artist B/Album Y/01 Three.mp3"));
        // local covers: an album without one is looked up on Last.fm
        cover(new File(music, "Artist A/Album X/cover.png"), 0xC62828);
        cover(new File(music, "Artist B/Album Y/cover.png"), 0x1565C0);
        MediaStoreProvider.install();
        // Last.fm is not reachable here: no artist lookups, and any other lookup goes to a closed loopback port
        SettingsUtil.SetDownloadImages(RuntimeEnvironment.getApplication(), false);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(LastFMRestClient.BASE_URL_SETTING, "http://127.0.0.1:9/").commit();
    }

    private static void cover(File file, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 256; i++) {
            image.setRGB(i % 16, i / 16, rgb);
        }
        ImageIO.write(image, "png", file);
    }

    static void song(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(60 * 16000);  // 60 s at the 128 kbit/s the MediaStore stand-in assumes
        }
    }
}
