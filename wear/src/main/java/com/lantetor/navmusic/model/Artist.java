/*
 * Models one music artist read from the MediaStore artists table or rebuilt from a Parcel, and
 * draws its picture into an ImageView. getAlbums and getSongs filter caller-supplied lists by
 * exact artist name and keep the result, which is what the count getters report. loadImage chooses
 * between three sources: a cached imageUrl, a background Last.fm lookup in ArtistLoaderTask, or a
 * scaled fallback bitmap when downloads are off or the artist is "Unknown Artist". When the lookup
 * finds a URL, the task draws it with Glide and stores it on the matching entries of
 * MainActivity's SongUtil artist list, so later loads of those entries skip the network.
 */
package com.lantetor.navmusic.model;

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
import android.support.wear.widget.RoundedDrawable;
import android.widget.ImageView;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.lantetor.navmusic.App;
import com.lantetor.navmusiclibrary.GlideApp;
import com.lantetor.navmusic.R;
import com.lantetor.navmusiclibrary.rest.LastFMRestClient;
import com.lantetor.navmusiclibrary.rest.model.LastFmArtist;
import com.lantetor.navmusiclibrary.model.Album;
import com.lantetor.navmusic.ui.activity.MainActivity;
import com.lantetor.navmusiclibrary.util.DimenHelper;
import com.lantetor.navmusiclibrary.util.LastFMUtil;
import com.lantetor.navmusic.util.SettingsUtil;
import com.lantetor.navmusic.util.SongUtil;

import java.io.IOException;
import java.util.ArrayList;

import net.vrallev.android.cat.Cat;

public class Artist implements Parcelable {

    private int id;
    /**
     * Null until setImageUrl is called. It is not written to the Parcel, so an unparceled Artist
     * starts without it and loadImage queries Last.fm again.
     */
    private String imageUrl;
    private String name;
    /**
     * Replaced wholesale by getAlbums and getSongs. getAlbumCount and getSongCount report these
     * list sizes, so both counts are zero until those filters have run.
     */
    private ArrayList<Album> albums = new ArrayList<>();
    private ArrayList<Song> songs = new ArrayList<>();
    /**
     * Set by the constructor and carried through the Parcel, but the count getters read the list
     * sizes instead of these values.
     */
    private int albumCount;
    private int songCount;

    public Artist(int id, String name, int albumCount, int songCount) {
        this.id = id;
        this.name = name;
        this.albumCount = albumCount;
        this.songCount = songCount;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: id, name, albumCount,
     * songCount. Changing one side without the other shifts every later value.
     */
    private Artist(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.albumCount = in.readInt();
        this.songCount = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.albumCount);
        dest.writeInt(this.songCount);
    }

    /**
     * Boxed, so applyArtistImage compares ids with equals, which compares values rather than
     * object identity.
     */
    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getAlbumCount() {
        return albums.size();
    }

    public int getSongCount() {
        return songs.size();
    }

    public void setImageUrl(String url) {
        imageUrl = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public static final Creator<Artist> CREATOR = new Creator<Artist>() {

        @Override
        public Artist createFromParcel(Parcel source) {
            return new Artist(source);
        }

        @Override
        public Artist[] newArray(int size) {
            return new Artist[size];
        }
    };

    /**
     * Reads the cursor's current row only and does not move it. A null, empty or "<unknown>" name
     * becomes "Unknown Artist", the value loadImage checks to skip image downloads.
     */
    public static Artist createArtistFromCursor(Cursor cursor) {
        Artist artist;
        int artistID = cursor.getColumnIndex(MediaStore.Audio.Artists._ID);
        int artistName = cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
        int artistNumberOfAlbums = cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS);
        int artistNumberOfTracks = cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);

        Integer ID = cursor.getInt(artistID);

        String name;
        if (cursor.getString(artistName) == null || cursor.getString(artistName).isEmpty() || cursor.getString(artistName).equals("<unknown>")) {
            name = "Unknown Artist";
        } else {
            name = cursor.getString(artistName);
        }

        Integer numberOfAlbums = cursor.getInt(artistNumberOfAlbums);

        Integer numberOfTracks = cursor.getInt(artistNumberOfTracks);

