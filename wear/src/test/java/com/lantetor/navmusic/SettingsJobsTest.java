/*
 * Tests the Settings screen, the FTP transfer switch, the review notification and the first-run
 * tour, each started through Host with two songs and their covers written in setUp. launch starts
 * a fresh Host and stores its MainActivity; select, click and status act on that activity, and
 * each action is followed by host.run so the app's reaction is complete before the next check. The
 * FTP tests fake Wi-Fi and Bluetooth state with Robolectric shadows and talk to the running server
 * with a real FTP client. Settings and the first-start time are read back from the app's
 * preference file across relaunches.
 */
package com.lantetor.navmusic;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.activity.ConfirmationActivity;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.wearable.intent.RemoteIntent;
import com.lantetor.navmusic.service.FsService;
import com.lantetor.navmusic.ui.activity.MainActivity;
import com.lantetor.navmusic.ui.activity.ReviewActivity;
import com.lantetor.navmusic.util.SettingsUtil;
import com.lantetor.stubs.Host;
import com.lantetor.stubs.MediaStoreProvider;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Settings screen, the review prompt and the tutorials. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private Host host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Songs and covers are written before the media store provider is installed, so it finds
        // them.
        WatchJobsTest.song("Alpha/First/01 One.mp3");
        WatchJobsTest.song("Beta/Third/01 Four.mp3");
        WatchJobsTest.cover("Alpha/First", 0xFFFF0000);
        WatchJobsTest.cover("Beta/Third", 0xFF0000FF);
        MediaStoreProvider.install();
        // Last.fm lookups go to a closed port on the loopback address.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("lastfm_base_url", "http://127.0.0.1:9/").commit();
    }

    private MainActivity launch() {
        // Each call replaces host and main; a relaunch is how stored settings and the theme get
        // read again.
        host = Host.launch();
        return main = (MainActivity) host.getActivity();
    }

    /** Taps the top drawer's item. */
    private void select(String item) {
        ArrayList<View> found = new ArrayList<>();
        // The match is the item's label; its parent is the clickable row, so the parent is
        // clicked, and only the first match is used.
        main.findViewById(R.id.top_navigation_drawer).findViewsWithText(found, item, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        host.run();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        host.run();
    }

    private String status() {
        // The status text is compared with the formatted string resources.
        return ((TextView) main.findViewById(R.id.statusView)).getText().toString();
    }

    @Test
    public void settingsSwitchesThemeRescanAndHelp() throws Exception {
        launch();
        select("Settings");
        // On a screen that is not round the circular scrolling option is hidden, and
        // GetCircularScrolling returns false whatever is stored.
        assertEquals(View.GONE, main.findViewById(R.id.circular_scrolling).getVisibility());
        // Downloading images defaults to on, so this click stores false, which is checked after
        // the relaunch.
        click(R.id.downloadSwitch);
        click(R.id.theme_button);
        click(R.id.red);
        // Choosing a colour closes the theme picker and asks for a restart.
        assertNull(main.findViewById(R.id.red));
        assertEquals(app.getString(R.string.restart), ShadowToast.getTextOfLatestToast());

        // The next start is on a round screen, with the stored settings and theme.
        RuntimeEnvironment.setQualifiers("+round");
        launch();
        select("Settings");
        TypedValue background = new TypedValue();
        // With resolveRefs true, the colour itself lands in data and can be compared with the
        // theme_red resource.
        main.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        assertEquals(app.getColor(R.color.theme_red), background.data);
        assertFalse(((Switch) main.findViewById(R.id.downloadSwitch)).isChecked());
        assertEquals(View.VISIBLE, main.findViewById(R.id.circular_scrolling).getVisibility());
        // Cleared so the restart toast checked next can only come from the circular scrolling
        // click.
        ShadowToast.reset();
        click(R.id.circular_scrolling);
        // True only because the screen is now round and the click stored true.
        assertTrue(SettingsUtil.GetCircularScrolling(main));
        assertEquals(app.getString(R.string.restart), ShadowToast.getTextOfLatestToast());

        // Rescan: a library song's file is gone, a new file is under Music.
        File gone = new File(MediaStoreProvider.musicDirectory(), "Beta/Third/01 Four.mp3");
        // The deleted file must drop out of the media store and the new Five file must be added by
        // the rescan.
        assertTrue(gone.delete());
        File added = WatchJobsTest.song("Beta/Third/02 Five.mp3");
        click(R.id.rescanButton);
        // Sorted by path, so the expected order is fixed: the Alpha song's path sorts before the
        // Beta one.
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA}, null, null, MediaStore.Audio.Media.DATA)) {
            ArrayList<String> paths = new ArrayList<>();
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
            assertEquals(Arrays.asList(new File(MediaStoreProvider.musicDirectory(), "Alpha/First/01 One.mp3").getPath(),
                    added.getPath()), paths);
        }

        click(R.id.helpButton);
        // The help link is sent to the phone, and the watch shows a confirmation.
        assertEquals(app.getString(R.string.help_url), RemoteIntent.getOpenedOnPhone(app).get(0).getDataString());
        assertTrue(host.getActivity() instanceof ConfirmationActivity);
    }

    /** Wi-Fi joined, with the given address (null: none yet). */
    private void wifi(InetAddress address) {
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // A network id makes the connection look joined; the address given can still be null.
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setInetAddress(address);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    /** Turns the FTP switch on while Wi-Fi has no address, with Bluetooth on: the confirmation opens. */
    private View failWithBluetoothOn() {
        // With Bluetooth on, the failure offers to turn it off, which is the confirmation this
        // helper expects.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        click(R.id.ftpSwitch);
        // Gives the start attempt time to finish before the status is read.
        host.advance(100);
        assertEquals(app.getString(R.string.running_summary_failed), status());
        View confirmation = main.findViewById(R.id.swipe_dismiss);
        assertNotNull(confirmation);
        return confirmation;
    }

    @Test
    public void ftpTransferStartsListsUploadsStopsAndOffersToTurnBluetoothOff() throws Exception {
        // Without this feature the app would not see the device as having Wi-Fi.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        wifi(InetAddress.getLoopbackAddress());
        launch();
        select("Settings");
        click(R.id.ftpSwitch);
        assertTrue(FsService.isRunning());
        // The address comes from the Wi-Fi info and the port is 2121.
        assertEquals(app.getString(R.string.running_summary_started, "ftp://127.0.0.1:2121/"), status());

        FTPClient ftp = new FTPClient();
        ftp.connect(InetAddress.getLoopbackAddress(), 2121);
        // An anonymous login in passive mode; the server root holds the Music folder, so paths
        // start with Music/.
        assertTrue(ftp.login("anonymous", "me@example.com"));
        ftp.enterLocalPassiveMode();
        assertTrue(Arrays.asList(ftp.listNames("Music/Alpha/First")).toString().contains("01 One.mp3"));
        assertTrue(ftp.storeFile("Music/Two.mp3", new ByteArrayInputStream(new byte[1000])));
        ftp.disconnect();
        // The 1000 uploaded bytes land in the music directory.
        assertEquals(1000, new File(MediaStoreProvider.musicDirectory(), "Two.mp3").length());

        click(R.id.ftpSwitch);
        assertFalse(FsService.isRunning());
        assertEquals(app.getString(R.string.running_summary_stopped), status());

        // No Wi-Fi address: the server fails to start; accepting turns Bluetooth off and asks for Wi-Fi.
        wifi(null);
        failWithBluetoothOn();
        // Accepting turns Bluetooth off and opens the Wi-Fi settings of the watch, which Host
        // records as an outside intent.
        click(R.id.accept_button);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals("com.google.android.clockwork.settings.connectivity.wifi.ADD_NETWORK_SETTINGS",
                host.getExternalIntents().get(0).getAction());
        assertNull(main.findViewById(R.id.swipe_dismiss));
        // Once Bluetooth is off, the server is tried again: still no address, and now no Bluetooth to offer.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        host.advance(100);
        assertEquals(app.getString(R.string.wifi_not_connected), ShadowToast.getTextOfLatestToast());

        failWithBluetoothOn();
        // Denying only closes the confirmation; Bluetooth stays on.
        click(R.id.deny_button);
        assertNull(main.findViewById(R.id.swipe_dismiss));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

        View confirmation = failWithBluetoothOn();
        long now = SystemClock.uptimeMillis();
        // A drag from near the left edge to the full width, at one height, is the swipe that
        // dismisses the confirmation.
        confirmation.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0));
        confirmation.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 200, 100, 0));
        confirmation.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, confirmation.getWidth(), 100, 0));
        host.run();
        assertNull(main.findViewById(R.id.swipe_dismiss));

        // Accepting again replaces the waiting Wi-Fi request, and leaving the app ends it.
        failWithBluetoothOn();
        // This second accept replaces the earlier network request, so exactly one callback stays
        // registered.
        click(R.id.accept_button);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        // Finishing the activity unregisters the callback.
        main.finish();
        host.run();
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void ftpServerFailsToStartWhenItsPortIsTaken() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        wifi(InetAddress.getLoopbackAddress());
        launch();
        select("Settings");
        // The socket holds port 2121 while the switch is turned on, so the server cannot bind;
        // try-with-resources closes it afterwards.
        try (ServerSocket taken = new ServerSocket(2121, 1, InetAddress.getLoopbackAddress())) {
            click(R.id.ftpSwitch);
            host.advance(100);
        }
        assertFalse(FsService.isRunning());
        // After the failure the switch is turned back off.
        assertFalse(((Switch) main.findViewById(R.id.ftpSwitch)).isChecked());
        assertEquals(app.getString(R.string.running_summary_failed), status());
        // A taken port is reported with the same toast as a missing Wi-Fi connection.
        assertEquals(app.getString(R.string.wifi_not_connected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reviewNotificationThreeDaysAfterTheFirstStart() throws Exception {
        launch();
        SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
        // The first start time is stored in milliseconds under this key in the app's preference
        // file; it must be within a minute of now.
        long first = prefs.getLong("Auto Delete Downloads", -1);
        assertTrue(Math.abs(System.currentTimeMillis() - first) < 60000);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());

        // Moving the stored time back three days, with commit so it is written before the
        // relaunch, makes the next start due for the review prompt.
        prefs.edit().putLong("Auto Delete Downloads", first - TimeUnit.DAYS.toMillis(3)).commit();
        launch();
        // The review notification is looked up by its fixed id.
        Notification notification = shadowOf(notifications).getNotification(849131244);
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId())); // else not posted
        // The notification's tap opens ReviewActivity.
        notification.contentIntent.send();
        host.run();
        assertTrue(host.getActivity() instanceof ReviewActivity);
    }

    /** The tour's tooltip with the text, or null when none shows. */
    private View tooltip(String text) {
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void firstRunTourOnTheNowPlayingDrawerAndTransferDialogInSettings() {
        launch();
        select("Songs");
        ((RecyclerView) main.findViewById(R.id.song_list)).getChildAt(0).performClick();
        host.run();
        assertTrue(main.wearableActionDrawer.isPeeking());
        View drawer = main.wearableActionDrawer;
        long now = SystemClock.uptimeMillis();
        // A press and release near the bottom of the peeking drawer opens it, which starts the
        // tour.
        drawer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, drawer.getHeight() - 10, 0));
        drawer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, drawer.getHeight() - 10, 0));
        host.run();
        assertTrue(main.wearableActionDrawer.isOpened());
        // Clicking a tooltip dismisses it and moves on to the next step.
        tooltip("Swipe album art to skip song").performClick();
        assertNull(tooltip("Swipe album art to skip song"));
        // The second step is centred on the drawer too, not on the tooltip just taken away.
        View second = tooltip("Scroll up to show more controls");
        int[] at = new int[2];
        drawer.getLocationInWindow(at);
        // The expected top margin is the drawer's vertical centre in the window minus half the
        // tooltip's height, in integer pixels: a drawer at y 0 with height 320 and a tooltip 40
        // high gives 160 - 20 = 140.
        assertEquals((at[1] + at[1] + drawer.getHeight()) / 2 - second.getMeasuredHeight() / 2,
                ((FrameLayout.LayoutParams) second.getLayoutParams()).topMargin);
        tooltip("Scroll up to show more controls").performClick();
        assertNull(tooltip("Scroll up to show more controls"));
        // Peeking and opening the drawer again must not show the tour a second time.
        main.wearableActionDrawer.getController().peekDrawer();
        main.wearableActionDrawer.getController().openDrawer();
        host.run();
        assertNull(tooltip("Swipe album art to skip song"));

        select("Settings");
        // The clock is moved on before the transfer dialog is looked for.
        host.advance(1000);
        assertEquals("Do you want to try an easier way to transfer files?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.reset();
        // Leaving Settings and coming back shows no dialog: it is offered once.
        select("Albums");
        select("Settings");
        host.advance(1000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
