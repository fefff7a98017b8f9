/*
 * Runs the watch settings screen: an FTP server switch with a status line, switches for image
 * downloads and circular scrolling, and buttons for help, library rescan and theme. Turning the
 * switch on starts the server by broadcast if Wi-Fi is already connected; otherwise askForWifi
 * opens the Wi-Fi settings and starts the server once a matching network appears. Server state
 * comes back as broadcasts, which serverStateReceiver turns into status text through
 * updateRunningState. On a start failure it may offer to turn Bluetooth off, and stopServer turns
 * it back on later. mHandler carries the delayed status updates and the Wi-Fi timeout, the
 * receivers are registered only between onResume and onPause, and the view stays hidden until show
 * is called.
 */
package com.lantetor.navmusic.ui.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.wearable.activity.ConfirmationActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.wearable.intent.RemoteIntent;
import com.lantetor.navmusic.R;
import com.lantetor.navmusic.media.MediaUpdater;
import com.lantetor.navmusic.model.Song;
import com.lantetor.navmusic.service.FsService;
import com.lantetor.navmusic.ui.activity.MainActivity;
import com.lantetor.navmusic.util.SettingsUtil;
import com.lantetor.navmusic.util.SongUtil;
import com.lantetor.navmusic.util.TransactionHelper;
import com.lantetor.navmusic.util.TutorialUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import net.vrallev.android.cat.Cat;

public class SettingsFragment extends Fragment {
    private Button helpButton;
    /**
     * Set to true only in the start-failure path, when Bluetooth was on and the disable
     * confirmation was shown. Nothing shown here sets it back to false. stopServer reads it to
     * decide whether to turn Bluetooth back on.
     */
    private boolean bluetoothWasEnabled;
    private View view;
    private Switch ftpSwitch;
    private TextView status;
    private SongUtil songUtil;
    ScrollView scrollView;
    /**
     * Holds the delayed status runnables and the Wi-Fi timeout message. askForWifi replaces it, so
     * clearing it later only touches the newest handler's queue.
     */
    private Handler mHandler = new Handler();
    private SettingsFragment settingsFragment;
    /**
     * Set by updateRunningState once the server runs and has an address. Cleared by stopServer,
     * which only tries to restore Bluetooth while it is true.
     */
    private boolean successfullyConnected;
    /**
     * The Wi-Fi request of askForWifi while it waits, so a later request or onDestroy can end it.
     */
    private ConnectivityManager.NetworkCallback wifiRequestCallback;

    BroadcastReceiver serverStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
           Cat.v("action received: " + intent.getAction());

