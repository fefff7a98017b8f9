/*
 * Runs the watch app through Host on a small Music folder written by setUp, and checks library
 * loading, list navigation, playback, the notification and media session, ambient mode and cover
 * and artist images. launch installs the media store provider and starts the app, and main waits
 * until MainActivity is in front. Helpers find list rows by their title text, click views, and
 * call host.run after each action so the app finishes its reaction first; the service's player,
 * song and session are read by reflection through their field names. The static song and cover
 * helpers are also used by the other test classes to build their own folders.
 */
package com.lantetor.navmusic;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.wear.widget.RoundedDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.lantetor.navmusic.model.Artist;
import com.lantetor.navmusic.model.Folder;
import com.lantetor.navmusic.model.Song;
import com.lantetor.navmusic.service.MediaPlayerService;
import com.lantetor.navmusic.ui.activity.MainActivity;
import com.lantetor.navmusic.ui.activity.SplashActivity;
import com.lantetor.navmusic.util.PendingIntentHelper;
import com.lantetor.stubs.Host;
import com.lantetor.stubs.LastFmServer;
import com.lantetor.stubs.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The watch app, run from the launcher on a small Music folder: Alpha has the albums First
 * (two songs) and Second, Beta the album Third; each album folder has a cover.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchJobsTest {

    private Host host;
    private MainActivity main;

    @Before
    public void setUp() throws IOException {
        // Sorted by title, the Songs list reads Four, One, Three, Two; the positions asserted
        // below follow that order.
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
        // Parent folders are created as needed; the file is all zero bytes, only long enough to
        // give the song its length. The file is returned so tests can delete or copy it.
        File file = new File(MediaStoreProvider.musicDirectory(), path);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(640000); // 40 s at 128 kbit/s
        }
        return file;
    }

    static void cover(String folder, int color) throws IOException {
        // An 8 by 8 image of one colour, saved as cover.png in the album folder. The folder must
        // already exist, made by song, or opening the file fails with FileNotFoundException.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(new File(MediaStoreProvider.musicDirectory(), folder + "/cover.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private MainActivity launch() {
        // Installed on every launch, so files added by a test before launching are found.
        MediaStoreProvider.install();
        host = Host.launch();
        return main();
    }

    /** The MainActivity the library loader opens. */
    private MainActivity main() {
        await(() -> host.getActivity() instanceof MainActivity);
        // Also stores the activity in main, which the other helpers read.
        return main = (MainActivity) host.getActivity();
    }

    /**
     * Runs the host until the condition holds: Host can miss a background task that has been
     * handed to a pool thread but has not started yet, and stop early.
     */
    private void await(BooleanSupplier condition) {
        // At most 100 passes; if the condition never holds, the loop just ends and the next
        // assertion fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            host.run();
        }
    }

    private static Intent view(File file) {
        // An explicit view intent for SplashActivity carrying the file's URI, as a file manager
        // would send.
        return new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), RuntimeEnvironment.getApplication(), SplashActivity.class);
    }

    /** Taps the top drawer's item. */
    private void select(String item) {
        ArrayList<View> found = new ArrayList<>();
        main.findViewById(R.id.top_navigation_drawer).findViewsWithText(found, item, View.FIND_VIEWS_WITH_TEXT);
        // Every match whose parent is clickable is clicked; other matches are skipped.
        for (View view : found) {
            if (((View) view.getParent()).isClickable()) {
                ((View) view.getParent()).performClick();
            }
        }
        host.run();
    }

    private RecyclerView list() {
        return main.findViewById(R.id.song_list);
    }

    /** The titles of the list's rows. */
    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        // Only rows that have been laid out count, which covers these small lists.
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(text(list().getChildAt(i), R.id.title));
        }
        return titles;
    }

    private View row(String title) {
        for (int i = 0; i < list().getChildCount(); i++) {
            if (title.equals(text(list().getChildAt(i), R.id.title))) {
                return list().getChildAt(i);
            }
        }
        // The message lists the rows present, to show what the list held instead.
        throw new AssertionError("no row " + title + " in " + rows());
    }

    private void tap(String title) {
        row(title).performClick();
        host.run();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        host.run();
    }

    private MediaPlayerService service() {
        return host.getService(MediaPlayerService.class);
    }

    private MediaPlayer player() {
        // Reads the service's fields by name, so renaming them breaks these helpers.
        return ReflectionHelpers.getField(service(), "mediaPlayer");
    }

    private Song playing() {
        return ReflectionHelpers.getField(service(), "activeSong");
    }

    /** Plays the song from the Songs list. */
    private void play(String title) {
        // Each call starts a fresh app through launch.
        launch();
        select("Songs");
        tap(title);
    }

    @Test
    public void splashLoadsTheMusicFolderAndOpensMain() {
        launch();
        assertEquals(1, host.getActivities().size());
        // Four songs, three albums, two artists (Alpha and Beta) and two top folders under Music.
        assertEquals(4, main.songUtil.getSongs().size());
        assertEquals(3, main.songUtil.getAlbums().size());
        assertEquals(2, main.songUtil.getArtists().size());
        assertEquals(2, main.songUtil.getFolders().size());
        // The first list is the albums.
        assertEquals(Arrays.asList("First", "Second", "Third"), rows());
    }

    @Test
    public void drawerSwitchesListsAndRowsDrillDown() {
        launch();
        select("Songs");
        assertEquals(Arrays.asList("Four", "One", "Three", "Two"), rows());
        select("Artists");
        assertEquals(Arrays.asList("Alpha", "Beta"), rows());
        tap("Alpha");
        // An artist's row opens that artist's albums, and an album's row opens its songs.
        assertEquals(Arrays.asList("First", "Second"), rows());
        tap("First");
        assertEquals(Arrays.asList("One", "Two"), rows());
        select("Folders");
        // A folder holds the songs of all albums under it, sorted by title.
        tap("Alpha");
        assertEquals(Arrays.asList("One", "Three", "Two"), rows());
        select("Settings");
        // Settings hides the list and the empty-library message box.
        assertEquals(View.GONE, main.findViewById(R.id.content).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.settings).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.messageBox).getVisibility());
    }

    @Test
    public void folderHoldsOnlyItsOwnSongsNotThoseOfASiblingNamedAlike() throws IOException {
        // Alphabet begins with the same letters as Alpha, so a folder has to match its songs by
        // whole path, not by prefix.
        song("Alphabet/Fourth/01 Five.mp3");
        launch();
        select("Folders");
        tap("Alpha");
        assertEquals(Arrays.asList("One", "Three", "Two"), rows());
    }

    @Test
    public void songsArtistsAndFoldersTravelAsTypedArrays() {
        launch();
        Parcel parcel = Parcel.obtain();
        // The three arrays are written in order, then read back from position 0 in the same order,
        // so each createTypedArray call gets its own array.
        parcel.writeTypedArray(main.songUtil.getSongs().toArray(new Song[0]), 0);
        parcel.writeTypedArray(main.songUtil.getArtists().toArray(new Artist[0]), 0);
        parcel.writeTypedArray(main.songUtil.getFolders().toArray(new Folder[0]), 0);
        parcel.setDataPosition(0);
        // Index 3 of the sorted songs is Two.
        assertEquals(main.songUtil.getSongs().get(3).getTitle(), parcel.createTypedArray(Song.CREATOR)[3].getTitle());
        assertEquals(main.songUtil.getArtists().get(1).getName(), parcel.createTypedArray(Artist.CREATOR)[1].getName());
        assertEquals(main.songUtil.getFolders().get(1).getTitle(), parcel.createTypedArray(Folder.CREATOR)[1].getTitle());
        parcel.recycle();
    }

    @Test
    public void emptyLibraryShowsTheMessageBox() {
        // With no audio files, the library is empty.
        for (File file : MediaStoreProvider.audioFiles(MediaStoreProvider.musicDirectory())) {
            file.delete();
        }
        launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.messageBox).getVisibility());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void tappingASongPlaysItInTheDrawerNotificationAndSession() throws Exception {
        play("Three");
        assertTrue(player().isPlaying());
        assertEquals("Three", playing().getTitle());
        assertFalse(main.wearableActionDrawer.isLocked());
        assertTrue(main.wearableActionDrawer.isPeeking());
        assertEquals("Three", text(main.findViewById(R.id.peekFragment), R.id.peekSongTitleView));
        assertEquals("Three", text(main.findViewById(R.id.nowPlayingFragment), R.id.nowPlayingSongTitle));
        assertEquals("Alpha", text(main.findViewById(R.id.nowPlayingFragment), R.id.nowPlayingArtist));
        // Three is at index 2 of Four, One, Three, Two, and the cover pager follows the playlist
        // index.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.player_album_cover_viewpager)).getCurrentItem());

        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Three", notification.extras.getString(Notification.EXTRA_TITLE));
        MediaSessionCompat session = ReflectionHelpers.getField(service(), "mediaSession");
        assertTrue(session.isActive());
        // The notification carries the session's framework token, which lets the system show the
        // media controls.
        assertEquals(session.getSessionToken().getToken(), notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.getController().getPlaybackState().getState());

        // Tapping the peek opens the drawer.
        main.wearableActionDrawer.getController().openDrawer();
        host.run();
        assertTrue(main.wearableActionDrawer.isOpened());
    }

    @Test
    public void controlsPauseSeekSkipByCoverSwipeAndVolume() {
        play("One");
        click(R.id.playPause);
        assertFalse(player().isPlaying());
        assertFalse(main.isPlaying());
        click(R.id.playPause);
        assertTrue(player().isPlaying());

        // Each skip moves 15 s: forward from the start reaches at least 15 s, and back drops below
        // it.
        click(R.id.skipForward);
        assertTrue(player().getCurrentPosition() >= 15000);
        click(R.id.skipBack);
        assertTrue(player().getCurrentPosition() < 15000);

        ViewPager covers = main.findViewById(R.id.player_album_cover_viewpager);
        MediaPlayer first = player();
        // A swipe towards the next page moves from One at index 1 to Three at index 2.
        swipe(covers, -1);
        assertEquals("Three", playing().getTitle());
        // END shows the old player was released when the song changed.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState()); // released, not kept
        assertEquals(2, covers.getCurrentItem());
        assertEquals("Three", text(main.findViewById(R.id.nowPlayingFragment), R.id.nowPlayingSongTitle));
        swipe(covers, 1);
        assertEquals("One", playing().getTitle());

        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // The buttons step the music volume by one and the slider follows it: 5 goes up to 6, then
        // down twice to 4. Moving the slider sets the volume.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        click(R.id.volumeUp);
        SeekBar slider = main.findViewById(R.id.volume_seek);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(6, slider.getProgress());
        click(R.id.volumeDown);
        click(R.id.volumeDown);
        assertEquals(4, slider.getProgress());
        slider.setProgress(2);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void playerResumesWhereItWasPausedOrSoughtTo() {
        play("One");
        // After 20 s, pausing and skipping back gives 20 - 15 = 5 s, where playback resumes,
        // within a second.
        host.advance(20000);
        click(R.id.playPause);
        click(R.id.skipBack); // to 5 s while paused
        click(R.id.playPause);
        assertEquals(5000, player().getCurrentPosition(), 1000);
        // 5 + 10 = 15 s at the transient loss; play resumes from there.
        host.advance(10000);
        service().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT); // a call pauses it at 15 s
        assertFalse(player().isPlaying());
        click(R.id.playPause);
        assertEquals(15000, player().getCurrentPosition(), 1000);
    }

    @Test
    public void playerTakesMediaKeysOnceLetsGoOnFocusLossAndReleasesItsSessionOnStop() throws Exception {
        play("One"); // of Four, One, Three, Two
        MediaSessionCompat session = ReflectionHelpers.getField(service(), "mediaSession");
        // The system hands a key's press and release to the session's callback.
        MediaSession.Callback callback = ReflectionHelpers.getField(
                ReflectionHelpers.getField(session.getMediaSession(), "mCallback"), "mCallback");
        // Both the press and the release are delivered, yet the song moves only one place, One to
        // Three, so the key acts once.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_NEXT)));
        }
        host.run();
        assertEquals("Three", playing().getTitle());

        // Another app takes the audio focus for good: play does nothing, a tapped song plays.
        service().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        click(R.id.playPause);
        select("Songs");
        tap("Four");
        assertEquals("Four", playing().getTitle());
        assertTrue(player().isPlaying());

        // The stop intent must destroy the session; mDestroyed is read from the compat session's
        // inner implementation.
        PendingIntentHelper.getStopServiceIntent(main).send();
        host.run();
        assertTrue((Boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mImpl"), "mDestroyed"));
    }

    /** Drags the pager most of a page (negative: towards the next page) and lets it settle. */
    private void swipe(ViewPager pager, int direction) {
        pager.beginFakeDrag();
        // Ten drags of 7% of the width move 70% of a page, enough for the pager to settle on the
        // neighbour; the sign of direction picks the page.
        for (int i = 0; i < 10; i++) {
            pager.fakeDragBy(direction * pager.getWidth() * 0.07f);
        }
        pager.endFakeDrag();
        frames();
    }

    /** Lets the cover pager's scrolling end: the test draws the frames Robolectric does not draw. */
    private void frames() {
        host.advance(1000);
        ViewPager covers = main.findViewById(R.id.player_album_cover_viewpager);
        // Two computeScroll calls after the clock advance finish the scroll the pager started.
        covers.computeScroll();
        covers.computeScroll();
        host.run();
    }

    @Test
    public void openingAFilePlaysItInPlaceOrAlone() throws IOException {
        // A file outside the Music folder, which the media store holds too.
        File other = new File(Environment.getExternalStorageDirectory(), "Download/05 Five.mp3");
        other.getParentFile().mkdirs();
        Files.copy(new File(MediaStoreProvider.musicDirectory(), "Beta/Third/01 Four.mp3").toPath(), other.toPath());
        // Opened while another song plays: the file plays, and the peek and the drawer show it.
        play("One");
        host.pressBack();
        // Opened from inside the library, the song plays in place: the playlist is all four songs
        // and the index is 3, Two's position in Four, One, Three, Two.
        host.start(view(new File(MediaStoreProvider.musicDirectory(), "Alpha/First/02 Two.mp3")));
        main();
        frames();
        assertEquals("Two", playing().getTitle());
        assertEquals(4, main.songUtil.getPlaylist().size());
        assertEquals(3, main.songUtil.getIndex());
        assertShows("Two");

        main.finish();
        // Opened from outside the library, the file plays alone in a one-song playlist.
        host.start(view(other));
        main();
        assertEquals(1, main.songUtil.getPlaylist().size());
        assertEquals("Five", playing().getTitle());
        assertTrue(player().isPlaying());
        assertShows("Five");
    }

    private void assertShows(String title) {
        assertEquals(title, text(main.findViewById(R.id.peekFragment), R.id.peekSongTitleView));
        assertEquals(title, text(main.findViewById(R.id.nowPlayingFragment), R.id.nowPlayingSongTitle));
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp-round")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the content scrolls, as on the README's watch screen
    public void ambientShowsTheClockAndHidesTheControls() {
        play("One");
        View nowPlaying = main.findViewById(R.id.nowPlayingFragment);
        // Kept so the test can check the same background object comes back after ambient mode.
        Drawable background = nowPlaying.findViewById(R.id.nowPlayingLayout).getBackground();
        host.enterAmbient();
        host.advance(1000);
        assertTrue(main.wearableActionDrawer.isOpened());
        assertEquals(1f, nowPlaying.getAlpha(), 0f);
        assertShows("One");
        // In ambient mode the background is plain black, the clock shows, and the controls and
        // covers are hidden without giving up their space.
        assertEquals(Color.BLACK, ((ColorDrawable) nowPlaying.findViewById(R.id.nowPlayingLayout).getBackground()).getColor());
        assertEquals(View.VISIBLE, nowPlaying.findViewById(R.id.timeText).getVisibility());
        assertFalse(text(nowPlaying, R.id.timeText).isEmpty());
        assertEquals(View.INVISIBLE, nowPlaying.findViewById(R.id.playControls).getVisibility());
        assertEquals(View.INVISIBLE, nowPlaying.findViewById(R.id.volumeControls).getVisibility());
        assertEquals(View.INVISIBLE, nowPlaying.findViewById(R.id.player_album_cover_viewpager).getVisibility());
        host.exitAmbient();
        assertEquals(View.GONE, nowPlaying.findViewById(R.id.timeText).getVisibility());
        assertEquals(View.VISIBLE, nowPlaying.findViewById(R.id.playControls).getVisibility());
        assertEquals(View.VISIBLE, nowPlaying.findViewById(R.id.volumeControls).getVisibility());
        assertEquals(View.VISIBLE, nowPlaying.findViewById(R.id.player_album_cover_viewpager).getVisibility());
        // Leaving ambient mode puts back the same background object, not a copy.
        assertEquals(background, nowPlaying.findViewById(R.id.nowPlayingLayout).getBackground());
        assertTrue(main.wearableActionDrawer.isOpened());
    }

    @Test
    public void folderRowsShowTheCollageOfTheirAlbumCovers() throws IOException {
        // A third album under Alpha, so Alpha's collage is made of three covers.
        song("Alpha/Extra/01 Five.mp3");
        cover("Alpha/Extra", 0xFFFFFF00);
        launch();
        select("Folders");
        // Images load in the background; waiting until both rows' bitmaps mention a cover keeps
        // the checks from running early.
        await(() -> description(row("Alpha")).contains("cover") && description(row("Beta")).contains("cover"));
        String alpha = description(row("Alpha"));
        assertTrue(alpha, alpha.contains("First/cover.png") && alpha.contains("Second/cover.png"));
        // Three covers: two side by side on top, the third across the bottom half.
        assertTrue(alpha, alpha.contains("Second/cover.png at (0,4) with height=4 and width=8"));
        String beta = description(row("Beta"));
        // Beta's collage uses only its own album's cover.
        assertTrue(beta, beta.contains("Third/cover.png") && !beta.contains("First"));
    }

    /** What Robolectric recorded of the row image's bitmap: its source files and what was drawn on it. */
    private static String description(View row) {
        BitmapDrawable image = (BitmapDrawable) ((android.widget.ImageView) row.findViewById(R.id.image)).getDrawable();
        return shadowOf(image.getBitmap()).getDescription();
    }

    @Test
    public void artistImagesAndMissingCoversComeFromLastFm() throws IOException {
        song("Beta/Fifth/01 Five.mp3"); // no cover; Last.fm has one
        song("Beta/Sixth/01 Six.mp3"); // no cover; unknown to Last.fm
        File images = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lastfm");
        images.mkdirs();
        // Each image is a copy of First's cover, named after the artist, or artist and album, that
        // the server answers for.
        for (String name : new String[]{"Alpha", "Beta", "Beta - Fifth"}) {
            Files.copy(new File(MediaStoreProvider.musicDirectory(), "Alpha/First/cover.png").toPath(), new File(images, name + ".png").toPath());
        }
        LastFmServer lastFm = LastFmServer.start(images, 0);
        // The app reads its Last.fm address from this preference, so the lookups now reach the
        // local server.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("lastfm_base_url", lastFm.getBaseUrl()).commit();
        try {
            launch(); // the albums
            await(() -> loaded(row("Fifth")) != null);
            // The space in the album name is URL-encoded as %20.
            assertTrue(loaded(row("Fifth")).contains("/images/Beta%20-%20Fifth.png"));
            select("Artists");
            await(() -> loaded(row("Alpha")) != null && loaded(row("Beta")) != null);
            assertTrue(loaded(row("Alpha")).contains("/images/Alpha.png"));
            // Fifth, Sixth (its failed lookup does not start itself again), Alpha, Beta
            assertEquals(4, lastFm.getRequestCount());
            select("Folders");
            // Binding the artist rows again uses the image URLs already kept on the artists, so
            // the count stays at 4.
            select("Artists"); // bound again: the URLs kept on the artists serve
            await(() -> loaded(row("Alpha")) != null);
            assertEquals(4, lastFm.getRequestCount());

            select("Settings");
            // Turning image downloads off and restarting means artist rows show the rounded
            // placeholder and nothing more is fetched.
            click(R.id.downloadSwitch);
            main.finish();
            host.start(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
            main();
            int asked = lastFm.getRequestCount();
            select("Artists");
            assertTrue(((ImageView) row("Alpha").findViewById(R.id.image)).getDrawable() instanceof RoundedDrawable);
            assertEquals(asked, lastFm.getRequestCount());
        } finally {
            lastFm.stop();
        }
    }

    @Test
    public void anArtistLookupAnsweredWithAnErrorStatusDoesNotCrash() throws IOException {
        LastFmServer lastFm = LastFmServer.start(RuntimeEnvironment.getApplication().getCacheDir(), 0);
        // The stand-in's image path answers the lookups with 404 and no body.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("lastfm_base_url", lastFm.getBaseUrl().replace("/2.0/", "/images/")).commit();
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions from any thread are collected instead of ending the run; the old handler is
        // put back in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            launch();
            select("Artists");
            assertEquals(new ArrayList<Throwable>(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
            lastFm.stop();
        }
    }

    /** The model of the Glide request that has filled the row's image, or null. */
    private static String loaded(View row) {
        Object request = row.findViewById(R.id.image).getTag();
        // Glide keeps its request in the view's tag; its model, the image URL, is read only once
        // the request has completed.
        return request instanceof Request && ((Request) request).isComplete() ? ReflectionHelpers.getField(request, "model").toString() : null;
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp-round")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text heights, as the start command has
    public void reopeningTheAppWhilePlayingShowsThePlayingSong() {
        play("Three");
        host.pressBack();
        assertTrue(player().isPlaying());
        host.start(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        main();
        ViewPager covers = main.findViewById(R.id.player_album_cover_viewpager);
        assertEquals("Three", text(main.findViewById(R.id.nowPlayingFragment), R.id.nowPlayingSongTitle));
        // Reopening while a song plays opens the drawer on it, with the pager on its cover.
        assertTrue(main.wearableActionDrawer.isOpened());
        assertEquals(2, covers.getCurrentItem());

        // Scrolled down to the controls, the drawer stays open; back at the top it can close.
        ScrollView scroll = main.findViewById(R.id.now_playing_view);
        // The now-playing view scrolls down to the controls on its own; advancing the clock and
        // calling computeScroll lets that finish.
        host.advance(1000);
        scroll.computeScroll();
        assertTrue(scroll.getScrollY() > 0);
        // While scrolled down, the drawer is locked open.
        assertTrue(main.wearableActionDrawer.isLocked());
        scroll.scrollTo(0, 0);
        main.wearableActionDrawer.getController().closeDrawer();
        host.run();
        assertTrue(main.wearableActionDrawer.isClosed());

        // The reopened app knows the song plays: ambient mode shows it.
        host.enterAmbient();
        // Ambient mode opens the drawer and shows the clock, because the reopened activity knows a
        // song is playing.
        assertTrue(main.wearableActionDrawer.isOpened());
        assertEquals(View.VISIBLE, main.findViewById(R.id.timeText).getVisibility());
    }

    @Test
    public void playerSkipsPastTheEndAndWrapsAroundThePlaylist() throws Exception {
        play("Two"); // the last of Four, One, Three, Two
        // Two skips reach 30 s of the 40 s song, so Two is still playing.
        click(R.id.skipForward);
        click(R.id.skipForward);
        assertEquals("Two", playing().getTitle());
        click(R.id.skipForward); // 45 s of 40: the next song, the first
        frames();
        assertEquals("Four", playing().getTitle());
        // Seeking backward at the start of Four wraps to the previous song, Two, at the end of the
        // list.
        PendingIntentHelper.getSeekBackwardIntent(main).send();
        frames();
        assertEquals("Two", playing().getTitle());
        // 41 s is past the 40 s song, so it completes and the next song, wrapping round to Four,
        // plays.
        host.advance(41000); // it ends: the next song
        frames();
        assertEquals("Four", playing().getTitle());
        assertEquals("Four", text(main.findViewById(R.id.nowPlayingFragment), R.id.nowPlayingSongTitle));
    }
}
