/*
 * Supplies an icon-only complication that shows a skip-next icon, and a tap fires
 * PendingIntentHelper's seek-forward intent. No ids are registered with ComplicationHelper, and
 * activation and deactivation only call the superclass. Every update request is answered with
 * either icon data or noUpdateRequired, so the manager is never left waiting.
 */
package com.lantetor.navmusic.provider;

import android.content.Intent;
import android.graphics.drawable.Icon;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import android.support.wearable.complications.ComplicationProviderService;

import com.lantetor.navmusic.App;
import com.lantetor.navmusic.R;
import com.lantetor.navmusic.util.PendingIntentHelper;

public class SkipForwardComplicationProvider extends ComplicationProviderService {

    /**
     * Created from the application context when the service instance is constructed, so
     * App.getAppContext() must already be set up at that point. The same icon is reused on every
     * update.
     */
    Icon skipForwardIcon = Icon.createWithResource(App.getAppContext(), R.drawable.ic_skip_next_white_24dp);

    @Override
    public void onComplicationActivated(int complicationId, int dataType, ComplicationManager complicationManager) {
        super.onComplicationActivated(complicationId, dataType, complicationManager);
    }

    @Override
    public void onComplicationUpdate(int complicationId, int type, ComplicationManager complicationManager) {

        ComplicationData sampleData = null;

        Intent intent = new Intent("com.lantetor.navmusic.SkipToNext");
        App.getAppContext().sendBroadcast(intent);

        // Only the TYPE_ICON case produces data. Any other requested type ends with sampleData
        // still null.
        switch (type) {
            case ComplicationData.TYPE_ICON:
                // The seek-forward tap intent comes from PendingIntentHelper and is rebuilt on
                // each update instead of being cached.
                sampleData =
                        new ComplicationData.Builder(ComplicationData.TYPE_ICON)
                                .setIcon(skipForwardIcon)
                                .setTapAction(PendingIntentHelper.getSeekForwardIntent(App.getAppContext()))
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

    @Override
    public void onComplicationDeactivated(int complicationId){
        super.onComplicationDeactivated(complicationId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
