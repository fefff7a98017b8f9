/*
 * Models one artist of the device's media library, built from a MediaStore artist cursor row or
 * from a Parcel. It finds its albums and songs by comparing their artist string against its own
 * name. Image loading runs in layers: loadImage checks the download setting and the "Unknown
 * Artist" placeholder, then uses a cached image URL if one is present. Otherwise it starts a
 * background Last.fm lookup, whose result is cached through setImageUrl and passed to
 * loadIntoImageView for Glide. When downloads are off or the artist is unknown, a scaled copy of
 * the bundled fallback bitmap is shown instead.
 */
package com.lantetor.navmusiclibrary.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.res.ResourcesCompat;
import android.widget.ImageView;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.lantetor.navmusiclibrary.GlideApp;
import com.lantetor.navmusiclibrary.R;
import com.lantetor.navmusiclibrary.rest.LastFMRestClient;
import com.lantetor.navmusiclibrary.rest.model.LastFmArtist;
import com.lantetor.navmusiclibrary.util.DimenHelper;
import com.lantetor.navmusiclibrary.util.LastFMUtil;
import com.lantetor.navmusiclibrary.util.SettingsUtil;
import com.makeramen.roundedimageview.RoundedDrawable;

import java.io.IOException;
import java.util.ArrayList;

import net.vrallev.android.cat.Cat;

import retrofit2.Response;

public class Artist implements Parcelable {

    private int id;
    private String name;
    /**
     * These counts come from the cursor or parcel and are written to the Parcel, but getAlbumCount
     * and getSongCount report the sizes of the filtered lists instead.
     */
    private int albumCount;
    private int songCount;
    /**
     * Both lists stay empty until getAlbums or getSongs store a filtered result. They are not
     * parceled, so an artist read back from a Parcel starts with empty lists.
     */
    private ArrayList<Album> albums = new ArrayList<>();
    private ArrayList<Song> songs = new ArrayList<>();
    /**
     * Holds the Last.fm image URL that the lookup task caches. Null means no lookup has succeeded
     * yet. It is not parceled, so a parceled copy looks the image up again.
     */
    private String imageUrl;

    public Artist(int id, String name, int albumCount, int songCount) {
        this.id = id;
        this.name = name;
        this.albumCount = albumCount;
        this.songCount = songCount;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The field order must match the Parcel constructor, which reads the values back in this same
     * sequence.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(name);
        out.writeInt(albumCount);
        out.writeInt(songCount);
    }

    public static final Parcelable.Creator<Artist> CREATOR
            = new Parcelable.Creator<Artist>() {
        public Artist createFromParcel(Parcel in) {
            return new Artist(in);
        }

        public Artist[] newArray(int size) {
            return new Artist[size];
        }
    };

    private Artist(Parcel in) {
        id = in.readInt();
        name = in.readString();
        albumCount = in.readInt();
        songCount = in.readInt();
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns 0 until getAlbums(...) has been called, because it counts the stored filtered list
     * rather than the album count from the cursor.
     */
    public int getAlbumCount() {
        return albums.size();
    }

    public int getSongCount() {
        return songs.size();
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Reads only the row the caller has positioned the cursor on. A null, empty or "<unknown>"
     * name becomes "Unknown Artist", the string that loadImage checks to skip network lookups and
     * that Song uses for its own unknown artists.
     */
    public static Artist createArtistFromCursor(Cursor cursor) {
        //Set up columns to fetch.
        final int idColumn = cursor
                .getColumnIndex(MediaStore.Audio.Artists._ID);
        final int artistColumn = cursor
                .getColumnIndex(MediaStore.Audio.Artists.ARTIST);
        final int artistAlbumCount = cursor
                .getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS);
        final int artistNumberOfTracks = cursor
                .getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);

        //Fetch info
        Integer artistID = cursor.getInt(idColumn);
        String artistName = "";

        if (cursor.getString(artistColumn) == null ||
                cursor.getString(artistColumn).isEmpty() ||
                cursor.getString(artistColumn).equals("<unknown>")) {
            artistName = "Unknown Artist";
        } else {
            artistName = cursor.getString(artistColumn);
        }

        Integer artistAlbumCountS = cursor.getInt(artistAlbumCount);
        Integer artistSongCountS = cursor.getInt(artistNumberOfTracks);

        return new Artist(artistID, artistName, artistAlbumCountS, artistSongCountS);
    }

