package com.lantetor.navmusiclibrary.util;

/**
 * Looks classes up by name so this library compiles without them. Each getter returns null when
 * the class is absent at run time.
 */
public class ClassHelper {

    //Returns the main music playing activity class, or null if it is not found
    public static Class GetMainActivityClass(){
        // Must match the fully qualified name exactly. A rename only shows up as a null result,
        // because the exception is swallowed.
        String activity = "com.lantetor.navmusic.activity.MainActivity";
        Class activityClass = null;
        try
        {
            activityClass = Class.forName(activity);
        }
        catch(final ClassNotFoundException ex)
        {
        }
        return activityClass;
    }

    //Returns the PlayPauseComplicationProvider class, or null if it is not found
    public static Class GetPlayPauseComplicationProvider(){

        String className = "com.lantetor.navmusic.provider.PlayPauseComplicationProvider";
        Class providerClass = null;
        try
        {
            providerClass = Class.forName(className);
        }
        catch(final ClassNotFoundException ex)
        {
        }
        return providerClass;
    }

    //Returns the CurrentSongComplicationProvider class, or null if it is not found
    public static Class GetCurrentSongComplicationProvider(){

        String className = "com.lantetor.navmusic.provider.CurrentSongComplicationProvider";
        Class providerClass = null;
        try
        {
            providerClass = Class.forName(className);
        }
        catch(final ClassNotFoundException ex)
        {
        }
        return providerClass;
    }
}
