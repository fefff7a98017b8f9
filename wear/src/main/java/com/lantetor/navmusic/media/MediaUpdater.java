package com.lantetor.navmusic.media;

import android.content.ContentValues;
import android.provider.MediaStore;

import com.lantetor.navmusic.App;

/**
 * Keeps the media store in step with files added or removed outside of it.
 */
public class MediaUpdater {

    /**
     * A row holding just the path asks the media store to scan that file in.
     */
    public static void notifyFileCreated(String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, path);
        App.getAppContext().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    public static void notifyFileDeleted(String path) {
        App.getAppContext().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.DATA + "=?", new String[]{path});
    }
}
