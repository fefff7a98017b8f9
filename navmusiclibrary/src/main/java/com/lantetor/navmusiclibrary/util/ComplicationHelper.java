package com.lantetor.navmusiclibrary.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.wearable.complications.ProviderUpdateRequester;
import android.util.Base64;

import com.lantetor.navmusiclibrary.R;

import java.io.ByteArrayOutputStream;
import java.util.StringTokenizer;

import net.vrallev.android.cat.Cat;

/**
 * Helper class for Complications. Handles all interaction with ComplicationProvider
 */

public class ComplicationHelper {

    public ComplicationHelper(){

    }

    /**
     * Title, artist, play state, album art and both ID lists all share this one preferences file.
     */
    private static final String TITLE_COMPLICATION_PROVIDER_PREFERENCES_FILE_KEY =
            "com.lantetor.navmusic.TITLE_COMPLICATION_PROVIDER_PREFERENCES_FILE_KEY";

    private static final String TITLE_PREFERENCE_KEY = "com.lantetor.navmusic.TITLE_KEY";

    private static final String IDS_PREFERENCE_KEY = "com.lantetor.navmusic.IDS_KEY";

    private static final String PLAY_PAUSE_PREFERENCE_KEY = "com.lantetor.navmusic.PLAY_PAUSE_KEY";

    private static final String PLAY_PAUSE_IDS_PREFERENCE_KEY =
            "com.lantetor.navmusic.PLAY_PAUSE_IDS_KEY";

    private static final String ARTIST_PREFERENCE_KEY = "com.lantetor.navmusic.ARTIST_KEY";

    private static final String LAST_ALBUM_ART_KEY = "com.lantetor.navmusic.LAST_ALBUM_ART_KEY";

    private static final String PROVIDER_COMPONENT =
            "com.lantetor.navmusic.provider.CurrentSongComplicationProvider";

    /**
     * Updates the title of the Current song complication
     * @param context passed in context
     * @param title new title to set
     * @param artist new artist to set
     */
    public static void updateTitle(Context context, String title, String artist) {
        Class mClass = ClassHelper.GetCurrentSongComplicationProvider();
        if (mClass != null) {
            ComponentName provider = new ComponentName(context, mClass);

            SharedPreferences shared = getSharedPreferences(context);
            SharedPreferences.Editor editor = shared.edit();

            editor.putString(TITLE_PREFERENCE_KEY, title);
            editor.putString(ARTIST_PREFERENCE_KEY, artist);
            // apply updates the in-memory preferences at once and writes to disk later. A read in
            // this process after the update request therefore sees the new values.
            editor.apply();

            ProviderUpdateRequester requester =
                    new ProviderUpdateRequester(context, provider);
            // Only IDs registered through addId are asked to update.
            requester.requestUpdate(getIds(context));
        }
    }

    /**
     * Stores the given bitmap until the next update album art request
     * @param context passed in context
     * @param bitmap bitmap to save
     */
    public static void updateAlbumArt(Context context, Bitmap bitmap){
        SharedPreferences shared = getSharedPreferences(context);
        SharedPreferences.Editor editor = shared.edit();
        // A null bitmap throws in BitMapToString. The image is kept as a Base64 string, so a large
        // bitmap makes the preference file large.
        editor.putString(LAST_ALBUM_ART_KEY, BitMapToString(bitmap)).apply();
    }

    /**
     * Returns the last Album Art saved. Returns fallback image if None found.
     * @param context passed in context
     * @return last BitMap saved
     */
    public static Bitmap getLastAlbumArt(Context context){
        Bitmap bmp;
        // A null default marks "never saved" and selects the fallback image.
        String temp = getSharedPreferences(context).getString(LAST_ALBUM_ART_KEY, null);
        if (temp != null) {
            byte[] encodeByte = Base64.decode(temp, Base64.DEFAULT);
            // decodeByteArray returns null if the stored bytes are not a decodable image.
            bmp = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } else {
            bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.fallback_large);
        }

