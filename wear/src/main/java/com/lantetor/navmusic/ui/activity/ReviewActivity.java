/*
 * Shows a rate button; a tap sends a store-page intent for this package to the phone, plays the
 * open-on-phone confirmation on the watch, then closes this screen.
 */
package com.lantetor.navmusic.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.wearable.activity.ConfirmationActivity;
import android.view.View;

import com.google.android.wearable.intent.RemoteIntent;
import com.lantetor.navmusic.R;

/**
 * Opened by the review notification: offers to rate the app in the store on the phone.
 */
public class ReviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);

        findViewById(R.id.rate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with CATEGORY_BROWSABLE is the form RemoteIntent accepts for opening
                // a URI on the phone.
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.parse("market://details?id=" + getPackageName()));
                // With a null result receiver the watch learns nothing about whether the phone
                // opened the page, so the confirmation below always shows.
                RemoteIntent.startRemoteActivity(ReviewActivity.this, intent, null);
                Intent confirmationActivity = new Intent(ReviewActivity.this, ConfirmationActivity.class);
                confirmationActivity.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE,
                        ConfirmationActivity.OPEN_ON_PHONE_ANIMATION);
                startActivity(confirmationActivity);
                // Closing here means back from the confirmation does not return to the rate
                // button.
                finish();
            }
        });
    }
}
