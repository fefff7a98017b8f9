package com.lantetor.navmusic.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts and stops FsService for the ACTION_START_FTPSERVER and ACTION_STOP_FTPSERVER broadcasts
 * that SettingsFragment sends to the receivers declared in the manifest.
 */
public class RequestStartStopReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, FsService.class);
        if ("com.lantetor.navmusic.ACTION_START_FTPSERVER".equals(intent.getAction())) {
            context.startService(service);
        } else if ("com.lantetor.navmusic.ACTION_STOP_FTPSERVER".equals(intent.getAction())) {
            context.stopService(service);
        }
    }
}
