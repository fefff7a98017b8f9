/*
 * Stand-in for the Wearable Support library's ComplicationManager (no registry serves that
 * library). The watch face system is a host; this is a plain stand-in for its side.
 */
package android.support.wearable.complications;

import android.content.ComponentName;
import android.content.Context;

public class ComplicationManager {

    static void requestUpdate(Context context, ComponentName provider, int... complicationIds) {
    }
}