        return bmp;
    }

    /**
     * Convert a BitMap to String representation
     * @param bmp BitMap to convert to a string
     * @return String representation
     */
    private static String BitMapToString(Bitmap bmp){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte [] encodeByte = baos.toByteArray();
        // DEFAULT adds line breaks. Decoding with DEFAULT in getLastAlbumArt accepts them.
        return Base64.encodeToString(encodeByte, Base64.DEFAULT);
    }

    /**
     * Updates the play pause complication
     * @param context passed in context
     * @param play if the music is currently playing
     */
    public static void updatePlayPause(Context context, boolean play){
        Class mClass = ClassHelper.GetPlayPauseComplicationProvider();
        if (mClass != null) {
            Cat.d("Found class. Requesting update");
            ComponentName provider = new ComponentName( context, mClass );

            SharedPreferences shared = getSharedPreferences( context );
            SharedPreferences.Editor editor = shared.edit();

            editor.putBoolean(PLAY_PAUSE_PREFERENCE_KEY, play);
            editor.apply();

            ProviderUpdateRequester requester = new ProviderUpdateRequester( context, provider );
            requester.requestUpdate(getPlayPauseIds(context));
        } else {
            Cat.d("No class found for play pause");
        }
    }

    /**
     * Returns the value stored for the current playing status
     * @param context passed in context
     * @return isPlaying
     */
    public static boolean getIsPlaying(Context context){
        return getSharedPreferences(context).getBoolean(PLAY_PAUSE_PREFERENCE_KEY, false);
    }

    /**
     * Get the title currently being used for the title complication
     * @param context passed in context
     * @return title or default value
     */
    public static String getTitle(Context context) {
        // "-" is shown until updateTitle has been called.
        return getSharedPreferences(context).getString(TITLE_PREFERENCE_KEY, "-");
    }

    /**
     * Get the artist currently being used for the title complication
     * @param context passed in context
     * @return artist or default value
     */
    public static String getArtist(Context context){
        return getSharedPreferences(context).getString(ARTIST_PREFERENCE_KEY, "-");
    }

    /**
     * Add an id for the title complication to keep track of <br/>
     * Ids are stored comma separated and all are
     * iterated through to keep track of them
     *
     * @param context passed in context
     * @param id new id to add to list
     */
    public static void addId(Context context, int id) {
        // IDs are stored as "id," for each entry, so "3,7," holds 3 and 7. Re-adding an existing
        // ID moves it to the end instead of duplicating it: adding 3 to "3,7," gives "7,3,".
        SharedPreferences shared = getSharedPreferences(context);

        int[] list = getIds(context);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.length; i++) {
            if (list[i] != id)
                sb.append(list[i]).append(",");
        }
        sb.append(id).append(",");

        SharedPreferences.Editor editor = shared.edit();
        editor.putString(IDS_PREFERENCE_KEY, sb.toString());
        editor.apply();
    }

    /**
     * Remove an id for the title complication to keep track of <br/>
     * Ids are stored comma separated and all are
     * iterated through to remove them
     *
     * @param context passed in context
     * @param id id to remove
     */
    public static void removeId(Context context, int id) {
        // An unknown ID leaves the list unchanged. Removing the last ID stores "", which reads
        // back as an empty array.
        SharedPreferences shared = getSharedPreferences(context);

        int[] list = getIds(context);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.length; i++) {
            if (list[i] != id)
                sb.append(list[i]).append(",");
        }

        SharedPreferences.Editor editor = shared.edit();
        editor.putString(IDS_PREFERENCE_KEY, sb.toString());
        editor.apply();
    }

    /**
     * Get all ids for the title complication
     * @param context passed in context
     * @return int[] of ids
     */
    public static int[] getIds(Context context) {
        String rawIds = getSharedPreferences(context).getString(IDS_PREFERENCE_KEY, "");
        StringTokenizer st = new StringTokenizer(rawIds, ",");
        // The count is the number of commas, so every ID must be followed by one. For "3,7,": 4
        // chars − 2 = 2 IDs. A non-numeric token throws NumberFormatException.
        int count = rawIds.length()-rawIds.replace(",", "").length();
        int[] ids = new int[count];
        for (int i = 0; i <count; i++) {
            ids[i] = Integer.parseInt(st.nextToken());
        }
        return ids;
    }

    /**
     * Add an id for the play pause complication to keep track of <br/>
     * Ids are stored comma separated and all are
     * iterated through to keep track of them
     *
     * @param context passed in context
     * @param id new id to add to list
     */
    public static void addPlayPauseId(Context context, int id) {
        // Same "id," format as addId, but kept under its own key.
        SharedPreferences shared = getSharedPreferences(context);

        int[] list = getPlayPauseIds(context);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.length; i++) {
            if (list[i] != id)
                sb.append(list[i]).append(",");
        }
        sb.append(id).append(",");

        SharedPreferences.Editor editor = shared.edit();
        editor.putString(PLAY_PAUSE_IDS_PREFERENCE_KEY, sb.toString());
        editor.apply();
    }

    /**
     * Remove an id for the play pause complication to keep track of <br/>
     * Ids are stored comma separated and all are
     * iterated through to remove them
     *
     * @param context passed in context
     * @param id id to remove
     */
    public static void removePlayPauseId(Context context, int id) {
        SharedPreferences shared = getSharedPreferences(context);
        int[] list = getPlayPauseIds(context);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.length; i++) {
            if (list[i] != id)
                sb.append(list[i]).append(",");
        }
        SharedPreferences.Editor editor = shared.edit();
        editor.putString(PLAY_PAUSE_IDS_PREFERENCE_KEY, sb.toString());
        editor.apply();
    }

    /**
     * Get all ids for the play pause complication
     * @param context passed in context
     * @return int[] of ids
     */
    public static int[] getPlayPauseIds(Context context) {
        String rawIds = getSharedPreferences(context).getString(PLAY_PAUSE_IDS_PREFERENCE_KEY, "");
        StringTokenizer st = new StringTokenizer(rawIds, ",");
        // Counts commas, exactly as in getIds.
        int count = rawIds.length()-rawIds.replace(",", "").length();
        int[] ids = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Integer.parseInt(st.nextToken());
        }
        return ids;
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(TITLE_COMPLICATION_PROVIDER_PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
    }
}
