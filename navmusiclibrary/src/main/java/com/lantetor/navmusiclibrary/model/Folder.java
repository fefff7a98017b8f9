/*
 * Represents a music folder identified by its path. Its songs are picked from the full song list
 * by path, and its thumbnail is a collage of up to four distinct album covers taken from those
 * songs. getSongsInFolder must run before setImageViewToFolder, since the collage task reads the
 * folder's song and album lists. The collage is built in a thread-pool AsyncTask and cached on the
 * folder once shown. Later calls reuse the cached bitmap through the same setImageView helper.
 */
package com.lantetor.navmusiclibrary.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.vrallev.android.cat.Cat;

public class Folder implements Parcelable {

    /**
     * Caches the collage. It stays null until a task produces a non-null bitmap while its view and
     * context are still alive.
     */
    private Bitmap combinedImages;
    private ArrayList<Song> songs = new ArrayList<>();
    private ArrayList<Album> albums = new ArrayList<>();
    private String title;
    /**
     * Set by getSongsInFolder, so it stays 0 for a new or unparceled folder until that call.
     */
    private int songCount;
    private String uri;

    /**
     * The title is the path with the external storage "/Music/" prefix removed. With storage at
     * /storage/emulated/0, "/storage/emulated/0/Music/Rock" gives "Rock", while folders outside it
     * keep their full path. replace removes every occurrence, not only a leading one.
     */
    public Folder(String uri)
    {
        this.uri = uri;
        String storageDir = Environment.getExternalStorageDirectory().getPath() + "/Music/";
        this.title = uri.replace(storageDir, "");
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Only the path is parceled, so songs, albums, songCount and the collage must be rebuilt after
     * unparceling.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
    }

    public static final Parcelable.Creator<Folder> CREATOR
            = new Parcelable.Creator<Folder>() {
        public Folder createFromParcel(Parcel in)
        {
            return new Folder(in);
        }

        public Folder[] newArray(int size)
        {
            return new Folder[size];
        }
    };

    /**
     * Repeats the constructor's title derivation, so an unparceled folder shows the same title.
     */
    private Folder(Parcel in)
    {
        uri = in.readString();
        String storageDir = Environment.getExternalStorageDirectory().getPath() + "/Music/";
        this.title = uri.replace(storageDir, "");
    }

    /**
     * Rebuilds the song list with a substring test on each song path against the folder path and
     * a slash, so songs in subfolders count too but those of a sibling whose name starts with this
     * one's do not. The album list is kept as given, unfiltered.
     */
    public void getSongsInFolder(ArrayList<Song> songArrayList, ArrayList<Album> albums)
    {
        songs.clear();
        for(int i = 0; i < songArrayList.size(); i++)
        {
            if(songArrayList.get(i).getUri().contains(uri + "/"))
            {
                songs.add(songArrayList.get(i));
            }
        }

        // songCount is a snapshot and does not follow later changes to the song list.
        songCount = songs.size();
        // Stores the caller's list itself rather than a copy, so later changes to it are seen by
        // the collage task.
        this.albums = albums;
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }

    private ArrayList<Album> getAlbums() {
        return albums;
    }

    private void setCombinedImages(Bitmap bitmap) {
        this.combinedImages = bitmap;
    }

    public String getTitle()
    {
        return title;
    }

    public int getSongCount()
    {
        return songCount;
    }

    /**
     * Each call made while combinedImages is null starts a new task, so repeated binds before the
     * first task finishes build the collage more than once.
     */
    public void setImageViewToFolder(ImageView destinationView, boolean circular, Context context)
    {
        if(this.combinedImages == null) {
            JoinImagesTask task = new JoinImagesTask(destinationView, this, circular, context);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            setImageView(circular, this.combinedImages, context, destinationView);
        }
    }

    /**
     * The task is static and holds weak references to the view and context, so a pending task does
     * not keep them alive. It holds the folder strongly so it can store the result.
     */
    private static class JoinImagesTask extends AsyncTask<Bitmap, Bitmap, Bitmap> {

        WeakReference<ImageView> imageViewWeakReference;
        WeakReference<Context> contextWeakReference;
        ArrayList<Song> songs;
        ArrayList<Album> albums;
        Folder folder;
        boolean circular;

        private JoinImagesTask(ImageView imageView, Folder folder, boolean circular, Context context)
        {
            imageViewWeakReference = new WeakReference<>(imageView);
            contextWeakReference = new WeakReference<>(context);
            // These are the folder's own lists, not copies. Calling getSongsInFolder while the
            // task runs clears and refills the list this task iterates.
            songs = folder.getSongs();
            albums = folder.getAlbums();
            this.folder = folder;
            this.circular = circular;
        }

