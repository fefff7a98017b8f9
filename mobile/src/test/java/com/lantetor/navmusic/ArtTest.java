/*
 * Checks Last.fm art loading against a local server that serves files from a cache folder. The
 * first test adds a coverless album, copies one cover under three names and points the app at the
 * server. It then follows the art into the playback notification, the artist header and an album
 * row. The second test points lookups at a path that answers with errors and collects any uncaught
 * exception. The helper loaded waits for a Glide request and reports what it loaded.
 */
package com.lantetor.navmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bumptech.glide.request.Request;
import com.lantetor.navmusic.activity.MainActivity;
import com.lantetor.navmusiclibrary.activity.SplashActivity;
import com.lantetor.navmusiclibrary.rest.LastFMRestClient;
import com.lantetor.navmusiclibrary.service.MediaPlayerService;
import com.lantetor.navmusiclibrary.util.SettingsUtil;
import com.lantetor.stubs.Host;
import com.lantetor.stubs.LastFmServer;
import com.lantetor.stubs.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Artist and album art: with "Download images" on, the artist header, a cover missing from the folder and the notification's icon come from Last.fm. */
@RunWith(RobolectricTestRunner.class)
public class ArtTest {

    @Test
    public void artistHeaderMissingCoverAndNotificationIconComeFromLastFm() throws Exception {
        MusicFolder.create();
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        MusicFolder.song(new File(music, "Artist B/Album Z/01 Four.mp3"));  // no cover
        // Installed again once Four exists on disk, and the song list below does include it.
        MediaStoreProvider.install();
        File images = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lastfm");
        images.mkdirs();
        // The same Album Y picture serves as both artist images and the missing album cover, so
        // only the file names, which the URLs carry, tell them apart.
        for (String name : new String[]{"Artist A", "Artist B", "Artist B - Album Z"}) {
            Files.copy(new File(music, "Artist B/Album Y/cover.png").toPath(), new File(images, name + ".png").toPath());
        }
        LastFmServer lastFm = LastFmServer.start(images, 0);
        // These settings must come after MusicFolder.create, which turns image downloads off and
        // points Last.fm at a closed port.
        SettingsUtil.SetDownloadImages(RuntimeEnvironment.getApplication(), true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(LastFMRestClient.BASE_URL_SETTING, lastFm.getBaseUrl()).commit();
        try {
            Host host = Host.launch(SplashActivity.class);
            MainActivity main = (MainActivity) host.getActivity();
            RecyclerView list = main.findViewById(R.id.song_list);
            assertEquals("[Four, One, Three, Two]", LibraryTest.texts(list, R.id.song_title).toString());
            // Titles sort alphabetically, so row 0 is Four, the song from the coverless album.
            list.getChildAt(0).performClick();
            host.run();
            MediaPlayerService service = host.getService(MediaPlayerService.class);
            NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
            // Polls up to 100 times at 50 ms, about five seconds, running pending work until the
            // first notification gets a large icon.
            for (int i = 0; i < 100 && shadowOf(manager).getAllNotifications().get(0).getLargeIcon() == null; i++) {
                Thread.sleep(50);
                host.run();
            }
            Notification notification = shadowOf(manager).getAllNotifications().get(0);
            // no local cover, so the icon is the one the lookup brought
            assertNotNull(notification.getLargeIcon());
            // The private field holds the last art URL, and spaces in the file name appear there
            // as %20.
            assertTrue(ReflectionHelpers.<String>getField(service, "lastImageUrl").contains("/images/Artist%20B%20-%20Album%20Z.png"));

            main.findViewById(R.id.navigation_artists).performClick();
            host.run();
            assertEquals("[Artist A, Artist B]", LibraryTest.texts(list, R.id.artist_name).toString());
            // Row 1 is Artist B, whose albums open beneath an artist header.
            list.getChildAt(1).performClick();
            host.run();
            assertEquals("[Album Y, Album Z]", LibraryTest.texts(list, R.id.album_title).toString());
            assertTrue(loaded(host, list.getChildAt(0).findViewById(R.id.header_image)).contains("/images/Artist%20B.png"));
            // With the header at row 0 and Album Y at row 1, Album Z is row 2.
            assertTrue(loaded(host, list.getChildAt(2).findViewById(R.id.album_art)).contains("/images/Artist%20B%20-%20Album%20Z.png"));
        } finally {
            lastFm.stop();
        }
    }

    @Test
    public void artistLookupAnsweredWithAnErrorStatusDoesNotCrash() throws Exception {
        MusicFolder.create();
        LastFmServer lastFm = LastFmServer.start(RuntimeEnvironment.getApplication().getCacheDir(), 0);
        SettingsUtil.SetDownloadImages(RuntimeEnvironment.getApplication(), true);
        // the stand-in's image path answers every lookup with 404 and no body
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(LastFMRestClient.BASE_URL_SETTING, lastFm.getBaseUrl().replace("/2.0/", "/images/")).commit();
        // Any exception that reaches the default handler, from any thread, is collected here
        // instead of ending the run; the finally block puts the previous handler back.
        final List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            Host host = Host.launch(SplashActivity.class);
            MainActivity main = (MainActivity) host.getActivity();
            main.findViewById(R.id.navigation_artists).performClick();
            host.run();
            RecyclerView list = main.findViewById(R.id.song_list);
            assertEquals("[Artist A, Artist B]", LibraryTest.texts(list, R.id.artist_name).toString());
            // A further run lets pending work from the failed lookups execute before the crash
            // list is checked.
            host.run();
            assertEquals("[]", crashes.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
            lastFm.stop();
        }
    }

    /** Waits (bounded) for Glide to fill the image; the model of its request. */
    private static String loaded(Host host, View image) throws InterruptedException {
        // Stops when the view's tag is a finished Glide request, or after 100 polls of 50 ms.
        for (int i = 0; i < 100 && !(image.getTag() instanceof Request && ((Request) image.getTag()).isComplete()); i++) {
            Thread.sleep(50);
            host.run();
        }
        // Reads the request's private model field, the loaded source, which the callers compare
        // with an image URL.
        return String.valueOf(ReflectionHelpers.<Object>getField(image.getTag(), "model"));
    }
}
