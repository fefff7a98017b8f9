/*
 * Adds a fragment over MainActivity's drawer layout with a slide-in animation and tells the
 * activity about it before committing; context must be a MainActivity.
 */
package com.lantetor.navmusic.util;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;

import com.lantetor.navmusic.R;
import com.lantetor.navmusic.ui.activity.MainActivity;

public class TransactionHelper {
    public static void SlideIn(Context context, Fragment fragment){
        FragmentManager fM = ((Activity) context).getFragmentManager();
        FragmentTransaction fT = fM.beginTransaction();
        ((MainActivity)context).notifyFragmentOpened(fragment);
        fT.setCustomAnimations(R.animator.slide_in, 0);
        // Adds on top of whatever drawer_layout already holds instead of replacing it; exit
        // animation 0 means none.
        fT.add(R.id.drawer_layout, fragment);
        fT.commit();
    }
}
