/*
 * Stores and reads app preferences in the default SharedPreferences for the given Context: the
 * download-image, theme, digital-face and preview-unlocked flags, plus a snapshot of the last
 * playback state. Each setter opens an editor and writes with apply(), which updates memory at
 * once and queues the disk write asynchronously. Each getter supplies its own default when the key
 * is absent. The playback snapshot is kept as two Gson JSON strings for the album and playlist
 * lists and two ints, so GetLastSongState only restores real data after SetLastSongState has run
 * at least once.
 */
package com.lantetor.navmusiclibrary.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lantetor.navmusiclibrary.model.Album;
import com.lantetor.navmusiclibrary.model.Song;
import com.lantetor.navmusiclibrary.model.SongLibrary;

import java.util.ArrayList;
import java.util.List;

public class SettingsUtil {

    /**
     * Theme ids are stored as plain ints by SetCurrentTheme; the six constants use the values 0 to
     * 5.
     */
    public static final int THEME_BROWN = 0;
    public static final int THEME_RED = 1;
    public static final int THEME_PURPLE = 2;
    public static final int THEME_BLUE = 3;
    public static final int THEME_GREEN = 4;
    public static final int THEME_GRAY = 5;

    /**
     * These strings are the preference keys, so renaming one orphans any value already saved under
     * the old key.
     */
    private static String DOWNLOAD_IMAGES_SETTING = "Download Images";
    private static String THEME_SETTING = "Current Theme";
    private static String DIGITAL_SETTING = "Digital Face";
    private static String CIRCULAR_SCROLLING = "Circular Scrolling";

    private static String PREVIEW_UNLOCKED = "preview_unlocked";

    /**
     * The four keys below make up one playback snapshot and are always written together by
     * SetLastSongState.
     */
    private static String LAST_ALBUMS = "last_albums";
    private static String LAST_PLAYLIST = "last_playlist";
    private static String LAST_INDEX = "last_index";
    private static String LAST_POSITION = "last_position";


    public static void SetDownloadImages(Context context, Boolean downloadImages)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(DOWNLOAD_IMAGES_SETTING, downloadImages).apply();
    }

    public static Boolean getDownloadImages(Context context){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so images download until SetDownloadImages stores false.
        return settings.getBoolean(DOWNLOAD_IMAGES_SETTING, true);
    }

    public static void SetCurrentTheme(Context context, int theme){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(THEME_SETTING, theme).apply();
    }

    public static int GetCurrentTheme(Context context){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to THEME_BROWN. Any int stored by SetCurrentTheme is returned unchecked.
        return settings.getInt(THEME_SETTING, THEME_BROWN);
    }

    public static void SetDigital(Context context, boolean digital){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(DIGITAL_SETTING, digital).apply();
    }

    public static boolean GetDigital(Context context){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(DIGITAL_SETTING, false);
    }

    /**
     * All four values go through one editor and a single apply(), so they are published together
     * rather than as four separate writes.
     */
    public static void SetLastSongState(Context context, SongLibrary songLibrary){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        Gson gson = new Gson();
        String albumString = gson.toJson(songLibrary.getAlbums());
        String playlistString = gson.toJson(songLibrary.getPlaylist());

        editor.putString(LAST_ALBUMS, albumString);
        editor.putString(LAST_PLAYLIST, playlistString);
        editor.putInt(LAST_INDEX, songLibrary.getIndex());
        editor.putInt(LAST_POSITION, songLibrary.getLastPosition());
        editor.apply();
    }

    public static SongLibrary GetLastSongState(Context context){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SongLibrary songLibrary = new SongLibrary();
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
        // builds Album and Song objects rather than untyped maps. When no snapshot has been saved,
        // an empty string is passed to Gson for both lists.
        ArrayList<Album> albums =
                gson.fromJson(settings.getString(LAST_ALBUMS, ""), new TypeToken<List<Album>>(){}.getType());
        ArrayList<Song> playlist =
                gson.fromJson(settings.getString(LAST_PLAYLIST, ""), new TypeToken<List<Song>>(){}.getType());

        // Without a saved snapshot, both the index and the position fall back to 0.
        songLibrary.setIndex(settings.getInt(LAST_INDEX, 0));
        songLibrary.setLastPosition(settings.getInt(LAST_POSITION, 0));
        songLibrary.setPlaylist(playlist);
        songLibrary.setAlbums(albums);
        return songLibrary;
    }

    public static boolean GetPreviewUnlocked(Context context){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false until SetPreviewUnlocked stores true.
        return settings.getBoolean(PREVIEW_UNLOCKED, false);
    }

    public static void SetPreviewUnlocked(Context context, boolean previewUnlocked){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREVIEW_UNLOCKED, previewUnlocked).apply();

    }
}
