/*
 * Robolectric tests that pin down library rules against the application context. Complication ids
 * and the last song state are written through the context's preferences and read back. Folder and
 * the cursor factories turn hand-built rows into model objects. A MockWebServer on loopback, whose
 * URL and key are stored in preferences before the client is built, stands in for Last.fm. The
 * exact-array assertions assume that no complication ids are stored when a test starts.
 */
package com.lantetor.navmusiclibrary;

import android.content.Context;
import android.database.MatrixCursor;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.lantetor.navmusiclibrary.model.Album;
import com.lantetor.navmusiclibrary.model.Artist;
import com.lantetor.navmusiclibrary.model.Folder;
import com.lantetor.navmusiclibrary.model.Song;
import com.lantetor.navmusiclibrary.model.SongLibrary;
import com.lantetor.navmusiclibrary.rest.LastFMRestClient;
import com.lantetor.navmusiclibrary.rest.model.LastFmAlbum;
import com.lantetor.navmusiclibrary.rest.model.LastFmArtist;
import com.lantetor.navmusiclibrary.util.ComplicationHelper;
import com.lantetor.navmusiclibrary.util.LastFMUtil;
import com.lantetor.navmusiclibrary.util.SettingsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Robolectric supplies MatrixCursor, ImageView and shared preferences on the plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void complicationIdListsMoveReaddedIdsToTheEndAndStayApart() {
        // After 3, 7, 3 the list is [7, 3]: re-adding 3 drops its earlier entry and appends it, so
        // no id is stored twice.
        ComplicationHelper.addId(context, 3);
        ComplicationHelper.addId(context, 7);
        ComplicationHelper.addId(context, 3);
        // Play/pause ids live in a separate list, so 9 never shows up in getIds.
        ComplicationHelper.addPlayPauseId(context, 9);
        assertArrayEquals(new int[]{7, 3}, ComplicationHelper.getIds(context));
        assertArrayEquals(new int[]{9}, ComplicationHelper.getPlayPauseIds(context));

        ComplicationHelper.removeId(context, 7);
        ComplicationHelper.removeId(context, 3);
        // Removing an id that is not stored (4) leaves the list as it was, still [9].
        ComplicationHelper.removePlayPauseId(context, 4);
        // Once every id is removed, getIds gives an empty array rather than null.
        assertArrayEquals(new int[0], ComplicationHelper.getIds(context));
        assertArrayEquals(new int[]{9}, ComplicationHelper.getPlayPauseIds(context));
    }

    @Test
    public void lastSongStateRoundTrips() {
        SongLibrary saved = new SongLibrary();
        // Both songs carry album id 5, which matches the single Album saved with them.
        saved.setPlaylist(new ArrayList<>(Arrays.asList(
                new Song(1, "One", "Album", "Artist", 1, "/m/1.mp3", 5, 0, 2001),
                new Song(2, "Two", "Album", "Artist", 2, "/m/2.mp3", 5, 0, 2001))));
        // The null argument checks that the round trip copes with an empty field.
        saved.setAlbums(new ArrayList<>(Arrays.asList(new Album(5, "Album", "Artist", null, 2001))));
        // Index 1 points at "Two", and 4200 must come back unchanged.
        saved.setIndex(1);
        saved.setLastPosition(4200);
        SettingsUtil.SetLastSongState(context, saved);

        SongLibrary restored = SettingsUtil.GetLastSongState(context);
        // Looking the song up through the restored index shows that the index and the playlist
        // order survive together.
        assertEquals("Two", restored.getPlaylist().get(restored.getIndex()).getTitle());
        assertEquals("/m/2.mp3", restored.getPlaylist().get(1).getUri());
        assertEquals("Album", restored.getAlbums().get(0).getTitle());
        assertEquals(4200, restored.getLastPosition());
    }

    @Test
    public void folderHoldsItsSongsButNotThoseOfASiblingWithALongerName() {
        ArrayList<Song> songs = new ArrayList<>(Arrays.asList(
                new Song(1, "One", "Album", "Artist", 1, "/m/Rock/1.mp3", 5, 0, 2001),
                new Song(2, "Two", "Album", "Artist", 2, "/m/Rock Classics/2.mp3", 5, 0, 2001),
                new Song(3, "Three", "Album", "Artist", 3, "/m/Rock/Live/3.mp3", 5, 0, 2001)));
        // "/m/Rock Classics/2.mp3" starts with the string "/m/Rock", so a bare prefix match would
        // count it. The expected count of 2 keeps the subfolder song "Live/3.mp3" and drops the
        // sibling.
        Folder rock = new Folder("/m/Rock");
        rock.getSongsInFolder(songs, new ArrayList<Album>());
        assertEquals(2, rock.getSongCount());
        // Position 1 holding "Three" shows the songs keep the order of the input list: One, then
        // Three.
        assertEquals("Three", rock.getSongs().get(1).getTitle());
    }

    @Test
    public void cursorPlaceholdersBecomeUnknownLabels() {
        MatrixCursor artists = new MatrixCursor(new String[]{"_id", "artist", "number_of_albums", "number_of_tracks"});
        // "<unknown>" is the placeholder MediaStore writes for a missing artist.
        artists.addRow(new Object[]{4, "<unknown>", 1, 2});
        artists.moveToFirst();
        assertEquals("Unknown Artist", Artist.createArtistFromCursor(artists).getName());

        MatrixCursor albums = new MatrixCursor(new String[]{"_id", "album", "album_art", "artist", "minyear"});
        // The title "0" and the empty artist both count as missing. The expected album title keeps
        // its trailing space, and assertEquals compares it exactly.
        albums.addRow(new Object[]{6, "0", null, "", 1999});
        albums.moveToFirst();
        Album album = Album.CreateAlbumFromCursor(albums);
        assertEquals("Unknown Album ", album.getTitle());
        assertEquals("Unknown Artist", album.getArtist());

        MatrixCursor songs = new MatrixCursor(new String[]{"_id", "_data", "title", "artist", "album",
                "album_id", "track", "date_added", "duration", "year"});
        // The first row has an empty title, the "<unknown>" album and the non-numeric track "x",
        // which must become 0. The second row's "3" parses to 3.
        songs.addRow(new Object[]{8, "/m/a.mp3", "", "Band", "<unknown>", 6, "x", 100, 1000, 2000});
        songs.addRow(new Object[]{9, "/m/b.mp3", "B", "Band", "Music", 6, "3", 100, 1000, 2000});
        songs.moveToFirst();
        Song first = Song.CreateSongFromCursor(songs);
        songs.moveToNext();
        Song second = Song.CreateSongFromCursor(songs);
        assertEquals("Unknown Title", first.getTitle());
        assertEquals("Unknown Album", first.getAlbum());
        assertEquals(0, first.getTrack());
        // Unknown albums are not grouped: each song gets an album id of its own.
        assertNotEquals(6, first.getAlbumID());
        assertNotEquals(first.getAlbumID(), second.getAlbumID());
        assertEquals(3, second.getTrack());
    }

    @Test
    public void lastFmAnswersMapToTheirLargestImage() throws Exception {
        MockWebServer server = new MockWebServer();
        // The empty "mega" entry must be skipped. "medium" comes last but is not picked, so size,
        // not list order, decides: the result is the extralarge URL.
        server.enqueue(new MockResponse().setBody("{\"artist\":{\"name\":\"Band\",\"image\":["
                + "{\"#text\":\"http://img/s.png\",\"size\":\"small\"},"
                + "{\"#text\":\"http://img/xl.png\",\"size\":\"extralarge\"},"
                + "{\"#text\":\"\",\"size\":\"mega\"},"
                + "{\"#text\":\"http://img/m.png\",\"size\":\"medium\"}]}}"));
        // An error answer (error 6) has no album object; parsing must still succeed and give a
        // body whose album is null.
        server.enqueue(new MockResponse().setBody("{\"error\":6,\"message\":\"Album not found\"}"));
        // Port 0 lets the system pick a free port.
        server.start(java.net.InetAddress.getLoopbackAddress(), 0);
        try {
            // The client reads its base URL and key from these preferences, so they are written
            // before it is built. apply() updates the in-memory values at once.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(LastFMRestClient.BASE_URL_SETTING, server.url("/2.0/").toString())
                    .putString(LastFMRestClient.API_KEY_SETTING, "key").apply();
            LastFMRestClient client = new LastFMRestClient(
                    LastFMRestClient.createDefaultOkHttpClientBuilder(context).build());

            LastFmArtist artist = client.getApiService().getArtistInfo("Band", null, null).execute().body();
            assertEquals("http://img/xl.png", LastFMUtil.getLargestArtistImageUrl(artist.getArtist().getImage()));
            RecordedRequest request = server.takeRequest();
            // The path stays "/2.0/"; the method and every argument travel as query parameters.
            assertEquals("/2.0/", request.getRequestUrl().encodedPath());
            assertEquals("artist.getinfo", request.getRequestUrl().queryParameter("method"));
            assertEquals("Band", request.getRequestUrl().queryParameter("artist"));
            assertEquals("key", request.getRequestUrl().queryParameter("api_key"));

            LastFmAlbum album = client.getApiService().getAlbumInfo("Gone", "Band", null).execute().body();
            assertNull(album.getAlbum());
            // takeRequest hands out requests in the order they were sent, so this is the album
            // call.
            assertEquals("Gone", server.takeRequest().getRequestUrl().queryParameter("album"));
        } finally {
            // Shutting down in finally frees the port even when an assertion fails.
            server.shutdown();
        }
    }

    @Test
    public void glideHandsOutTheGeneratedRequestsWithTheRoundedCornersOption() {
        // The cast in GlideApp.with fails unless Glide builds GlideRequests.
        GlideRequest<?> request = GlideApp.with(context).load("file:///none").centerCrop().roundedCorners(context, 4);
        assertTrue(request.into(new ImageView(context)).getRequest() != null);
    }
}
