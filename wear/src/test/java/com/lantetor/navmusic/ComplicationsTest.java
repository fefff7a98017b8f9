/*
 * Drives the app's four complication providers through the ComplicationManager obtained for the
 * application, which keeps the data each provider sends for a complication id along with its tap
 * action. The first test launches the app through Host, activates providers on ids 1 to 5, then
 * fires tap actions and checks the song text, the play/pause icon and the player state that
 * result. press and click call host.run after each action so that broadcasts, service starts and
 * the updates they cause finish before the next assertion. ComplicationHelper's id lists are
 * checked as complications are activated and deactivated.
 */
package com.lantetor.navmusic;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;

import com.lantetor.navmusic.provider.CurrentSongComplicationProvider;
import com.lantetor.navmusic.provider.PlayPauseComplicationProvider;
import com.lantetor.navmusic.provider.SkipBackComplicationProvider;
import com.lantetor.navmusic.provider.SkipForwardComplicationProvider;
import com.lantetor.navmusic.service.MediaPlayerService;
import com.lantetor.navmusic.ui.activity.MainActivity;
import com.lantetor.navmusic.ui.activity.SplashActivity;
import com.lantetor.navmusiclibrary.util.ComplicationHelper;
import com.lantetor.stubs.Host;
import com.lantetor.stubs.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

