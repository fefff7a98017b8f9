/*
 * Shows a support screen with four buttons. Three pass a fixed complaint text, with this activity
 * as the context, to FeedbackMailer.send, and the fourth disables this activity's own component.
 * All wiring happens once in onCreate, and the only state the listeners share is the captured
 * context.
 */
package com.lantetor.navmusic;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        Button payAgainBtn = (Button) findViewById(R.id.pay_again);
        Button neverInstallsBtn = (Button) findViewById(R.id.never_installs);
        Button hideAppBtn = (Button) findViewById(R.id.hide_app);
        Button somethingElseBtn = (Button) findViewById(R.id.something_else);
        
        // Anonymous listeners can only capture final locals, and inside them this would mean the
        // listener, so the activity is kept here as a Context.
        final Context activity = this;
        payAgainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The text leaves a starred placeholder where the user's order number belongs.
            	FeedbackMailer.send(activity, "The NavMusic app is asking me to purchase it again on my watch. Please refund me the mobile purchase so I can buy it again.\nMy order number is **Order Number here. Should be on your Google Play Receipt.**");
            }
        });
        
        neverInstallsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	FeedbackMailer.send(activity, "The app never transfers to my watch.");
            }
        });
        
        somethingElseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	FeedbackMailer.send(activity, "");
            }
        });
        
        hideAppBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disable this activity so the app no longer shows in the launcher
                PackageManager p = getPackageManager();
                ComponentName componentName = new ComponentName(activity, MainActivity.class);
                // DONT_KILL_APP leaves the running process alone, so this screen stays open after
                // the click. The disabled state persists until something re-enables the component.
                p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        });
    }
	
}
