package com.lantetor.navmusic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens an e-mail to the support address with the given text, for the user to finish and send.
 */
public class FeedbackMailer {

    public static void send(Context context, String text) {
        String address = context.getString(R.string.support_email);
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        email.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(email);
    }
}
