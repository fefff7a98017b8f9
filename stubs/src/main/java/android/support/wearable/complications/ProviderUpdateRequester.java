/*
 * Stand-in for the Wearable Support library's ProviderUpdateRequester (no registry serves that
 * library). The watch face system is a host: this hands the request to the stand-in watch face
 * system, which asks the provider for fresh data of each active complication id.
 */
package android.support.wearable.complications;

import android.content.ComponentName;
import android.content.Context;

public class ProviderUpdateRequester {

    private final Context context;
    private final ComponentName provider;

    public ProviderUpdateRequester(Context context, ComponentName provider) {
        this.context = context;
        this.provider = provider;
    }

    public void requestUpdate(int... complicationIds) {
        ComplicationManager.requestUpdate(context, provider, complicationIds);
    }
}