            // Clears every pending runnable and message on the current handler. This includes
            // askForWifi's message 1 and any status resets still pending from an earlier failure
            // broadcast, so these cannot fire after newer state arrives.
            mHandler.removeCallbacksAndMessages(null); //disable the connect timer
           // Runs for all three server actions before the failure check, so started and stopped
           // broadcasts only refresh the switch and status.
           updateRunningState();
            if (intent.getAction().equals("com.lantetor.navmusic.FTPSERVER_FAILEDTOSTART")){
               ftpSwitch.setChecked(false);
                // After 100 ms the failure text is shown, and Bluetooth handling is chosen. If
                // there is no adapter, only a log line is written. If the adapter is on, the
                // disable confirmation slides in. If it is off, Wi-Fi must be the problem, so a
                // toast says so.
                mHandler.postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        status.setText(R.string.running_summary_failed);
                        //turn off bluetooth
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (bluetoothAdapter == null) {
                            // Device does not support Bluetooth
                            Cat.e("Not able to get Bluetooth adapter");
                        } else if (bluetoothAdapter.isEnabled()){
                            //pop up disable bluetooth request
                            DisableBluetoothConfirmation disableBluetoothConfirmation = new DisableBluetoothConfirmation();
                            // settingsFragment stands in for the fragment because inside the
                            // Runnable, this refers to the Runnable.
                            disableBluetoothConfirmation.setConnectFragment(settingsFragment);
                            TransactionHelper.SlideIn(getActivity(), disableBluetoothConfirmation);
                            bluetoothWasEnabled = true;
                       } else {
                            //bluetooth is not enabled and user is not connected to wifi
                            showToast(getContext().getString(R.string.wifi_not_connected));
                        }
                    }
                }, 100);


            // Five seconds after the failure, the status falls back to the stopped text unless a
            // later broadcast has cleared the handler first.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    status.setText(R.string.running_summary_stopped);
                }
           }, 5000);
            }
        }
    };

    /**
     * Only Bluetooth turning off (STATE_OFF) re-checks the switch. A missing extra reads as
     * BluetoothAdapter.ERROR and is ignored. Re-checking fires the switch listener and so the
     * start flow.
     */
    private final BroadcastReceiver bluetoothChangedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_OFF) {
                    ftpSwitch.setChecked(true);
                }
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up once here, and the listeners below write each change straight to
        // SettingsUtil or act at once.
        view = inflater.inflate(R.layout.fragment_settings, container, false);

        ftpSwitch = (Switch) view.findViewById(R.id.ftpSwitch);
        helpButton = (Button) view.findViewById(R.id.helpButton);
        Button rescanButton = (Button) view.findViewById(R.id.rescanButton);
        Switch downloadImagesSwitch = (Switch) view.findViewById(R.id.downloadSwitch);
        status = (TextView) view.findViewById(R.id.statusView);
        LinearLayout themeButton = (LinearLayout)view.findViewById(R.id.theme_button);

        scrollView = (ScrollView) view.findViewById(R.id.scroll);
        Switch circularScrollingSwitch = (Switch) view.findViewById(R.id.circular_scrolling);
        View circularDiv = view.findViewById(R.id.circular_div);

        // Stored so that anonymous inner classes, such as the receiver's Runnable, can hand the
        // fragment itself to other screens.
        settingsFragment = this;

        //Hide circular scrolling for square watches
        if(!getContext().getResources().
                getBoolean(R.bool.is_round)){
            circularScrollingSwitch.setVisibility(Switch.GONE);
            circularDiv.setVisibility(View.GONE);
        }

        downloadImagesSwitch.setChecked(SettingsUtil.getDownloadImages());
        circularScrollingSwitch.setChecked(SettingsUtil.GetCircularScrolling(getContext()));

        // The FTP controls are wired only if the device reports the Wi-Fi feature. Otherwise the
        // switch is removed and the status is made invisible but still takes up its space.
        if (hasWiFi()){
            // Called before the listener is attached, so setting the switch to match the server
            // here does not send a start or stop.
            updateRunningState();
            ftpSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean active) {


                    if (active) {
                        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                        updateRunningState();
                        if (cm != null) {

                            WifiManager wManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                            // A network id of -1 means Wi-Fi is not associated with any network.
                            // Only an enabled and associated Wi-Fi goes straight to startServer.
                            if (wManager.isWifiEnabled() && wManager.getConnectionInfo().getNetworkId() != -1) {
                                startServer();
                            } else {
                                askForWifi(cm);
                            }

                        }
                    } else {
                        stopServer();
                    }
                }
            });
        } else { //hide the FTP options
            ftpSwitch.setVisibility(Switch.GONE);
            status.setVisibility(TextView.INVISIBLE);
        }

        downloadImagesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean active) {
                 SettingsUtil.SetDownloadImages(active);
            }
        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // SDK levels above M, that is N and newer, open the help URL on the paired phone
                // and play the open-on-phone confirmation. Older levels only show the URL as a
                // toast.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    Intent intent = new Intent(Intent.ACTION_VIEW)
                            .addCategory(Intent.CATEGORY_BROWSABLE)
                            .setData(Uri.parse(getResources().getString(R.string.help_url)));
                    RemoteIntent.startRemoteActivity(getContext(), intent, null);
                    Intent confirmationActivity = new Intent(getContext(),
                            ConfirmationActivity.class);
                    confirmationActivity.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE,
                            ConfirmationActivity.OPEN_ON_PHONE_ANIMATION);
                    startActivity(confirmationActivity);
                } else {
                    showToast(getResources().getString(R.string.help_url));
                }
            }
        });

        rescanButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Uses the thread pool so the scan does not queue behind other AsyncTasks on the
                // default serial executor. setSongUtil must have been called first, because the
                // task calls getSongs on the first array element.
                new ScanFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SongUtil[]{songUtil});
            }
        });

        themeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Opens the theme picker on top of this screen.
                TransactionHelper.SlideIn(getContext(), new ThemePickerFragment());
            }
        });

        circularScrollingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean active) {
                SettingsUtil.SetCircularScrolling(getContext(), active);
                showToast(getContext().getString(R.string.restart));
            }
        });

        // The screen starts invisible. show makes it visible.
        hide();
      
        return view;
    }

    /**
     * Opens the watch Wi-Fi settings and requests an unmetered, internet-capable Wi-Fi network.
     * When one becomes available, the request ends and the server is started; a request still
     * waiting from an earlier call is ended first. mHandler is replaced, so later clears act on
     * this new handler. Message 1 is only a 10 s timeout marker; handleMessage ignores it, and
     * onAvailable or a server broadcast removes it.
     */
    public void askForWifi(final ConnectivityManager cm) {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // messages only mark the connect timeout; nothing to handle
            }
        };

        // Ends a request still waiting from an earlier call, so two callbacks cannot both start
        // the server.
        endWifiRequest(cm);

        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Runs at most once per request: the callback unregisters itself and clears the
                // field, so a later endWifiRequest does not unregister it a second time.
                // Unregistering a callback that is not registered throws IllegalArgumentException.
                super.onAvailable(network);
                cm.unregisterNetworkCallback(this);
                wifiRequestCallback = null;
                mHandler.removeMessages(1);
                startServer();
            }
        };

        try {
            // Opens the watch's add-network screen. If no activity handles this action, a toast is
            // shown instead, but the network request below is still made.
            getContext().startActivity(new Intent("com.google.android.clockwork.settings.connectivity.wifi.ADD_NETWORK_SETTINGS"));
        } catch (ActivityNotFoundException e) {
            showToast("Please make sure you are connected to WiFi. You may have to disable bluetooth.");
        }



        NetworkRequest.Builder nrb = new NetworkRequest.Builder();
        // Only an unmetered Wi-Fi network with internet capability triggers onAvailable.
        nrb.addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        NetworkRequest nr = nrb.build();

        try {
            // requestNetwork throws SecurityException when the app lacks the needed network
            // permission. In that case the callback is never stored, but the timeout message is
            // still sent.
            cm.requestNetwork(nr, networkCallback);
            wifiRequestCallback = networkCallback;
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }

        // Message 1 fires after 10 s, and handleMessage does nothing with it.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(1), 10000);
    }

    /**
     * Ends the Wi-Fi request that askForWifi left waiting, if there is one.
     */
    private void endWifiRequest(ConnectivityManager cm) {
        // With no waiting request, this does nothing, so calling it from both askForWifi and
        // onDestroy is harmless.
        if (wifiRequestCallback != null) {
            cm.unregisterNetworkCallback(wifiRequestCallback);
            wifiRequestCallback = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Brings the switch and status in line with the server before listening for its
        // broadcasts.
        updateRunningState();

        Cat.d("onResume: Registering the FTP server actions");

        IntentFilter serverStartFilter = new IntentFilter();
        serverStartFilter.addAction("com.lantetor.navmusic.FTPSERVER_STARTED");
        serverStartFilter.addAction("com.lantetor.navmusic.FTPSERVER_STOPPED");
        serverStartFilter.addAction("com.lantetor.navmusic.FTPSERVER_FAILEDTOSTART");

        IntentFilter btFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

        // Each registerReceiver here is matched by an unregisterReceiver in onPause. Unregistering
        // a receiver that was never registered throws IllegalArgumentException, so the two must
        // stay paired.
        getActivity().registerReceiver(serverStateReceiver, serverStartFilter);
        getActivity().registerReceiver(bluetoothChangedReceiver, btFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(serverStateReceiver);
        getActivity().unregisterReceiver(bluetoothChangedReceiver);
    }

    private void showToast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
    }


    private void updateRunningState() {
        final Resources res = getResources();

        boolean isRunning = FsService.isRunning();
        if (isRunning) {
            ftpSwitch.setChecked(true);
            InetAddress address = FsService.getLocalInetAddress();

            if (address == null) {
                Cat.v("Unable to retrieve wifi ip address");
                status.setText(R.string.running_summary_failed_to_get_ip_address);

                return;
            }

            String iptext = res.getString(R.string.running_summary_started,
                    "ftp://" + address.getHostAddress() + ":" + FsService.PORT + "/");
            status.setText(iptext);
            // tell user we are connected
            successfullyConnected = true;
            showToast(getResources().getString(R.string.connections_help));

            //hide the player if present
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity.playerIntent != null){
                getContext().stopService(mainActivity.playerIntent);
                mainActivity.hideActionDrawer();
            }

        } else {
            ftpSwitch.setChecked(false);
            status.setText(R.string.running_summary_stopped);
        }
    }

    /**
     * The start request reaches the server's receivers as explicit copies via
     * sendImplicitBroadcast.
     */
    private void startServer() {
        // Send implicit intent for the FTP Server to start
        final Intent ftpServerIntent = new Intent("com.lantetor.navmusic.ACTION_START_FTPSERVER");
        sendImplicitBroadcast(getContext(), ftpServerIntent);
     }

    private void stopServer() {
        final Intent ftpServerIntent = new Intent("com.lantetor.navmusic.ACTION_STOP_FTPSERVER");
        sendImplicitBroadcast(getContext(), ftpServerIntent);

        // Bluetooth is re-enabled only after a connection had succeeded, only if the failure path
        // had seen it on, and only if it is off now.
        if (successfullyConnected) {
            successfullyConnected = false;
            // re-enable bluetooth
            if (bluetoothWasEnabled) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null) {
                    if (!bluetoothAdapter.isEnabled() && bluetoothWasEnabled) {
                        bluetoothAdapter.enable();
                        showToast(getContext().getString(R.string.re_enabling_bluetooth));
                    }
                }
            }
        }
    }


    /**
     * Sends one explicit copy of the intent to each receiver that matches it, so manifest-declared
     * receivers still get it where the platform limits implicit broadcasts. With two matches, two
     * broadcasts go out; with none, nothing is sent.
     */
    private static void sendImplicitBroadcast(Context ctxt, Intent i) {
        PackageManager pm=ctxt.getPackageManager();
        List<ResolveInfo> matches = pm.queryBroadcastReceivers(i, 0);

        for (ResolveInfo resolveInfo : matches) {
            Intent explicit = new Intent(i);
            ComponentName cn=
                    new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
                            resolveInfo.activityInfo.name);

            explicit.setComponent(cn);
            ctxt.sendBroadcast(explicit);
        }
    }

    /**
     * Requires onCreateView to have run, because view is only set there.
     */
    public void hide() {
        view.setVisibility(View.INVISIBLE);
    }

    public void show() {
        view.setVisibility(View.VISIBLE);
        scrollView.requestFocus();

        TutorialUtil tutorialUtil = new TutorialUtil(getActivity());
        // Only on the first visit to settings and on N or newer: devices without Wi-Fi get a toast
        // first, and after 1 s a dialog offers the store page. Choosing No just closes the dialog.
        if (tutorialUtil.isSettingsFirstTime(getContext()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            if (!hasWiFi()){
                showToast("FTP Transfer is not available on your device. Use NavExplorer to transfer music.");
            }

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(getContext())
                            .setTitle("NavExplorer")
                            .setMessage("Do you want to try an easier way to transfer files?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("market://details?id=com.lantetor.navexplorer"));
                                    getContext().startActivity(intent);
                                }
                            })
                            .setNegativeButton("No, I'm comfortable using FTP",  new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) { }
                            })
                            .show();

                }
            }, 1000);

        }
    }
    public void setSongUtil(SongUtil songUtil) {
        this.songUtil = songUtil;
    }



    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends any Wi-Fi request still waiting, so its callback cannot start the server after the
        // fragment is gone.
        endWifiRequest((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE));
    }


    private static class ScanFilesTask extends AsyncTask{
        @Override
        protected Object doInBackground(Object[] params) {
            return scanLibrary((SongUtil[])params);
        }

        /**
         * Two passes: each known song whose file no longer exists is reported as deleted, then the
         * Music folder under external storage is walked for audio files.
         */
        protected Void scanLibrary(SongUtil... songUtils) {
            SongUtil songUtil = songUtils[0];
            // notify for deleted files. Tell the media scanner to look for new files.
            ArrayList<Song> songs = songUtil.getSongs();

            for (Song song : songs) {
                String path = song.getUri();
               if (!new File(path).exists()) {
                    MediaUpdater.notifyFileDeleted(path);
                }
            }

            File musicDirectory = new File(Environment.getExternalStorageDirectory() + "/Music");
            Cat.d("Scanning directory " + musicDirectory.getAbsolutePath());
            SettingsFragment.scanFiles(musicDirectory.listFiles());
            return null;
        }
    }

    /**
     * Returns at once on null, which listFiles gives for a path that is not a directory or cannot
     * be read. Directories are walked recursively, so the recursion depth follows the folder
     * nesting.
     */
    public static void scanFiles(File[] files) {
        if (files == null) {
            return;
        }

        for (File f : files) {
            if (f.isDirectory()) {
                scanFiles(f.listFiles());
            } else {
                String type = null;
                try {
                    // guessContentTypeFromName can throw IndexOutOfBoundsException
                    type = URLConnection.guessContentTypeFromName(f.getName());
                }catch (IndexOutOfBoundsException e){
                    // A failed guess counts as an unknown type, so the file is skipped.
                    type = null;
                }
                // Any guessed type containing "audio" is reported as a new file: audio/mpeg
                // passes, image/jpeg does not.
                if (type != null && type.contains("audio") ) {
                     MediaUpdater.notifyFileCreated(f.getAbsolutePath());
                }
                Cat.d("Scanning files " + f.getName());
            }
        }
    }

    /**
     * Checks whether the hardware feature exists, not whether Wi-Fi is on or connected.
     */
    private boolean hasWiFi() {
        return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
    }
}
