/*
 * Stand-in for the Wearable Support library's RemoteIntent (no registry serves that library).
 * The paired phone is a host: the stand-in logs each intent it would open on the phone and keeps
 * them, in order, for the running application (getOpenedOnPhone).
 */
package com.google.android.wearable.intent;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class RemoteIntent {

    private static final String TAG = "PairedPhone";
    private static final int RESULT_OK = 0;
    private static final List<Intent> opened = new ArrayList<>();
    private static Context owner;

    private RemoteIntent() {
    }

    public static void startRemoteActivity(Context context, Intent intent, ResultReceiver resultReceiver) {
        Log.i(TAG, "Would open on the phone: " + intent + " " + intent.getDataString());
        System.out.println("[phone] would open " + intent.getAction() + " " + intent.getDataString());
        synchronized (opened) {
            forApplication(context).add(new Intent(intent));
        }
        if (resultReceiver != null) {
            resultReceiver.send(RESULT_OK, null);
        }
    }

    /** The intents the running application asked the phone to open, oldest first. */
    public static List<Intent> getOpenedOnPhone(Context context) {
        synchronized (opened) {
            return new ArrayList<>(forApplication(context));
        }
    }

    private static List<Intent> forApplication(Context context) {
        Context app = context.getApplicationContext();
        if (owner != app) {
            owner = app;
            opened.clear();
        }
        return opened;
    }
}
