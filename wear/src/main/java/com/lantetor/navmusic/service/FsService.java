/*
 * Runs one process-wide FTP server that lets anonymous clients write to external storage, and
 * reports its state by broadcast. onStartCommand checks the static server field first, so a
 * repeated start only announces FTPSERVER_STARTED again. Otherwise it requires a Wi-Fi address,
 * then builds the listener, the connection config and the user, and stores the server only after
 * start succeeds. onDestroy stops and clears that same field, which isRunning also reads.
 * getLocalInetAddress is static and uses the application context, so code outside the service can
 * call it.
 */
package com.lantetor.navmusic.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.IBinder;

import com.lantetor.navmusic.App;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import net.vrallev.android.cat.Cat;

/**
 * FTP server (Apache FtpServer) on port 2121 over the watch's storage, for music transfer. It
 * answers with FTPSERVER_STARTED once it listens, FTPSERVER_FAILEDTOSTART when it cannot (no Wi-Fi
 * address, port taken) and FTPSERVER_STOPPED when it stops.
 */
public class FsService extends Service {

    public static final int PORT = 2121;

    /**
     * Static, so it outlives a single service instance. It is non-null only between a successful
     * start and onDestroy.
     */
    private static FtpServer server;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (server != null) {
            sendBroadcast(new Intent("com.lantetor.navmusic.FTPSERVER_STARTED"));
            return START_NOT_STICKY;
        }
        // The address is only checked here; the listener is not bound to it.
        if (getLocalInetAddress() == null) {
            Cat.e("No Wi-Fi address, FTP server not started");
            failedToStart();
            return START_NOT_STICKY;
        }

        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setPort(PORT);
        serverFactory.addListener("default", listenerFactory.createListener());

        ConnectionConfigFactory connectionConfigFactory = new ConnectionConfigFactory();
        // With anonymous login enabled, clients log in as the user named anonymous that is saved
        // below.
        connectionConfigFactory.setAnonymousLoginEnabled(true);
        serverFactory.setConnectionConfig(connectionConfigFactory.createConnectionConfig());

        BaseUser user = new BaseUser();
        user.setName("anonymous");
        user.setHomeDirectory(Environment.getExternalStorageDirectory().getAbsolutePath());
        List<Authority> authorities = new ArrayList<>();
        // Without this authority the user could only read files, so clients could not upload.
        authorities.add(new WritePermission());
        user.setAuthorities(authorities);

        try {
            serverFactory.getUserManager().save(user);
            FtpServer ftpServer = serverFactory.createServer();
            ftpServer.start();
            // The field is assigned only after start returns, so a failed start leaves it null and
            // a later start command tries again.
            server = ftpServer;
        } catch (FtpException | RuntimeException e) {
            Cat.e("FTP server failed to start: " + e);
            failedToStart();
            return START_NOT_STICKY;
        }
        sendBroadcast(new Intent("com.lantetor.navmusic.FTPSERVER_STARTED"));
        // START_STICKY is returned only once the server runs; both failure paths return
        // START_NOT_STICKY.
        return START_STICKY;
    }

    private void failedToStart() {
        sendBroadcast(new Intent("com.lantetor.navmusic.FTPSERVER_FAILEDTOSTART"));
        // stopSelf leads to onDestroy, which sends no FTPSERVER_STOPPED because server is still
        // null.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (server != null) {
            server.stop();
            server = null;
            sendBroadcast(new Intent("com.lantetor.navmusic.FTPSERVER_STOPPED"));
        }
    }

    public static boolean isRunning() {
        // A server object that exists but has already been stopped counts as not running.
        return server != null && !server.isStopped();
    }

    /**
     * The Wi-Fi address, or null when Wi-Fi has none.
     */
    public static InetAddress getLocalInetAddress() {
        WifiManager wifiManager = (WifiManager) App.getAppContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        // The value 0 means Wi-Fi has no assigned address.
        if (ip == 0) {
            return null;
        }
        // The address comes in little-endian byte order.
        byte[] bytes = new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
        try {
            // Example: ip 0x0100A8C0 gives the bytes C0, A8, 00, 01, which is 192.168.0.1.
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            // The array always has four bytes, a legal length, so this branch is not expected to
            // run.
            return null;
        }
    }
}
