/*
 * Stand-in for the Wearable Support library's ComplicationProviderService (no registry serves
 * that library). A Service whose complication callbacks the watch face system (the stand-in in
 * ComplicationManager) calls.
 */
package android.support.wearable.complications;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class ComplicationProviderService extends Service {

    public void onComplicationActivated(int complicationId, int type, ComplicationManager manager) {
    }

    public abstract void onComplicationUpdate(int complicationId, int type, ComplicationManager manager);

    public void onComplicationDeactivated(int complicationId) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The stand-in watch face system calls the callbacks directly, not through a binder.
        return null;
    }
}