import static android.support.wearable.complications.ComplicationData.TYPE_ICON;
import static android.support.wearable.complications.ComplicationData.TYPE_LONG_TEXT;
import static android.support.wearable.complications.ComplicationData.TYPE_SHORT_TEXT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A watch face (the stand-in watch face system) shows the four complications while a song plays. */
@RunWith(RobolectricTestRunner.class)
public class ComplicationsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The place every helper below reads from: getComplicationData(id) returns whatever the
     * provider last sent for that id, or null if it sent nothing.
     */
    private final ComplicationManager watchFace = ComplicationManager.get(app);
    /**
     * Assigned only in the first test; press and click depend on it to run queued work.
     */
    private Host host;

    @Test
    public void complicationsShowThePlayerAndControlIt() throws Exception {
        // Two songs in one album give skip forward and skip back a neighbour to move to.
        WatchJobsTest.song("Alpha/First/01 One.mp3");
        WatchJobsTest.song("Alpha/First/02 Two.mp3");
        WatchJobsTest.cover("Alpha/First", 0xFFFF0000);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("lastfm_base_url", "http://127.0.0.1:9/").commit();
        // The app has been opened once; nothing has played.
        MediaStoreProvider.install();
        host = Host.launch();
        // Leaving the app means the play/pause complication first sees no running player.
        host.pressBack();
        // The manifest offers the four providers to watch faces, with the types each supplies.
        Intent request = new Intent("android.support.wearable.complications.ACTION_COMPLICATION_UPDATE_REQUEST");
        // Scoped to this package, so only the app's own services that answer the update request
        // action are counted.
        assertEquals(4, app.getPackageManager().queryIntentServices(request.setPackage(app.getPackageName()), 0).size());
        assertEquals("SHORT_TEXT,LONG_TEXT", supportedTypes(CurrentSongComplicationProvider.class));
        assertEquals("ICON", supportedTypes(PlayPauseComplicationProvider.class));
        assertEquals("ICON", supportedTypes(SkipBackComplicationProvider.class));
        assertEquals("ICON", supportedTypes(SkipForwardComplicationProvider.class));
        // Each activation sends the update request, so the provider pushes data for the requested
        // type straight away.
        ComplicationManager.activate(app, provider(CurrentSongComplicationProvider.class), 1, TYPE_SHORT_TEXT);
        ComplicationManager.activate(app, provider(CurrentSongComplicationProvider.class), 2, TYPE_LONG_TEXT);
        ComplicationManager.activate(app, provider(PlayPauseComplicationProvider.class), 3, TYPE_ICON);
        ComplicationManager.activate(app, provider(SkipBackComplicationProvider.class), 4, TYPE_ICON);
        ComplicationManager.activate(app, provider(SkipForwardComplicationProvider.class), 5, TYPE_ICON);
        // Only the current-song ids and the play/pause ids are tracked; the skip complications on
        // ids 4 and 5 appear in neither list.
        assertArrayEquals(new int[] {1, 2}, ComplicationHelper.getIds(app));
        assertArrayEquals(new int[] {3}, ComplicationHelper.getPlayPauseIds(app));
        // No player yet: play, and a tap opens the app.
        assertEquals(R.drawable.ic_media_play_dark, watchFace.getComplicationData(3).getIcon().getResId());
        // tap only wraps the PendingIntent in its shadow so its kind and saved intent can be
        // checked; nothing is sent.
        ShadowPendingIntent open = tap(3);
        assertTrue(open.isActivityIntent());
        assertEquals(SplashActivity.class.getName(), open.getSavedIntent().getComponent().getClassName());
        // Sending the tap starts SplashActivity, which hands off to MainActivity, read on the next
        // line.
        press(3);
        MainActivity main = (MainActivity) host.getActivity();
        click(main, 0); // the album First
        click(main, 0); // its song One
        // Both text complications show the song title, with the artist as the title field (checked
        // inside assertText).
        assertText(1, TYPE_SHORT_TEXT, "One");
        assertText(2, TYPE_LONG_TEXT, "One");
        assertEquals(R.drawable.ic_media_pause_dark, watchFace.getComplicationData(3).getIcon().getResId());

        // The song's tap is the toggle broadcast; its receipt asks the provider for fresh data.
        ComplicationData before = watchFace.getComplicationData(1);
        assertTrue(tap(1).isBroadcastIntent());
        press(1);
        // A new ComplicationData object shows the provider answered again, even if its content
        // equals the old data.
        assertNotSame(before, watchFace.getComplicationData(1));

        // Back to the watch face: with the player running, play/pause toggles it.
        host.pressBack();
        assertEquals(null, host.getActivity());
        // With no activity but a running player, the play/pause tap goes to the service instead of
        // opening the app.
        assertTrue(tap(3).isServiceIntent());
        press(3);
        assertEquals(R.drawable.ic_media_play_dark, watchFace.getComplicationData(3).getIcon().getResId());
        // Checks the service itself paused, not only the icon.
        assertFalse(host.getService(MediaPlayerService.class).getPlaying());

        // Skip forward from One reaches Two; skip back from Two's start then returns to One.
        press(5);
        assertText(1, TYPE_SHORT_TEXT, "Two");
        press(4);
        assertText(1, TYPE_SHORT_TEXT, "One");

        // Deactivation removes the ids from ComplicationHelper's lists, leaving only the long-text
        // id 2.
        ComplicationManager.deactivate(app, 1);
        ComplicationManager.deactivate(app, 3);
        assertArrayEquals(new int[] {2}, ComplicationHelper.getIds(app));
        assertArrayEquals(new int[0], ComplicationHelper.getPlayPauseIds(app));
    }

    @Test
    public void typesAProviderDoesNotSupplyGetNoUpdate() {
        // Each provider is asked for a type missing from its SUPPORTED_TYPES: an icon from the
        // text provider, text from the icon providers.
        ComplicationManager.activate(app, provider(CurrentSongComplicationProvider.class), 1, TYPE_ICON);
        ComplicationManager.activate(app, provider(PlayPauseComplicationProvider.class), 2, TYPE_SHORT_TEXT);
        ComplicationManager.activate(app, provider(SkipForwardComplicationProvider.class), 3, TYPE_LONG_TEXT);
        for (int id = 1; id <= 3; id++) {
            // The provider reports that no update is needed and sends no data, so nothing is
            // stored for the id.
            assertTrue(watchFace.isNoUpdateRequired(id));
            assertEquals(null, watchFace.getComplicationData(id));
        }
    }

    private ComponentName provider(Class<?> type) {
        return new ComponentName(app, type);
    }

    private String supportedTypes(Class<?> type) throws PackageManager.NameNotFoundException {
        // GET_META_DATA is needed for metaData to be filled; an undeclared service throws
        // NameNotFoundException.
        ServiceInfo info = app.getPackageManager().getServiceInfo(provider(type), PackageManager.GET_META_DATA);
        return info.metaData.getString("android.support.wearable.complications.SUPPORTED_TYPES");
    }

    private ShadowPendingIntent tap(int id) {
        return shadowOf(watchFace.getComplicationData(id).getTapAction());
    }

    private void press(int id) throws PendingIntent.CanceledException {
        // send() delivers the intent, and host.run lets the app handle it and push new
        // complication data before the caller asserts.
        watchFace.getComplicationData(id).getTapAction().send();
        host.run();
    }

    private void assertText(int id, int type, String title) {
        ComplicationData data = watchFace.getComplicationData(id);
        assertEquals(type, data.getType());
        boolean isLong = type == TYPE_LONG_TEXT;
        // getText takes a time; plain titles read the same at any time, so 0 is used.
        assertEquals(title, (isLong ? data.getLongText() : data.getShortText()).getText(app, 0).toString());
        assertEquals("Alpha", (isLong ? data.getLongTitle() : data.getShortTitle()).getText(app, 0).toString());
    }

    private void click(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.song_list);
        // The list has never been laid out; measuring and laying it out at 320 by 320 creates the
        // view holders, without which findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 320, 320);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.run();
    }
}
