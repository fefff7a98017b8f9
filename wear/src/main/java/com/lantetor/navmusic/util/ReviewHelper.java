/*
 * Shows a notification, at most once, asking the user to rate the app a few days after first
 * launch. AskForReview keeps one timestamp in the app-private preferences: -1 (absent) means
 * nothing has been recorded yet, a real time marks the first launch, and 0 marks that the prompt
 * was already shown.
 */
package com.lantetor.navmusic.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.lantetor.navmusic.R;
import com.lantetor.navmusic.ui.activity.ReviewActivity;

import java.util.Date;

public class ReviewHelper {
    /**
     * Preference key that holds the first-launch time or the 0 sentinel; the key text is used as
     * it stands.
     */
    private static String FIRST_LAUNCH_DATE = "Auto Delete Downloads";
    private static int DAYS_TO_ASK = 3;
    private static String NOTIFICATION_CHANNEL_ID = "navmusic_review";


    /**
     * Does nothing at API level M or below. Example: the first call stores today; a later call,
     * when DateUtils reports three or more days since then, posts the notification and writes 0,
     * after which the firstDate != 0 test fails and the prompt never repeats.
     */
    public static void AskForReview(Context context) {
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            long firstDate = prefs.getLong(FIRST_LAUNCH_DATE, -1);
            Date fDate = new Date(firstDate);

            if(firstDate== -1){
                Date today = DateUtils.getCurrentDate();
                edit.putLong(FIRST_LAUNCH_DATE, today.getTime()).apply();
            }else if(DateUtils.getDifferenceDays(fDate, DateUtils.getCurrentDate()) >= DAYS_TO_ASK && firstDate != 0) {
                showNotification(context);
                edit.putLong(FIRST_LAUNCH_DATE, 0).apply();
            }
        }
    }

    /**
     * Both a tap on the notification and its single inline action open ReviewActivity through the
     * same PendingIntent.
     */
    private static void showNotification(Context context){
        Intent intent = new Intent(context, ReviewActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Action.WearableExtender actionExtender =
                new NotificationCompat.Action.WearableExtender()
                        .setHintDisplayActionInline(true);

        NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_smartphone_white_24dp, "cancel", pIntent).extend(actionExtender).build();
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                        .setContentIntent(pIntent)
                        .setContentTitle(context.getString(R.string.enjoying) + context.getString(R.string.app_name) + "?")
                        .setContentText(context.getString(R.string.rating))
                        .setOngoing(false)
                        .setSmallIcon(R.drawable.ic_star_white_24dp)
                        .addAction(action);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed id means a repeat post replaces the earlier notification instead of adding a
        // second one.
        int notificationId = 849131244;

        if (mNotificationManager != null) {
            // From API 26 a notification is posted only on a channel that exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists leaves a single channel, so this runs
                // on every post.
                mNotificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
            mNotificationManager.notify(notificationId, builder.build());
        }
    }
}
