/*
 * Queries the media store on a background thread for artists, albums and songs whose file path
 * lies under the external storage Music directory, and lists that directory's immediate
 * subfolders. loadLibrary fills the four list fields from doInBackground, then onPostExecute hands
 * them to startMainActivity, which passes them as parcelable extras to MainActivity and finishes
 * the calling activity. Each song is also published through onProgressUpdate to handleSongs, an
 * empty hook. The context is held weakly, so once it is collected no query runs and no activity
 * starts.
 */
package com.lantetor.navmusic.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;

import com.lantetor.navmusiclibrary.model.Album;
import com.lantetor.navmusic.model.Artist;
import com.lantetor.navmusic.model.Folder;
import com.lantetor.navmusic.model.Song;
import com.lantetor.navmusic.ui.activity.MainActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SongLoaderTask extends AsyncTask {

    /**
     * Filled in doInBackground and read in onPostExecute, which AsyncTask runs only after the
     * background work returns.
     */
    private ArrayList<Song> songs = new ArrayList<>();
    private ArrayList<Album> albums = new ArrayList<>();
    private ArrayList<Artist> artists = new ArrayList<>();
    private ArrayList<Folder> folders = new ArrayList<>();

    /**
     * Held weakly so a pending task does not keep the activity alive; if it is cleared,
     * loadLibrary returns an empty list and startMainActivity does nothing.
     */
    private WeakReference<Context> contextWeakReference;
    private String fileDir;

    @Override
    protected Object doInBackground(Object[] params) {
        return loadLibrary((File[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        // The result is the same songs list that loadLibrary returned.
        startMainActivity((List) result);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        // Runs on the UI thread; the cast holds because publishProgress is given a real Song
        // array.
        handleSongs((Song[]) values);
    }

    public SongLoaderTask(Context context, String fileDir) {
        contextWeakReference = new WeakReference<>(context);
        this.fileDir = fileDir;
    }

    protected List<Song> loadLibrary(File... files) {

        Context context = contextWeakReference.get();

        if (context != null) {
            // Appending "%" makes the LIKE match any path starting with the Music directory, for
            // example "<root>/Music/Rock/a.mp3", including nested folders.
            String musicDir = Environment.getExternalStorageDirectory().getPath() + "/Music/";
            String queryString = musicDir + "%";

            String selection = MediaStore.Audio.Media.DATA + " LIKE ?";

            // The subquery keeps only artists with at least one track under the Music directory,
            // and the single argument binds to its placeholder.
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                    null,
                    MediaStore.Audio.Artists._ID + " IN (SELECT artist_id FROM audio WHERE " + selection + ")",
                    new String[]{queryString},
                    null,
                    null);

            if (cursor != null && cursor.moveToFirst()) {

                do {

                    Artist artist = Artist.createArtistFromCursor(cursor);
                    // Artists named "Unknown Artist" are dropped, but their songs are still loaded
                    // below.
                    if (!artist.getName().equals("Unknown Artist")) {
                        artists.add(artist);
                    }
                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }

            // Same subquery filter as for artists, applied to album ids.
            cursor = context.getContentResolver().query(
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    null,
                    MediaStore.Audio.Albums._ID + " IN (SELECT album_id FROM audio WHERE " + selection + ")",
                    new String[]{queryString},
                    null,
                    null);

            if (cursor != null && cursor.moveToFirst()) {

                do {
                    Album album = Album.CreateAlbumFromCursor(cursor);
                    albums.add(album);
                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }

            cursor = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null,
                    MediaStore.Audio.Media.DATA + " LIKE ?",
                    new String[]{queryString}, //selection args
                    null,
                    null);

            if (cursor != null && cursor.moveToFirst()) {

                do {
                    Song song = Song.CreateSongFromCursor(cursor);
                    songs.add(song);
                    // Each song is sent as a one-element array, so the UI sees songs as they are
                    // read rather than only at the end.
                    publishProgress(new Song[]{song});


                } while (cursor.moveToNext());
            }

            // Only direct children are scanned; plain files are skipped, and listFiles returns
            // null if the directory is missing.
            File baseFile = new File(musicDir);
            File[] fileList = baseFile.listFiles();

            if (fileList != null) {
                for (File file : fileList) {
                    if (file.isDirectory()) {
                        String filePath = file.getPath();

                        if (!filePath.equals(musicDir))
                            folders.add(new Folder(filePath));
                    }
                }

            }

            if (cursor != null) {
                cursor.close();
            }
        }
        return songs;
    }

    protected void handleSongs(Song... newSongs) {
    }

    /**
     * The context must be an Activity, or the cast fails.
     */
    protected void startMainActivity(List<Song> result) {
        Context context = contextWeakReference.get();
        if (context != null) {
            Activity activity = (Activity) context;

            Intent startMainActivityIntent = new Intent(context, MainActivity.class);
            // With this flag an existing MainActivity instance is brought to the front instead of
            // a new one being stacked.
            startMainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            startMainActivityIntent.putParcelableArrayListExtra("Songs", songs);
            startMainActivityIntent.putParcelableArrayListExtra("Albums", albums);
            startMainActivityIntent.putParcelableArrayListExtra("Artists", artists);
            startMainActivityIntent.putParcelableArrayListExtra("Folders", folders);
            startMainActivityIntent.putExtra("fileDir", fileDir);

            context.startActivity(startMainActivityIntent);
            // Finishing the loading activity removes it from the back stack.
            activity.finish();
        }
    }
}