    /**
     * Scans the list and returns the index of the first exact, case-sensitive name match, or -1 if
     * there is none. For example, searching "Queen" in [Abba, Queen, Queen] returns 1.
     */
    public static int getArtistWithName(String name, ArrayList<Artist> artists)
    {
        for(int i = 0; i < artists.size(); i++)
        {
            if(artists.get(i).getName().equals(name))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Filters the given list, keeping the albums whose getArtist() equals this artist's name
     * exactly. It then replaces the stored list, so getAlbumCount reflects the most recent call.
     */
    public ArrayList<Album> getAlbums(ArrayList<Album> albums) {
        ArrayList<Album> returnAlbums = new ArrayList<>();
        for (int i = 0; i < albums.size(); i++) {
            if (albums.get(i).getArtist().equals(getName())) {
                returnAlbums.add(albums.get(i));
            }
        }

        this.albums = returnAlbums;
        return returnAlbums;
    }

    /**
     * Works like getAlbums but on songs: it keeps exact artist-name matches and stores them, so
     * getSongCount reflects the most recent call.
     */
    public ArrayList<Song> getSongs(ArrayList<Song> allSongs) {
        ArrayList<Song> returns = new ArrayList<>();
        for (int i = 0; i < allSongs.size(); i++) {
            if (allSongs.get(i).getArtist().equals(getName())) {
                returns.add(allSongs.get(i));
            }
        }
        this.songs = returns;

        return songs;
    }

    /**
     * A size of -1 means Glide gets no size override, and the fallback is scaled to the value of
     * DimenHelper.GetScreenSize.
     */
    public void loadImage(ImageView imageView, Context context)
    {
        this.loadImage(imageView, context, -1);
    }

    /**
     * A known URL loads directly. A missing URL starts a Last.fm lookup and leaves the view as it
     * is until that lookup succeeds. The fallback branch wraps the scaled bitmap in a
     * RoundedDrawable.
     */
    public void loadImage(ImageView imageView, Context context, int size)
    {
        if(SettingsUtil.getDownloadImages(context) &&
                !"Unknown Artist".equals(getName()))
        {
            if(getImageUrl() != null)
            {
                loadIntoImageView(context, imageView, getImageUrl(), size);
            }else{
                //No image URL known yet, look one up on Last.fm.
                ArtistLoaderTask artistLoaderTask = new ArtistLoaderTask(imageView, context, size);
                // Runs on the thread pool so lookups for many rows can run in parallel. imageUrl
                // is set only in onPostExecute, so repeated calls before a lookup finishes each
                // start their own lookup.
                artistLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }else{

            //Downloads disabled or unknown artist. Load fallback.
            Drawable fallback = RoundedDrawable.fromDrawable(getFallbackAlbumArt(context, size < 0 ? DimenHelper.GetScreenSize(context) : size));
            imageView.setImageDrawable(fallback);
        }
    }

    /**
     * Behaves like the three-argument version, but passes circularCorners to Glide and shows the
     * fallback without a RoundedDrawable wrapper. The Last.fm path drops the flag, because the
     * task calls the four-argument loadIntoImageView, which always uses circular corners.
     */
    public void loadImage(ImageView imageView, Context context, int size, boolean circularCorners)
    {
        if(SettingsUtil.getDownloadImages(context) &&
                !"Unknown Artist".equals(getName()))
        {
            if(getImageUrl() != null)
            {
                loadIntoImageView(context, imageView, getImageUrl(),size, circularCorners);
            }else{
                //No image URL known yet, look one up on Last.fm.
                ArtistLoaderTask artistLoaderTask = new ArtistLoaderTask(imageView, context, size);
                artistLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }else{
            //Downloads disabled or unknown artist. Load fallback.
            imageView.setImageDrawable(getFallbackAlbumArt(context, size < 0 ? DimenHelper.GetScreenSize(context) : size));
        }
    }

    /**
     * This is a non-static inner task, so it reads the enclosing artist's name and stores the
     * found URL on that artist. It keeps strong references to the view and context until it
     * finishes.
     */
    private class ArtistLoaderTask extends AsyncTask<String, Void, String>
    {
        private ImageView imageView;
        private Context context;
        private int size;

        public ArtistLoaderTask(ImageView imageView, Context context, int size)
        {
            this.imageView = imageView;
            this.context = context;
            this.size = size;
        }

        /**
         * Returns null when Last.fm has no artist or answers without a body (an error status), the
         * request throws IOException, or GlideUrl rejects a null or empty image URL.
         */
        @Override
        protected String doInBackground(String... strings)
        {
            String url = null;

            // Builds a new client for each lookup from the default OkHttp builder for this
            // context.
            LastFMRestClient lastFMRestClient = new LastFMRestClient(LastFMRestClient.createDefaultOkHttpClientBuilder(context).build());

            try {
                // execute() blocks, which is why the request runs in doInBackground. Only the
                // artist name is sent; the other two arguments are null.
                Response<LastFmArtist> response = lastFMRestClient.getApiService().getArtistInfo(getName(), null, null).execute();
                LastFmArtist artist = response.body();
                LastFmArtist.Artist artistInfo = artist != null ? artist.getArtist() : null;
                if(artistInfo != null)
                {
                    try
                    {
                        url = new GlideUrl(LastFMUtil.getLargestArtistImageUrl(artistInfo.getImage())).toString();
                    }catch (IllegalArgumentException e){
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return url;
        }

        @Override
        protected void onPostExecute(String url)
        {
            Cat.e("Finished loading artist " + url);
            // Runs on the main thread. A null result leaves the view with whatever it already
            // showed, and imageUrl stays null, so the next loadImage call tries again.
            if(url != null)
            {
                setImageUrl(url);
                loadIntoImageView(context, imageView, url, size);
            }
        }
    }

    /**
     * Scales the bundled fallback to a size×size square. The resource must decode to a
     * BitmapDrawable for the cast to succeed, and size must be positive for createScaledBitmap.
     */
    private Drawable getFallbackAlbumArt(Context context, int size)
    {
        Drawable noAlbumArt = ResourcesCompat.getDrawable(context.getResources(), R.drawable.fallback, null);

        Bitmap bitmap = ((BitmapDrawable) noAlbumArt).getBitmap();
        return new BitmapDrawable(context.getResources(),
                Bitmap.createScaledBitmap(bitmap, size, size, true));
    }

    public void loadIntoImageView(Context context, ImageView imageView, String albumArtUri, int size)
    {
        loadIntoImageView(context, imageView, albumArtUri, size, true);
    }

    public void loadIntoImageView(Context context, ImageView imageView, String albumArtUri, int size, boolean circularCorners)
    {
        Drawable noAlbumArt = RoundedDrawable.fromDrawable(getFallbackAlbumArt(context, size < 0 ? DimenHelper.GetScreenSize(context) : size));

        // If either the view or the URL is missing, the method returns without loading anything.
        if(imageView == null || albumArtUri == null)
            return;

        boolean isUndefined = false;
        // The string "undefined" is treated as no image: nothing is loaded and the view keeps its
        // current drawable.
        if(albumArtUri.equals("undefined"))
        {
            isUndefined = true;
        }

        try
        {
            if(!isUndefined)
            {
                // The view's current drawable serves as both placeholder and fallback, so the old
                // image stays visible until the cross-fade. A size above -1 forces a size×size
                // decode through override; otherwise Glide sizes the image to the view. circleCrop
                // runs after centerCrop, which yields a round image.
                if(circularCorners)
                {
                    if(size > -1)
                    {
                        GlideApp
                                .with(context)
                                .load(albumArtUri)
                                .placeholder(imageView.getDrawable())
                                .fallback(imageView.getDrawable())
                                .override(size)
                                .centerCrop()
                                .circleCrop()
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(imageView);
                    }else{
                        GlideApp
                                .with(context)
                                .load(albumArtUri)
                                .placeholder(imageView.getDrawable())
                                .fallback(imageView.getDrawable())
                                .centerCrop()
                                .circleCrop()
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(imageView);
                    }
                }else{
                    if(size > -1)
                    {
                        GlideApp
                                .with(context)
                                .load(albumArtUri)
                                .placeholder(imageView.getDrawable())
                                .fallback(imageView.getDrawable())
                                .override(size)
                                .centerCrop()
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(imageView);
                    }else{

                        GlideApp
                                .with(context)
                                .load(albumArtUri)
                                .placeholder(imageView.getDrawable())
                                .fallback(imageView.getDrawable())
                                .centerCrop()
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(imageView);
                    }
                }

            }
        }catch (IllegalArgumentException ex)
        {
            // An IllegalArgumentException thrown while building or starting the Glide request is
            // printed, and the view is left unchanged.
            ex.printStackTrace();
        }
    }
}
