/*
 * Represents a directory of music files, titled by its path with the external storage "/Music/"
 * prefix removed, and draws a collage of its album art into an ImageView. getSongsInFolder has to
 * run first, because it fills the songs and albums that JoinImagesTask reads. setImageViewToFolder
 * reuses the cached combinedImages bitmap when present; otherwise it builds the collage on the
 * thread pool executor and stores it on the folder when the task finishes. Only the path goes
 * through the Parcel, so an unparceled Folder has no songs, albums, count or cached image.
 */
package com.lantetor.navmusic.model;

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

import com.lantetor.navmusiclibrary.model.Album;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.vrallev.android.cat.Cat;

public class Folder implements Parcelable {
    private String uri;
    private String title;
    private ArrayList<Song> songs = new ArrayList<>();
    private ArrayList<Album> albums = new ArrayList<>();
    /**
     * Collage cache written by JoinImagesTask. Once set it is reused and never cleared, even if
     * getSongsInFolder later changes the songs.
     */
    private Bitmap combinedImages;
    private int songCount;

    private Folder(Parcel in) {
        uri = in.readString();
        // Example: with storage at "/sdcard", "/sdcard/Music/Rock/Live" gets the title
        // "Rock/Live". A path outside that Music folder keeps its full path as the title.
        title = uri.replace(Environment.getExternalStorageDirectory().getPath() + "/Music/", "");
    }

