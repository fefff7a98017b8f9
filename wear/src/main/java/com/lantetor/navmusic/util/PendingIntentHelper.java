/*
 * Builds the PendingIntents that open the app at its splash screen and that send playback commands
 * to MediaPlayerService. Each service intent carries its own action string and request code, so
 * the system keeps them as separate PendingIntents; FLAG_UPDATE_CURRENT makes a repeat call reuse
 * the existing one and refresh its extras.
 */
package com.lantetor.navmusic.util;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;

import com.lantetor.navmusic.service.MediaPlayerService;
import com.lantetor.navmusic.ui.activity.SplashActivity;

public class PendingIntentHelper {
    /**
     * Request codes keep PendingIntents for the same component apart, since the system ignores
     * extras when it matches one PendingIntent against another.
     */
    public static final int REQ_CODE_MEDIA_BUTTON_RECEIVER = 10;
    public static final int REQ_CODE_NEW_EPISODE_DELETE = 1;
    public static final int REQ_CODE_PLAY_EPISODE = 2;
    public static final int REQ_CODE_OPEN_MAIN_ACTIVITY = 3;
    public static final int REQ_CODE_STOP_SERVICE = 4;
    public static final int REQ_CODE_SEEK_FORWARD = 5;
    public static final int REQ_CODE_SEEK_BACKWARD = 6;
    public static final int REQ_CODE_PLAY_OR_PAUSE = 7;
    public static final int REQ_CODE_OPEN_NOW_PLAYING_ACTIVITY = 8;
    public static final int REQ_CODE_NEW_DOWNLOAD_DELETE = 9;
    public static final int REQ_CODE_SHOW_EPISODE_INFO = 11;

    /**
     * The caller picks the request code; the task stack holds only the splash activity, so
     * launching it replaces the task with one that has the splash screen at its root.
     */
    public static PendingIntent getPlayEpisodeIntent(Context context, int requestCode) {
        Intent startIntent = new Intent(context, SplashActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(startIntent);
        return stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Uses request code 0 rather than one of the constants above, and launches the splash screen
     * without building a task stack.
     */
    public static PendingIntent getOpenMainActivityIntent(Context context) {
        Intent startIntent = new Intent(context, SplashActivity.class);
        return PendingIntent.getActivity(context, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The action string tells the service what to do; the next three methods differ only in their
     * action and request code.
     */
    public static PendingIntent getStopServiceIntent(Context context) {
        Intent startIntent = new Intent(context, MediaPlayerService.class);
        startIntent.setAction("com.lantetor.navmusic.ACTION_STOP");
        return PendingIntent.getService(context, REQ_CODE_STOP_SERVICE, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent getSeekForwardIntent(Context context) {
        Intent startIntent = new Intent(context, MediaPlayerService.class);
        startIntent.setAction("com.lantetor.navmusic.ACTION_NEXT");
        return PendingIntent.getService(context, REQ_CODE_SEEK_FORWARD, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent getSeekBackwardIntent(Context context) {
        Intent startIntent = new Intent(context, MediaPlayerService.class);
        startIntent.setAction("com.lantetor.navmusic.ACTION_PREVIOUS");
        return PendingIntent.getService(context, REQ_CODE_SEEK_BACKWARD, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent getPlayOrPauseIntent(Context context) {
        Intent startIntent = new Intent(context, MediaPlayerService.class);
        startIntent.setAction("com.lantetor.navmusic.ACTION_PAUSE_PLAY");
        return PendingIntent.getService(context, REQ_CODE_PLAY_OR_PAUSE, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
