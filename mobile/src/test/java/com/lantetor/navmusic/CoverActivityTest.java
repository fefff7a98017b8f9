/*
 * Exercises the mobile cover screen: the same three support mails as the companion, hiding the
 * cover's own launcher component, and a hidden unlock on the icon. Fifteen icon taps open the
 * splash screen and close the cover, with one progress toast on the tenth tap. The unlock also
 * still applies to a freshly built cover.
 */
package com.lantetor.navmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.lantetor.navmusic.activity.CoverActivity;
import com.lantetor.navmusiclibrary.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The cover screen. */
@RunWith(RobolectricTestRunner.class)
public class CoverActivityTest {

    @Test
    public void supportMailsHideAppAndFifteenTapsUnlock() {
        CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();

        int[] buttons = {R.id.pay_again, R.id.never_installs, R.id.something_else};
        String[] starts = {"The NavMusic app is asking me to purchase it again", "The app never transfers to my watch.", ""};
        for (int i = 0; i < buttons.length; i++) {
            cover.findViewById(buttons[i]).performClick();
            Intent mail = shadowOf(cover).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto:support@example.com", mail.getDataString());
            assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(starts[i]));
        }

        cover.findViewById(R.id.hide_app).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, cover.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(cover, CoverActivity.class)));

        View icon = cover.findViewById(R.id.icon_secret);
        // Nine taps stay silent, because no toast appears before the tenth.
        for (int tap = 1; tap <= 9; tap++) {
            icon.performClick();
        }
        // Idling the main looper runs any posted work, so a toast that was due would be recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
        icon.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Ten taps are made and fifteen are needed, so the toast reports 5.
        assertEquals("You are 5 taps away from unlocking the mobile app.", ShadowToast.getTextOfLatestToast());
        for (int tap = 11; tap <= 14; tap++) {
            icon.performClick();
        }
        // Fourteen taps still start nothing; the fifteenth opens the splash screen.
        assertNull(shadowOf(cover).getNextStartedActivity());
        icon.performClick();
        assertEquals(SplashActivity.class.getName(), shadowOf(cover).getNextStartedActivity().getComponent().getClassName());
        assertTrue(cover.isFinishing());

        // later starts skip the cover
        CoverActivity again = Robolectric.buildActivity(CoverActivity.class).setup().get();
        // The unlock outlives the tapped instance: the fresh one forwards to the splash and
        // finishes straight after setup.
        assertEquals(SplashActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
