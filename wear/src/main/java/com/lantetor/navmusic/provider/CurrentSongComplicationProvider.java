/*
 * Supplies a watch-face complication that shows the current song, with the title as the main text
 * and the artist as the title line. It handles both the short-text and the long-text types, and
 * each one taps through to a toggle intent from ComplicationToggleReceiver. Activation and
 * deactivation register and unregister each complication id with ComplicationHelper. The same
 * helper supplies the title and artist that are read fresh on every update.
 */
package com.lantetor.navmusic.provider;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import android.support.wearable.complications.ComplicationProviderService;
import android.support.wearable.complications.ComplicationText;

import com.lantetor.navmusiclibrary.util.ComplicationHelper;

import net.vrallev.android.cat.Cat;

public class CurrentSongComplicationProvider extends ComplicationProviderService {

    /**
     * Holds the id from the most recent activation and stays -1 until onComplicationActivated
     * runs. Updates use their own id parameter, not this field.
     */
    int complicationId=-1;

    @Override
    public void onComplicationActivated(int complicationId, int dataType, ComplicationManager complicationManager) {
        this.complicationId = complicationId;
        // Registers the id with ComplicationHelper before the superclass call, and
        // onComplicationDeactivated removes it again.
        ComplicationHelper.addId(this, complicationId);
        super.onComplicationActivated(complicationId, dataType, complicationManager);
    }

    @Override
    public void onComplicationUpdate(int complicationId, int type, ComplicationManager complicationManager) {

        try {
            Cat.e("Class: " + String.valueOf(getClass()));
            // The tap intent is built from this provider's own component and the requested id, so
            // each complication gets its own intent on every update.
            PendingIntent complicationPendingIntent = ComplicationToggleReceiver.getToggleIntent(this,
                    new ComponentName(this, this.getClass()), complicationId);

            ComplicationData sampleData = null;

            // Only short-text and long-text requests produce data. Any other type leaves
            // sampleData null, and the manager is then told no update is required.
            switch (type) {
                case ComplicationData.TYPE_SHORT_TEXT:
                    // The title and artist are read from ComplicationHelper at build time, so the
                    // text reflects whatever the helper holds when the update runs.
                    sampleData =
                            new ComplicationData.Builder(ComplicationData.TYPE_SHORT_TEXT)
                                    .setShortText(ComplicationText.plainText(ComplicationHelper.getTitle(this)))
                                    .setShortTitle(ComplicationText.plainText(ComplicationHelper.getArtist(this)))
                                    .setTapAction(complicationPendingIntent)
                                    .build();
                    break;
                // Long text is filled through the long text and long title fields, with the same
                // title and artist as the short-text type.
                case ComplicationData.TYPE_LONG_TEXT:
                    sampleData =
                            new ComplicationData.Builder(ComplicationData.TYPE_LONG_TEXT)
                                    .setLongText(ComplicationText.plainText(ComplicationHelper.getTitle(this)))
                                    .setLongTitle(ComplicationText.plainText(ComplicationHelper.getArtist(this)))
                                    .setTapAction(complicationPendingIntent)
                                    .build();
                    break;
            }

            if (sampleData != null) {
                complicationManager.updateComplicationData(complicationId, sampleData);
            } else {
                // If no data is sent, we still need to inform the ComplicationManager.
                complicationManager.noUpdateRequired(complicationId);
            }
        }catch (IllegalStateException e) {
            // When an IllegalStateException is thrown, the request is still answered.
            e.printStackTrace();
            complicationManager.noUpdateRequired(complicationId);
        }
    }

    @Override
    public void onComplicationDeactivated(int complicationId){
        // Mirrors the addId call made on activation, so the helper no longer lists ids of
        // complications that were taken off the watch face.
        ComplicationHelper.removeId(this, complicationId);
        super.onComplicationDeactivated(complicationId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
