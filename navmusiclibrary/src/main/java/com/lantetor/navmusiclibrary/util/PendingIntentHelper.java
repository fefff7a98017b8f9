/*
 * Each public method wraps an explicit Intent in a PendingIntent with FLAG_UPDATE_CURRENT. The
 * three control methods go through getServiceIntent and differ only in the action string and
 * request code.
 */
package com.lantetor.navmusiclibrary.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lantetor.navmusiclibrary.activity.SplashActivity;
import com.lantetor.navmusiclibrary.service.MediaPlayerService;

/**
 * The notification's intents: the splash screen, and the controls sent to MediaPlayerService.
 * Each control has its own request code, so the PendingIntents stay apart.
 */
public class PendingIntentHelper {
    /**
     * Any new request code added here needs a value not already used, so its PendingIntent is not
     * mistaken for an existing one.
     */
    public static final int REQ_CODE_OPEN_MAIN_ACTIVITY = 3;
    public static final int REQ_CODE_SEEK_FORWARD = 5;
    public static final int REQ_CODE_SEEK_BACKWARD = 6;
    public static final int REQ_CODE_PLAY_OR_PAUSE = 7;

    public static PendingIntent getOpenMainActivityIntent(Context context) {
        Intent startIntent = new Intent(context, SplashActivity.class);
        return PendingIntent.getActivity(context, REQ_CODE_OPEN_MAIN_ACTIVITY, startIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Despite the seek name, this sends ACTION_NEXT, and the backward one sends ACTION_PREVIOUS.
     */
    public static PendingIntent getSeekForwardIntent(Context context) {
        return getServiceIntent(context, MediaPlayerService.ACTION_NEXT, REQ_CODE_SEEK_FORWARD);
    }

    public static PendingIntent getSeekBackwardIntent(Context context) {
        return getServiceIntent(context, MediaPlayerService.ACTION_PREVIOUS, REQ_CODE_SEEK_BACKWARD);
    }

    public static PendingIntent getPlayPauseIntent(Context context) {
        return getServiceIntent(context, MediaPlayerService.ACTION_PAUSE_PLAY, REQ_CODE_PLAY_OR_PAUSE);
    }

    private static PendingIntent getServiceIntent(Context context, String action, int requestCode) {
        Intent startIntent = new Intent(context, MediaPlayerService.class);
        startIntent.setAction(action);
        // When fired, this delivers the action to MediaPlayerService, starting the service if
        // needed. FLAG_UPDATE_CURRENT reuses a matching PendingIntent rather than creating a
        // second one.
        return PendingIntent.getService(context, requestCode, startIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
