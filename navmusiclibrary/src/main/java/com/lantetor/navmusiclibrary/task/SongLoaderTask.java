/*
 * Runs on a background thread and scans the shared storage "Music" directory. It queries the
 * MediaStore for artists, albums and audio files whose paths lie under that directory, builds
 * model lists from them and collects its top-level subfolders. In onPostExecute, on the UI thread,
 * it passes the four lists to the main activity as Intent extras and finishes the starting
 * activity. The lists are filled only in doInBackground and read only in onPostExecute, after it
 * returns. If the weakly held context has been collected, nothing is loaded and no activity is
 * started.
 */
package com.lantetor.navmusiclibrary.task;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.lantetor.navmusiclibrary.model.Album;
import com.lantetor.navmusiclibrary.model.Artist;
import com.lantetor.navmusiclibrary.model.Folder;
import com.lantetor.navmusiclibrary.model.Song;
import com.lantetor.navmusiclibrary.util.ClassHelper;
import com.lantetor.navmusiclibrary.util.IDHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 Task to populate songs, albums, artists, and folder lists using content resolver
 */
public class SongLoaderTask extends AsyncTask<File, Song, List<Song>> {
    private ArrayList<Song> songs = new ArrayList<>();
    private ArrayList<Album> albums = new ArrayList<>();
    private ArrayList<Artist> artists = new ArrayList<>();
    private ArrayList<Folder> folders = new ArrayList<>();
    /**
     * A weak reference does not keep the context from being collected, so each method that uses it
     * checks for null first.
     */
    private WeakReference<Context> contextWeakReference;
    /**
     * Not used during loading; it is handed on unchanged as the "fileDir" extra.
     */
    private String fileDir = "";

    public SongLoaderTask(Context context, String DIR){
        contextWeakReference = new WeakReference<>(context);
        fileDir = DIR;
    }

    @Override
    protected List<Song> doInBackground(File... params) {
        Context context = contextWeakReference.get();

        if (context != null) {
            // Runs before the song loop so that the art files written below are the only ones left
            // in the directory.
            clearEmbeddedArt();
            String root = Environment.getExternalStorageDirectory().getPath() + "/Music/";
            // The trailing "%" makes LIKE match every path that starts with root, so files in
            // subfolders count too: ".../Music/Rock/a.mp3" matches.
            String pathPattern = root + "%";
            // Keeps only artists that have at least one audio file under root. The same whereArgs
            // serve all three queries.
            String selection = "_id IN (SELECT artist_id FROM audio WHERE _data LIKE ?)";
            String[] whereArgs = new String[]{pathPattern};

            Cursor cursor = context.getContentResolver()
                    .query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, null, selection, whereArgs,
                            null, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Artist artist = Artist.createArtistFromCursor(cursor);
                    // Only artists named exactly "Unknown Artist" are dropped; albums get no such
                    // filter.
                    if (!artist.getName().equals("Unknown Artist"))
                        artists.add(artist);
                } while (cursor.moveToNext());
            }
            // Closed before the variable is reused for the album query.
            if (cursor != null)
                cursor.close();

