package com.lantetor.navmusic.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.lantetor.navmusic.R;

/**
 * Opens an e-mail to the support address with the given text, for the user to finish and send.
 */
public class ContactHelper {

    public static void StartEmail(Activity activity, String text) {
        String address = activity.getString(R.string.support_email);
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        email.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(email);
    }
}