        artist = new Artist(ID, name, numberOfAlbums, numberOfTracks);
        return artist;
    }


    /**
     * Linear scan with exact, case-sensitive matching. Returns the index of the first artist with
     * that name, or -1 when none matches or the list is empty.
     */
    public static int getArtistWithName(String artistName, ArrayList<Artist> list){
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getName().equals(artistName)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps albums whose artist string equals this name exactly, so "Queen" does not take an album
     * credited to "queen" or "Queen & Bowie". The result replaces this.albums and so changes
     * getAlbumCount.
     */
    public ArrayList<Album> getAlbums(ArrayList<Album> albums) {
        ArrayList<Album> alb = new ArrayList<>();
        for (int i = 0; i < albums.size(); i++) {
            if (albums.get(i).getArtist().equals(getName())) {
                alb.add(albums.get(i));
            }
        }
        this.albums = alb;
        return alb;
    }

    /**
     * Applies the same exact-name filter as getAlbums to songs. The result replaces this.songs and
     * so drives getSongCount.
     */
    public ArrayList<Song> getSongs(ArrayList<Song> songs) {
        ArrayList<Song> tracks = new ArrayList<>();
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getArtist().equals(getName())) {
                tracks.add(songs.get(i));
            }
        }
        this.songs = tracks;
        return tracks;
    }

    /**
     * Non-static, so doInBackground and applyArtistImage can read the enclosing artist's name and
     * id. The execute parameters are ignored.
     */
    private class ArtistLoaderTask extends AsyncTask<String, Void, String> {
        private ImageView imageView;
        private int size;
        private Context context;

        public ArtistLoaderTask(ImageView imageView, Context context, int size) {
            this.imageView = imageView;
            this.context = context;
            this.size = size;
        }

        @Override
        protected String doInBackground(String... strings) {
            String largestImageUrl = null;
            LastFMRestClient lastFMRestClient = new LastFMRestClient(LastFMRestClient
                    .createDefaultOkHttpClientBuilder(App.getAppContext())
                    .build());
            try {
                // execute() is a blocking call, which is only allowed because doInBackground runs
                // off the main thread. An IOException, or an error status without a body, leaves
                // the result null.
                LastFmArtist body = lastFMRestClient.getApiService()
                        .getArtistInfo(getName(),null,null).execute().body();
                // A response with no body or no artist object leaves largestImageUrl null, which
                // applyArtistImage treats as nothing found.
                LastFmArtist.Artist artist = body == null ? null : body.getArtist();
                if (artist != null) {
                    try {
                        // If GlideUrl rejects the extracted URL with IllegalArgumentException, the
                        // stack trace is printed and the result stays null.
                        largestImageUrl = new GlideUrl(LastFMUtil.getLargestArtistImageUrl(artist.getImage())).toString();
                    } catch (IllegalArgumentException ex) {
                        ex.printStackTrace();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return largestImageUrl;
        }

        @Override
        protected void onPostExecute(String s) {
            applyArtistImage(s);
        }

        /**
         * Runs on the main thread after doInBackground. A null url changes nothing, so the view
         * keeps what it showed. The context must be a MainActivity, or the cast throws
         * ClassCastException. Every list entry with this artist's id receives the url, and the
         * list goes back through setArtists, so a later loadImage on those entries takes the
         * cached path.
         */
        protected void applyArtistImage(String url) {
            Cat.e("Finished loading artist " + url);
            if (url != null) {
                // Uses the three-argument form, so a fetched image is always drawn circular,
                // whichever loadImage overload started the task.
                loadIntoImageView(imageView, url, size);
                SongUtil songUtil = ((MainActivity) context).songUtil;
                ArrayList<Artist> artists = songUtil.getArtists();
                for (int i = 0; i < artists.size(); i++) {
                    if (artists.get(i).getId().equals(getId())) {
                        artists.get(i).setImageUrl(url);
                    }
                }
                songUtil.setArtists(artists);
            }
        }
    }

    /**
     * -1 means no size. Glide then gets no override, and the fallback uses the DimenHelper screen
     * size.
     */
    public void loadImage(ImageView imageView, Context context){
        loadImage(imageView,context,-1);
    }

    /**
     * There are three outcomes. A cached URL is loaded directly. A missing URL starts
     * ArtistLoaderTask on the thread pool executor, so several lookups can run at once. With
     * downloads off or an unknown artist, a rounded fallback is set at once.
     */
    public void loadImage(ImageView imageView, Context context, int size) {
        if (SettingsUtil.getDownloadImages() && !"Unknown Artist".equals(getName())) {
            if (getImageUrl() != null) {
                loadIntoImageView(imageView, getImageUrl(), size);
            } else {
                new ArtistLoaderTask(imageView, context, size).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            // A negative size means no size was given. The fallback bitmap needs real pixels, so
            // the DimenHelper value is used instead.
            if (size < 0)
                size = DimenHelper.GetScreenSize(context);

            RoundedDrawable d = new RoundedDrawable();
            d.setDrawable(getFallbackAlbumArt(context, size));
            d.setRadius(100);
            d.setClipEnabled(true);
            imageView.setImageDrawable(d);
        }
    }

    /**
     * Works like the three-argument loadImage, but passes circular to Glide for a cached URL and
     * sets its fallback without rounding.
     */
    public void loadImage(ImageView imageView, Context context, int size, boolean circular) {
        if (SettingsUtil.getDownloadImages() && !"Unknown Artist".equals(getName())) {
            if (getImageUrl() != null) {
                loadIntoImageView(imageView, getImageUrl(), size,circular);
            } else {
                new ArtistLoaderTask(imageView, context, size).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            if (size < 0)
                size = DimenHelper.GetScreenSize(context);

            imageView.setImageDrawable(getFallbackAlbumArt(context, size));
        }
    }

    /**
     * Decodes the fallback resource through the application context and scales it to size by size
     * pixels. size must be positive, since createScaledBitmap throws IllegalArgumentException for
     * zero or negative sizes. This is why callers map negative sizes to the screen size first.
     */
    private Drawable getFallbackAlbumArt(Context context, int size){
        Bitmap defaultAlbumArt = ((BitmapDrawable) ResourcesCompat.getDrawable(App.getAppContext().getResources(), R.drawable.fallback, null)).getBitmap();
        return new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(defaultAlbumArt, size, size, true));
    }

    public void loadIntoImageView(ImageView imageView, String url, int size){
        loadIntoImageView(imageView, url, size, true);
    }

    /**
     * Does nothing when imageView or url is null, or when url is the literal "undefined".
     * Otherwise Glide uses the view's current drawable as placeholder and fallback, so the old
     * image stays until the new one cross-fades in. override is applied only when size is above
     * -1, and circular adds circleCrop after centerCrop.
     */
    public void loadIntoImageView(ImageView imageView, String url, int size, boolean circular){
        RoundedDrawable d = new RoundedDrawable();
        d.setDrawable(getFallbackAlbumArt(App.getAppContext(), size < 0 ? DimenHelper.GetScreenSize(App.getAppContext()) : size));
        d.setRadius(100);
        d.setClipEnabled(true);


        if (imageView != null && url != null) {
            boolean undefined = url.equals("undefined");
            try {
                if (!undefined) {
                    if (circular){
                        if(size>-1) {
                            GlideApp.with(App.getAppContext())
                                    .load(url)
                                    .placeholder(imageView.getDrawable())
                                    .fallback(imageView.getDrawable())
                                    .override(size)
                                    .centerCrop()
                                    .circleCrop()
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .into(imageView);
                        }
                        else {
                            GlideApp.with(App.getAppContext())
                                    .load(url)
                                    .placeholder(imageView.getDrawable())
                                    .fallback(imageView.getDrawable())
                                    .centerCrop()
                                    .circleCrop()
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .into(imageView);
                        }
                    }
                    else {
                        if(size>-1) {
                            GlideApp.with(App.getAppContext())
                                    .load(url)
                                    .placeholder(imageView.getDrawable())
                                    .fallback(imageView.getDrawable())
                                    .override(size)
                                    .centerCrop()
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .into(imageView);
                        }
                        else {
                            GlideApp.with(App.getAppContext())
                                    .load(url)
                                    .placeholder(imageView.getDrawable())
                                    .fallback(imageView.getDrawable())
                                    .centerCrop()
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .into(imageView);
                        }
                    }
                }
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
    }
}