            selection = "_id IN (SELECT album_id FROM audio WHERE _data LIKE ?)";
            cursor = context.getContentResolver()
                    .query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, selection, whereArgs,
                            null, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Album album = Album.CreateAlbumFromCursor(cursor);
                    albums.add(album);
                } while (cursor.moveToNext());
            }
            if (cursor != null)
                cursor.close();

            selection = MediaStore.Audio.Media.DATA + " LIKE ?";
            cursor = context.getContentResolver()
                    .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selection, whereArgs,
                            null, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Song song = Song.CreateSongFromCursor(cursor);
                    // Each song on "Unknown Album" adds its own Album with its own art file, so
                    // three such songs add three album entries with that name.
                    if (song.getAlbum().equals("Unknown Album")) {
                        MediaMetadataRetriever mmr = null;
                        try {
                            mmr = new MediaMetadataRetriever();
                            mmr.setDataSource(song.getUri());
                            Album album = new Album(song.getAlbumID(), "Unknown Album", song.getArtist(),
                                    writeEmbeddedArtToFile(mmr.getEmbeddedPicture()),
                                    song.getYear());
                            albums.add(album);
                            mmr.release();
                        } catch (RuntimeException | IOException e) {
                            e.printStackTrace();
                            // A file that cannot be opened skips the release above.
                            try {
                                if (mmr != null) mmr.release();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                    songs.add(song);
                    // The matching onProgressUpdate does nothing.
                    publishProgress(song);
                } while (cursor.moveToNext());
            }

            File directory = new File(root);
            File[] files = directory.listFiles();
            // Only the direct subdirectories of root become folders; plain files are skipped and
            // deeper folders are not listed. listFiles returns null when the directory is missing
            // or cannot be read.
            if (files != null) {
                for (File inFile : files) {
                    if (inFile.isDirectory()) {
                        String path = inFile.getPath();
                        if (!path.equals(root)) {
                            folders.add(new Folder(path));
                        }
                    }
                }
            }


            // The audio cursor stays open through the folder scan and is closed only here.
            if (cursor != null)
                cursor.close();
        }
        // When the context is gone this is still the empty list.
        return songs;
    }

    @Override
    protected void onProgressUpdate(Song... songs) {
    }

    @Override
    protected void onPostExecute(List<Song> result) {
        Context context = contextWeakReference.get();
        if (context != null) {
            // The cast requires the context to be an Activity; any other Context throws
            // ClassCastException here.
            Activity splash = (Activity) context;
            Intent intent = new Intent(context, ClassHelper.GetMainActivityClass());
            // Brings an existing instance of the main activity to the front instead of starting a
            // new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Sends the fields, not result; result is the same songs list.
            intent.putParcelableArrayListExtra("Songs", songs);
            intent.putParcelableArrayListExtra("Albums", albums);
            intent.putParcelableArrayListExtra("Artists", artists);
            intent.putParcelableArrayListExtra("Folders", folders);
            intent.putExtra("fileDir", fileDir);
            context.startActivity(intent);
            // Finished right after startActivity, so the back button does not return to it.
            splash.finish();
        }
    }

    /**
     * Deletes all the embedded art to start fresh with a new library
     */
    private void clearEmbeddedArt(){
        Context c = contextWeakReference.get();
        if (c != null) {
            // The application context gives the app-private "embedded_art" directory, the same one
            // writeEmbeddedArtToFile uses.
            ContextWrapper cw = new ContextWrapper(c.getApplicationContext());
            final File directory = cw.getDir("embedded_art", Context.MODE_PRIVATE);
            if(directory.exists()){
                // A directory can only be deleted once it is empty
                File[] children = directory.listFiles();
                if (children != null) {
                    for (File child : children) {
                        // Delete results are ignored; only direct children are removed.
                        child.delete();
                    }
                }
                directory.delete();
            }
        }
    }

    /**
     * Saves the embedded image given as a byte array to a file
     * @param data byte array of the image
     * @return absolute path of the file, or an empty string without a context or when the
     * image could not be written (e.g. no embedded picture)
     */
    private String writeEmbeddedArtToFile(byte[] data) {
        // Stays empty unless both the write and the close succeed.
        String uri = "";
        Context c = contextWeakReference.get();
        if (c != null) {
            ContextWrapper cw = new ContextWrapper(c.getApplicationContext());
            File directory = cw.getDir("embedded_art", Context.MODE_PRIVATE);
            if (!directory.exists()) {
                directory.mkdir();
            }
            // The unique id gives each embedded image its own file, so one song's art does not
            // overwrite another's.
            File mypath = new File(directory, "embedded_" + IDHelper.getUniqueID() + ".png");

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(mypath);
                fos.write(data);
                fos.close();
                // Set only after close, so a path is returned only for a fully written file.
                uri = mypath.getAbsolutePath();
            } catch (Exception e) {
                Log.e("SAVE_IMAGE", e.getMessage(), e);
                // The failed write leaves the stream open.
                try {
                    if (fos != null) fos.close();
                } catch (IOException ignored) {
                }
            }
        }
        return uri;
    }
}
