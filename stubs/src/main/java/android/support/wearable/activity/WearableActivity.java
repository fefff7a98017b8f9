/*
 * Stand-in for the Wearable Support library's WearableActivity (no registry serves that library).
 * The watch system is a host: it (here com.lantetor.stubs.Host, or a test) calls onEnterAmbient,
 * onUpdateAmbient and onExitAmbient; this base class keeps isAmbient in step with those calls.
 */
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

public class WearableActivity extends Activity {

    private boolean ambientEnabled;
    private boolean ambient;

    /** Asks the watch system for ambient mode instead of closing the activity when the screen dims. */
    public final void setAmbientEnabled() {
        ambientEnabled = true;
    }

    /** Whether setAmbientEnabled was called, so the watch system may put this activity in ambient. */
    public final boolean isAmbientEnabled() {
        return ambientEnabled;
    }

    public final boolean isAmbient() {
        return ambient;
    }

    public void onEnterAmbient(Bundle ambientDetails) {
        ambient = true;
    }

    public void onUpdateAmbient() {
    }

    public void onExitAmbient() {
        ambient = false;
    }
}