    public Folder(String s) {
        uri = s;
        title = uri.replace(Environment.getExternalStorageDirectory().getPath() + "/Music/", "");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uri);
    }

    public static final Creator<Folder> CREATOR = new Creator<Folder>() {
        @Override
        public Folder createFromParcel(Parcel source) {
            return new Folder(source);
        }

        @Override
        public Folder[] newArray(int size) {
            return new Folder[size];
        }
    };

    /**
     * The test is on the folder's path with a trailing "/", so songs in subfolders match too, but
     * not siblings sharing the prefix: ".../Music/Rock" does not take ".../Music/Rock2/a.mp3". The
     * albums list is kept as given, not filtered.
     */
    public void getSongsInFolder(ArrayList<Song> allSongs, ArrayList<Album> albums) {
        // Cleared first, so calling this again replaces the folder's songs instead of adding
        // duplicates.
        this.songs.clear();
        for (int i = 0; i < allSongs.size(); i++) {
            if (allSongs.get(i).getUri().contains(uri + "/")) {
                this.songs.add(allSongs.get(i));
            }
        }
        // A snapshot taken here; getSongCount does not recount the songs.
        this.songCount = this.songs.size();
        // The caller's list is stored by reference, not copied, so later changes to it are seen by
        // JoinImagesTask.
        this.albums = albums;
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }

    private ArrayList<Album> getAlbums() {
        return albums;
    }

    private void setCombinedImages(Bitmap bitmap) {
        combinedImages = bitmap;
    }

    public String getTitle() {
        return title;
    }

    public int getSongCount() {
        return songCount;
    }

    /**
     * Each call made while combinedImages is still null starts its own task, so repeated calls
     * before the first finishes build the collage more than once.
     */
    public void setImageViewToFolder(ImageView imageView, boolean isRound, Context context) {
        if (combinedImages == null) {
            new JoinImagesTask(imageView, this, isRound, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            setImageView(isRound, combinedImages, context, imageView);
        }
    }

    /**
     * Static, so the static JoinImagesTask can call it. With isRound the bitmap is wrapped in a
     * circular, anti-aliased RoundedBitmapDrawable; otherwise the bitmap is set as is.
     */
    private static void setImageView(boolean isRound, Bitmap combinedImages, Context context, ImageView imageView) {
        if (isRound) {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), combinedImages);
            drawable.setCircular(true);
            drawable.setAntiAlias(true);
            imageView.setImageDrawable(drawable);
        } else {
            imageView.setImageBitmap(combinedImages);
        }
    }

    /**
     * Holds the view and context weakly so a pending task does not keep them alive; if either is
     * gone by onPostExecute, the result is discarded. The Folder is held strongly so the finished
     * collage can be stored on it.
     */
    private static class JoinImagesTask extends AsyncTask<Bitmap, Void, Bitmap> {
        WeakReference<ImageView> imageViewRef;
        WeakReference<Context> contextRef;
        ArrayList<Song> songs;
        ArrayList<Album> albums;
        Folder folder;
        boolean isRound;

        private JoinImagesTask(ImageView itemView, Folder folder, boolean isRound, Context context) {
            imageViewRef = new WeakReference<>(itemView);
            contextRef = new WeakReference<>(context);
            // Takes the folder's list references now; their contents are read later on the
            // background thread.
            this.songs = folder.getSongs();
            this.albums = folder.getAlbums();
            this.folder = folder;
            this.isRound = isRound;
        }

        @Override
        protected Bitmap doInBackground(Bitmap... bitmaps) {
            return combineBitmaps(bitmaps);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showCombinedBitmap(bitmap);
        }

        /**
         * The bitmaps argument is ignored. Each song is mapped to its album, and songs with no
         * album or only an "Unknown Album" are skipped. Each album contributes at most one bitmap,
         * in song order. Zero bitmaps give null and one is returned as is; two, three, or four or
         * more are drawn into a square ARGB_8888 canvas, and any bitmaps beyond four are unused.
         */
        protected Bitmap combineBitmaps(Bitmap... bitmaps) {
            Bitmap result = null;
            ArrayList<Bitmap> bitmap = new ArrayList<>();
            ArrayList<Album> bitmapFoundFor = new ArrayList<>();
            Cat.d("Songs length " + songs.size());
            for (int i = 0; i < songs.size(); i++) {
                Album album = songs.get(i).getSongAlbum(albums);
                if (album == null) {
                    continue;
                }
                if (bitmapFoundFor.contains(album)) {
                    continue;
                }
                bitmapFoundFor.add(album);
                Bitmap albumBitmap = album.getBitmap();
                if (albumBitmap != null) {
                    bitmap.add(albumBitmap);
                }
            }
            Cat.e("Bitmaps: " + bitmap.size());
            if (bitmap.size() == 1) {
                result = bitmap.get(0);
            } else if (bitmap.size() == 2) {
                Bitmap bitmap1 = bitmap.get(0);
                Bitmap bitmap2 = bitmap.get(1);
                // The square's side is the taller of the two heights. Example: heights 300 and 200
                // give a 300 by 300 canvas with offset 150. The first bitmap is drawn at native
                // size from x = -150 and the second from x = 150, each cropped by the canvas
                // edges.
                int resultHeight = bitmap1.getHeight();
                if (resultHeight < bitmap2.getHeight())
                    resultHeight = bitmap2.getHeight();

                result = Bitmap.createBitmap(resultHeight,
                        resultHeight,
                        Bitmap.Config.ARGB_8888);
                int offset = resultHeight / 2;
                Canvas canvas = new Canvas(result);
                canvas.drawBitmap(bitmap1,
                        -offset, 0f, null);
                canvas.drawBitmap(bitmap2,
                        offset, 0f, null);
            } else if (bitmap.size() == 3) {

                Bitmap bitmap1 = bitmap.get(0);
                Bitmap bitmap2 = bitmap.get(1);
                Bitmap bitmap3 = bitmap.get(2);
                // The side is the larger of the first two heights, then lowered to the third
                // height if that is smaller. Example: heights 200, 300 and 250 give 300, then 250,
                // so each top cell is 125 by 125.
                int resultHeight = bitmap1.getHeight();
                if (resultHeight < bitmap2.getHeight())
                    resultHeight = bitmap2.getHeight();
                if (resultHeight > bitmap3.getHeight())
                    resultHeight = bitmap3.getHeight();

                result = Bitmap.createBitmap(resultHeight,
                        resultHeight,
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                // Each source is scaled whole into its destination rectangle. The first two fill
                // the top-left and top-right quarters, and the third is stretched across the full
                // bottom half.
                canvas.drawBitmap(bitmap1,
                        new Rect(0, 0, bitmap1.getWidth(), bitmap1.getHeight()),
                        new Rect(0, 0, resultHeight / 2, resultHeight / 2), null);
                canvas.drawBitmap(bitmap2,
                        new Rect(0, 0, bitmap2.getWidth(), bitmap2.getHeight()),
                        new Rect(resultHeight / 2, 0, resultHeight, resultHeight / 2), null);
                canvas.drawBitmap(bitmap3,
                        new Rect(0, 0, bitmap3.getWidth(), bitmap3.getHeight()),
                        new Rect(0, resultHeight / 2, (resultHeight), resultHeight), null);
            } else if (bitmap.size() > 3) {
                Bitmap bitmap1 = bitmap.get(0);
                Bitmap bitmap2 = bitmap.get(1);
                Bitmap bitmap3 = bitmap.get(2);
                Bitmap bitmap4 = bitmap.get(3);
                // Example: heights 400, 300, 500 and 350 give 400 after the first two, stay 400
                // against 500, then drop to 350. An odd side such as 351 splits at 175, so the
                // right and bottom cells are one pixel larger.
                int resultHeight = bitmap1.getHeight();
                if (resultHeight < bitmap2.getHeight())
                    resultHeight = bitmap2.getHeight();
                if (resultHeight > bitmap3.getHeight())
                    resultHeight = bitmap3.getHeight();
                if (resultHeight > bitmap4.getHeight())
                    resultHeight = bitmap4.getHeight();

                result = Bitmap.createBitmap(resultHeight,
                        resultHeight,
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                // Forms a 2 by 2 grid in list order (top-left, top-right, bottom-left,
                // bottom-right), with each source scaled whole into its quarter.
                canvas.drawBitmap(bitmap1,
                        new Rect(0, 0, bitmap1.getWidth(), bitmap1.getHeight()),
                        new Rect(0, 0, resultHeight / 2, resultHeight / 2), null);
                canvas.drawBitmap(bitmap2,
                        new Rect(0, 0, bitmap2.getWidth(), bitmap2.getHeight()),
                        new Rect(resultHeight / 2, 0, (resultHeight), resultHeight / 2), null);
                canvas.drawBitmap(bitmap3,
                        new Rect(0, 0, bitmap3.getWidth(), bitmap3.getHeight()),
                        new Rect(0, resultHeight / 2, resultHeight / 2, resultHeight), null);
                canvas.drawBitmap(bitmap4,
                        new Rect(0, 0, bitmap4.getWidth(), bitmap4.getHeight()),
                        new Rect(resultHeight / 2, resultHeight / 2, (resultHeight), resultHeight), null);

            }
            return result;
        }

        /**
         * A null collage, which happens when no song had album art, leaves the view and cache
         * untouched, so the next setImageViewToFolder starts a new task.
         */
        protected void showCombinedBitmap(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            ImageView imageView = imageViewRef.get();
            Context context = contextRef.get();
            if (bitmap != null && imageView != null && context != null) {
                folder.setCombinedImages(bitmap);
                setImageView(isRound, bitmap, context, imageView);
            }
        }
    }
}
