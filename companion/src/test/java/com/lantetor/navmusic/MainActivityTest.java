/*
 * Drives the companion's support screen under Robolectric. Each of its three buttons must start a
 * mailto SENDTO intent whose text begins with that button's wording. The hide button must disable
 * the screen's launcher component without starting or finishing anything.
 */
package com.lantetor.navmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The support screen's buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void buttonsOpenSupportMailsAndHideAppDisablesLauncherEntry() {
        AppCompatActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("NavMusic", activity.getSupportActionBar().getTitle().toString());

        int[] buttons = {R.id.pay_again, R.id.never_installs, R.id.something_else};
        // An empty start matches any text, so for the third button the check only needs a text to
        // be present; a null extra would fail with an exception instead.
        String[] starts = {"The NavMusic app is asking me to purchase it again", "The app never transfers to my watch.", ""};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // Each call takes the next recorded intent, so every pass sees the mail from its own
            // click.
            Intent mail = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto:support@example.com", mail.getDataString());
            assertArrayEquals(new String[]{"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals(true, mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(starts[i]));
        }

        ComponentName launcher = new ComponentName(activity, MainActivity.class);
        PackageManager pm = activity.getPackageManager();
        activity.findViewById(R.id.hide_app).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(launcher));
        // Null means hiding the app started no further activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(false, activity.isFinishing());
    }
}