        @Override
        protected Bitmap doInBackground(Bitmap... bitmap)
        {
            ArrayList<Bitmap> bitmaps = new ArrayList<>();
            ArrayList<Album> loadedAlbums = new ArrayList<>();

            Cat.d("Songs length " + songs.size());
            // Walks the songs in order and collects each album's bitmap the first time that album
            // appears, so the collage uses the albums of the earliest songs. An album without a
            // bitmap is skipped but still counts as seen.
            for(int i = 0; i < songs.size(); i++)
            {
                Song s = songs.get(i);
                Album songAlbum = s.getSongAlbum(albums);
                if(songAlbum != null && !loadedAlbums.contains(songAlbum)) {
                    loadedAlbums.add(songAlbum);
                    Bitmap bmp = songAlbum.getBitmap();
                    if(bmp != null) {
                        bitmaps.add(bmp);
                    }
                }
            }

            Cat.e("Bitmaps: " + bitmaps.size());

            Bitmap combineImages = null;

            // With no bitmaps the result stays null, so nothing is shown and the next call tries
            // again. A single bitmap is used unchanged.
            if(bitmaps.size() == 1){
                combineImages = bitmaps.get(0);
            }else if(bitmaps.size() == 2)
            {
                Bitmap c = bitmaps.get(0);
                Bitmap s = bitmaps.get(1);

                // The square's side is the taller of the two heights, and both images are drawn
                // unscaled, one side-width apart. With a side of 400, the first starts at x -200
                // and the second at x 200. For square covers of that size, the left half then
                // shows the first cover's right half and the right half shows the second cover's
                // left half.
                int height = c.getHeight();

                if(height < s.getHeight())
                    height = s.getHeight();


                combineImages = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888);
                int middle = height / 2;
                Canvas comboImage = new Canvas(combineImages);
                comboImage.drawBitmap(c, -middle, 0f, null);
                comboImage.drawBitmap(s, middle, 0f, null);
            }else if(bitmaps.size() == 3)
            {
                Bitmap c = bitmaps.get(0);
                Bitmap s = bitmaps.get(1);
                Bitmap e = bitmaps.get(2);

                // The side starts at the first bitmap's height, is raised to the second's if that
                // is taller, then lowered to the third's if that is shorter. For example, heights
                // 300, 500 and 400 give a side of 400.
                int height = c.getHeight();

                if(height < s.getHeight())
                    height = s.getHeight();

                if(height > e.getHeight())
                    height = e.getHeight();

                combineImages = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888);

                Canvas comboImage = new Canvas(combineImages);
                Rect src = new Rect(0, 0, c.getWidth(), c.getHeight());
                // Each source bitmap is scaled whole into its destination: the first into the
                // top-left quarter and the second into the top-right quarter.
                Rect dst = new Rect(0, 0, height / 2, height / 2);

                comboImage.drawBitmap(c, src, dst, null);

                Rect src2 = new Rect(0, 0, s.getWidth(), s.getHeight());
                Rect dst2 = new Rect(height / 2, 0, height, height / 2);

                comboImage.drawBitmap(s, src2, dst2, null);

                Rect src3 = new Rect(0, 0, e.getWidth(), e.getHeight());
                // The third image spans the full width from the middle down to side plus half a
                // side, so the canvas clips it and only its upper half shows. With a side of 400,
                // the rectangle is (0,200,400,600).
                Rect dst3 = new Rect(0, height / 2, height, (height / 2) + height);

                comboImage.drawBitmap(e, src3, dst3, null);
            }else if(bitmaps.size() > 3)
            {
                Bitmap c = bitmaps.get(0);
                Bitmap s = bitmaps.get(1);
                Bitmap e = bitmaps.get(2);
                Bitmap f = bitmaps.get(3);

                // Uses the same side rule as the three-image case, then lowers the side to the
                // fourth height if that is shorter. The four bitmaps fill a 2×2 grid of half-side
                // squares, for example 200×200 each at a side of 400. Any bitmaps after the fourth
                // are not drawn.
                int height = c.getHeight();

                if(height < s.getHeight())
                    height = s.getHeight();

                if(height > e.getHeight())
                    height = e.getHeight();

                if(height > f.getHeight())
                    height = f.getHeight();

                combineImages = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888);

                Canvas comboImage = new Canvas(combineImages);
                Rect src = new Rect(0, 0, c.getWidth(), c.getHeight());
                Rect dst = new Rect(0, 0, height / 2, height / 2);

                comboImage.drawBitmap(c, src, dst, null);

                Rect src2 = new Rect(0, 0, s.getWidth(), s.getHeight());
                Rect dst2 = new Rect(height / 2, 0, height, height / 2);

                comboImage.drawBitmap(s, src2, dst2, null);

                Rect src3 = new Rect(0, 0, e.getWidth(), e.getHeight());
                Rect dst3 = new Rect(0, height / 2, height / 2, height);

                comboImage.drawBitmap(e, src3, dst3, null);

                Rect src4 = new Rect(0, 0, f.getWidth(), f.getHeight());
                Rect dst4 = new Rect(height / 2,  height / 2, height, height);

                comboImage.drawBitmap(f, src4, dst4, null);
            }

            return combineImages;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // Runs on the main thread. The result is cached and shown only if the bitmap exists
            // and both weak references are still alive; otherwise it is dropped and a later call
            // rebuilds it.
            super.onPostExecute(bitmap);

            ImageView imageViewToApplyTo = imageViewWeakReference.get();
            Context context = contextWeakReference.get();

            if(bitmap != null && imageViewToApplyTo != null && context != null)
            {
                folder.setCombinedImages(bitmap);
                setImageView(circular, bitmap, context, imageViewToApplyTo);
            }
        }
    }

    /**
     * Used both by the cached path and by the task. In the circular case, RoundedBitmapDrawable
     * clips the bitmap to a circle sized by its shorter side, with anti-aliased edges.
     */
    private static void setImageView(boolean circular, Bitmap bitmap, Context context, ImageView imageViewToApplyTo)
    {
        if(circular)
        {
            RoundedBitmapDrawable bitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
            bitmapDrawable.setCircular(true);
            bitmapDrawable.setAntiAlias(true);
            imageViewToApplyTo.setImageDrawable(bitmapDrawable);
        }else{
            imageViewToApplyTo.setImageBitmap(bitmap);
        }
    }
}
