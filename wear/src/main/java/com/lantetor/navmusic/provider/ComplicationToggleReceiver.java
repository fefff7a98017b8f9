/*
 * Builds a broadcast PendingIntent that carries a provider component and a complication id, and on
 * receipt hands those two extras to ProviderUpdateRequester so that one provider refreshes that
 * one complication. getToggleIntent writes the extras that onReceive reads, so both must keep
 * using the same private keys.
 */
package com.lantetor.navmusic.provider;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.wearable.complications.ProviderUpdateRequester;

/**
 * Receives a complication's tap and asks its provider to update that complication.
 */
public class ComplicationToggleReceiver extends BroadcastReceiver {

    private static final String EXTRA_PROVIDER_COMPONENT = "com.lantetor.navmusic.provider.EXTRA_PROVIDER_COMPONENT";
    private static final String EXTRA_COMPLICATION_ID = "com.lantetor.navmusic.provider.EXTRA_COMPLICATION_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName provider = intent.getParcelableExtra(EXTRA_PROVIDER_COMPONENT);
        // A missing id defaults to -1, which is passed on to requestUpdate unchanged.
        int complicationId = intent.getIntExtra(EXTRA_COMPLICATION_ID, -1);
        new ProviderUpdateRequester(context, provider).requestUpdate(complicationId);
    }

    /**
     * The complication id is the request code, so each complication keeps its own PendingIntent.
     */
    public static PendingIntent getToggleIntent(Context context, ComponentName provider, int complicationId) {
        Intent intent = new Intent(context, ComplicationToggleReceiver.class);
        intent.putExtra(EXTRA_PROVIDER_COMPONENT, provider);
        intent.putExtra(EXTRA_COMPLICATION_ID, complicationId);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so a provider change for that id takes effect.
        return PendingIntent.getBroadcast(context, complicationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
