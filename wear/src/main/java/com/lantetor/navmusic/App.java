package com.lantetor.navmusic;

import android.app.Application;
import android.content.Context;

/**
 * The application. Keeps its context for the classes that have none of their own, such as the
 * settings and the complication providers, which read it when they are constructed.
 */
public class App extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
