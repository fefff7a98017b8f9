/*
 * Shows a gate screen that keeps the rest of the app closed until it is unlocked. It unlocks at
 * once if a saved flag says so, or after the icon is tapped 15 times. Unlocking saves the flag
 * through SettingsUtil, opens SplashActivity and finishes this screen. Three buttons open a
 * prefilled email through ContactHelper, and a fourth disables this activity's own component
 * through PackageManager.
 */
package com.lantetor.navmusic.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.lantetor.navmusic.R;
import com.lantetor.navmusiclibrary.activity.SplashActivity;
import com.lantetor.navmusiclibrary.util.SettingsUtil;

import net.vrallev.android.cat.Cat;

public class CoverActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cover);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Button pay_again = (Button) findViewById(R.id.pay_again);
        Button never_installs = (Button) findViewById(R.id.never_installs);
        Button hide_app = (Button) findViewById(R.id.hide_app);
        Button something_else = (Button) findViewById(R.id.something_else);
        ImageView icon = (ImageView) findViewById(R.id.icon_secret);

        // One Toast is made here and reused by every countdown tap, with only its text replaced,
        // so each tap shows the same toast again.
        final Toast toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0,0);

        // Already unlocked, so go straight to the splash screen
        if (SettingsUtil.GetPreviewUnlocked(this)) {
            startSplash();
        }

        // Tapping the icon 15 times unlocks the app; the last taps show a countdown toast
        final CoverActivity activity = this;
        icon.setOnClickListener(new View.OnClickListener() {
            // The counter lives in this listener instance, so it starts over at 15 whenever the
            // activity is created again. Taps bring it to 14, 13 and so on, down to 0 on the 15th
            // tap.
            int count = 15;

            @Override
            public void onClick(View v) {
                count--;
                Cat.d("Count is " + count);
                if (count < 1) {
                    startSplash();
                }
                final String text = "You are " + count + " taps away from unlocking the mobile app.";
                // The countdown shows once count drops to 5, which is the 10th tap, and keeps
                // showing on each later tap.
                if ( count < 6) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toast.setText(text);
                            toast.show();
                        }
                    });
                }
            }
        });

        pay_again.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The body leaves a line for the user to replace with their own order number
                // before sending.
                String orderNumber = "**Order Number here. Should be on your Google Play Receipt.**";
                String message = "The NavMusic app is asking me to purchase it again on my watch. " +
                        "Please refund me the mobile purchase so I can buy it again.\n" +
                        "My order number is " + orderNumber;
                ContactHelper.StartEmail(CoverActivity.this, message );
            }
        });

        never_installs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactHelper.StartEmail(CoverActivity.this, "The app never transfers to my watch.");
            }
        });

        something_else.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty body leaves the whole message to the user.
                ContactHelper.StartEmail(CoverActivity.this, "");
            }
        });

        // Disable this activity's component so its launcher entry goes away
        hide_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PackageManager p = getPackageManager();
                ComponentName componentName = new ComponentName(CoverActivity.this, CoverActivity.class);
                // DONT_KILL_APP keeps the running process alive while the component state changes.
                // The disabled state stays until something enables the component again.
                p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        });
    }

    /**
     * Saves the unlock flag first, so later launches skip the cover through the check in onCreate.
     * The finish call removes this screen, so Back from the splash does not return here.
     */
    private void startSplash() {
        SettingsUtil.SetPreviewUnlocked(this, true);
        Intent openMain = new Intent(CoverActivity.this, SplashActivity.class);
        startActivity(openMain);
        finish();
    }
}
