/*
 * Supplies an icon complication that shows a pause icon while ComplicationHelper reports playback
 * and a play icon otherwise. The tap action depends on whether MediaPlayerService appears among
 * the running services. If it does not, a tap opens SplashActivity; if it does, the tap uses
 * PendingIntentHelper's play-or-pause intent. Complication ids are added to and removed from
 * ComplicationHelper on activation and deactivation, through the play-pause id calls rather than
 * the current-song ones.
 */
package com.lantetor.navmusic.provider;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import android.support.wearable.complications.ComplicationProviderService;

import com.lantetor.navmusic.App;
import com.lantetor.navmusic.R;
import com.lantetor.navmusic.service.MediaPlayerService;
import com.lantetor.navmusic.ui.activity.SplashActivity;
import com.lantetor.navmusiclibrary.util.ComplicationHelper;
import com.lantetor.navmusic.util.PendingIntentHelper;

import net.vrallev.android.cat.Cat;

public class PlayPauseComplicationProvider extends ComplicationProviderService {

    /**
     * Reassigned on each update to one of the two icons below, so it only ever holds the icon
     * chosen by the latest update.
     */
    Icon currentIcon;
    /**
     * Both icons are created from the application context when the service instance is
     * constructed, so App.getAppContext() must already return a context at that point.
     */
    Icon playIcon = Icon.createWithResource(App.getAppContext(), R.drawable.ic_media_play_dark);
    Icon pauseIcon = Icon.createWithResource(App.getAppContext(), R.drawable.ic_media_pause_dark);

    @Override
    public void onComplicationActivated(int complicationId, int dataType, ComplicationManager complicationManager) {
        ComplicationHelper.addPlayPauseId(this, complicationId);
        super.onComplicationActivated(complicationId, dataType, complicationManager);
    }

    @Override
    public void onComplicationUpdate(int complicationId, int type, ComplicationManager complicationManager) {

        Cat.e("updating play pause complication");

        ComplicationToggleReceiver.getToggleIntent(this,
                    new ComponentName(this, this.getClass()), complicationId);

        ComplicationData sampleData = null;

        // For example, when getIsPlaying returns true the complication shows pauseIcon, and when
        // it returns false it shows playIcon.
        if (ComplicationHelper.getIsPlaying(this)) {
            currentIcon = pauseIcon;
        } else {
            currentIcon = playIcon;
        }

        PendingIntent pendingIntent;

        // The service check is repeated on every update, so the tap target switches between
        // opening the app and toggling playback as the service starts or stops.
        if(!isMyServiceRunning(MediaPlayerService.class)) {
            // Player not running yet: tapping opens the app
            Intent appIntent = new Intent(App.getAppContext(), SplashActivity.class);
            // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching pending intent
            // and creates a new one on each update.
            pendingIntent = PendingIntent.getActivity(App.getAppContext(), 0, appIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }else {
             pendingIntent = PendingIntentHelper.getPlayOrPauseIntent(App.getAppContext());
        }

        // Only TYPE_ICON is filled in. Other types leave sampleData null, and the manager is then
        // told no update is required.
        switch (type) {
            case ComplicationData.TYPE_ICON:
                sampleData =
                        new ComplicationData.Builder(ComplicationData.TYPE_ICON)
                                .setIcon(currentIcon)
                                .setTapAction(pendingIntent)
                                .build();
                break;
            default:
                break;
        }



        if (sampleData != null) {
            complicationManager.updateComplicationData(complicationId, sampleData);
        } else {
            // If no data is sent, we still need to inform the ComplicationManager.
            complicationManager.noUpdateRequired(complicationId);
        }

    }

    /**
     * Walks the running services with Integer.MAX_VALUE as the limit, so the list is not capped,
     * and compares fully qualified class names. It returns false when nothing matches, including
     * when the list is empty.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onComplicationDeactivated(int complicationId){
        // Mirrors addPlayPauseId from activation, so the id list in ComplicationHelper follows
        // which complications are active.
        ComplicationHelper.removePlayPauseId(this, complicationId);
        super.onComplicationDeactivated(complicationId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
