package com.lantetor.navmusic.media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;

import com.lantetor.navmusic.App;

/**
 * Keeps the media store in step with files added or removed outside of it.
 */
public class MediaUpdater {

    public static void notifyFileCreated(String path) {
        MediaScannerConnection.scanFile(App.getAppContext(), new String[]{path}, null, null);
    }

    public static void notifyFileDeleted(String path) {
        Context context = App.getAppContext();
        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.DATA + "=?", new String[]{path});
    }
}
