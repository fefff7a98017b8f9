/*
 * Stand-in for the Wearable Support library's WearableButtons (no registry serves that library).
 * The watch system is a host: the stand-in watch has no multi-function buttons besides its
 * power button, so it reports 0.
 */
package android.support.wearable.input;

import android.content.Context;

public final class WearableButtons {

    private WearableButtons() {
    }

    public static int getButtonCount(Context context) {
        return 0;
    }
}
