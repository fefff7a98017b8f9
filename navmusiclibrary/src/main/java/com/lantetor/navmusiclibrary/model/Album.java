/*
 * Models a media-store album and fills image views with its cover art. Albums come from a
 * media-store cursor, a parcel or the constructor. Their cover comes from a local file path when
 * the store has one. Otherwise a background AlbumLoaderTask looks up a remote image URL by title
 * and artist, caches it in imageUrl and loads it with Glide. A failed lookup caches a sentinel
 * string, so the next bind starts the lookup again. The class also filters and sorts songs by
 * album id, and turns the cover's palette into animated primary and accent colours for player
 * views.
 */
package com.lantetor.navmusiclibrary.model;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.graphics.Palette;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lantetor.navmusiclibrary.GlideApp;
import com.lantetor.navmusiclibrary.R;
import com.lantetor.navmusiclibrary.rest.LastFMRestClient;
import com.lantetor.navmusiclibrary.rest.model.LastFmAlbum;
import com.lantetor.navmusiclibrary.util.LastFMUtil;
import com.lantetor.navmusiclibrary.util.NavColorUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import retrofit2.Response;

public class Album implements Parcelable{
	
	/**
	 * Sorts titles in ascending order without regard to letter case, because both titles are
	 * upper-cased first. For example, "abbey road" becomes "ABBEY ROAD" and sorts before
	 * "Beatles".
	 */
	public static Comparator<Album>  AlbumTitleComparator = new Comparator<Album>() {

        @Override
		public int compare(Album aAlb1, Album aAlb2) {

		   String albumName1 = aAlb1.getTitle().toUpperCase();
		   String albumName2 = aAlb2.getTitle().toUpperCase();

		   //ascending order
		   return albumName1.compareTo(albumName2);

		}

	};


    /**
     * Sorts albums by year in ascending order, using the boxed values that getYear returns.
     */
    public static Comparator<Album>     AlbumYearComparator = new Comparator<Album>() {

        @Override
		public int compare(Album aAlb1, Album aAlb2) {

		   Integer albumYear1 = aAlb1.getYear();
		   Integer albumYear2 = aAlb2.getYear();

		   //ascending order
		   return albumYear1.compareTo(albumYear2);

		}

	};

	private int id;
	private String title;
	private String image;
	private String artist;
    private int year;

    /**
     * Set only through setImageUrl, which AlbumLoaderTask calls with either a found URL or its
     * failure sentinel. It is written into the parcel, so a cached result survives being passed
     * between components.
     */
    private String imageUrl = null; //Only used for albums without a locally stored image

	public Album(int nId, String nTitle, String nArtist, String nImage, int year)
	{
		id = nId;
		image = nImage;
		title = nTitle;
		artist = nArtist;
        this.year = year;
        imageUrl = null;
		return;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here (id, title, image, artist, year, imageUrl) must match the read order in
     * Album(Parcel), or the fields shift into each other.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(title);
        out.writeString(image);
        out.writeString(artist);
        out.writeInt(year);
        out.writeString(imageUrl);

    }

    public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>()
    {
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        public Album[] newArray(int size) {
            // A negative size is clamped to an empty array instead of throwing.
            return new Album[Math.max(size, 0)];
        }
    };

    private Album(Parcel in) {
        id          = in.readInt();
        title       = in.readString();
        image       = in.readString();
        artist      = in.readString();
        year        = in.readInt();
        imageUrl    = in.readString();
    }


    public String getTitle()
	{
		return title;
	}
	public String getArtist()
	{
		return artist;
	}
	public int getId()
	{
		return id;
	}

	public String getImage()
	{
		return image;
	}

    public Integer getYear() { return year;}

    /**
     * The local file path takes priority over a downloaded URL. The result is null only when
     * neither is set, and downloadImage uses that null to decide that no lookup has been done yet.
     */
    public String getImageUrl()
    {
        return image != null ? image : imageUrl;
    }

	/**
	 * Returns null when there is no path. Otherwise it decodes the file synchronously on the
	 * calling thread. If the file cannot be decoded, decodeFile returns null and the
	 * BitmapDrawable wraps a null bitmap.
	 */
	public Drawable getDrawable(Context context)
	{
		String imageDirectory = getImage();

		Drawable image = null;

		if(imageDirectory == null || imageDirectory.isEmpty())
		{
			image =null;
		}
		else
		{
			final Bitmap bitmap = BitmapFactory.decodeFile(getImage());
			image = new BitmapDrawable(context.getResources(), bitmap);
		}
		return image;
	}

	public void setToImageView(ImageView imageView, Context context, int circlecorners)
	{
		String imageDirectory = this.image;

		if(imageDirectory!=null) {
			if (circlecorners > 0)
				GlideApp.with(context)
						.load("file://" + imageDirectory)
						.placeholder(imageView.getDrawable()) //Uses the previous drawable. There must be a set drawable in the ImageView
						.fallback(imageView.getDrawable())
						.centerCrop()
						.roundedCorners(context, circlecorners)
						.transition(DrawableTransitionOptions.withCrossFade())
						.into(imageView);
			else
				GlideApp.with(context)
						.load("file://" + imageDirectory)
						.placeholder(imageView.getDrawable()) //Uses the previous drawable. There must be a set drawable in the ImageView
						.fallback(imageView.getDrawable())
						.centerCrop()
						.transition(DrawableTransitionOptions.withCrossFade())
						.into(imageView);


		}
		else
		{
            downloadImage(context, imageView, circlecorners);
		}


	}

    /**
     * Unknown albums get no remote lookup. Here image is always null, so getImageUrl returns only
     * the cached imageUrl. Title and artist are passed in the order doInBackground reads them, as
     * params[0] and params[1].
     */
    private void downloadImage(Context context, ImageView imageView, int circlecorners)
    {
        if (!isUnknown()) {

            if (getImageUrl() == null) {
                new AlbumLoaderTask(this, imageView, context, circlecorners).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getTitle(), getArtist());
            } else {
                loadIntoImageView(context, imageView, getImageUrl(), circlecorners);
            }
        }
    }

    public void setImageUrl(String url){
        imageUrl = url;
    }

    /**
     * A null view makes this a no-op. Rounded requests use the small fallback drawable and square
     * requests use the large one, for both placeholder and fallback.
     */
    public void loadIntoImageView(Context context, ImageView imageView, String url, int circlecorners) {
        if (imageView != null) {

            try { // Catch if request fails (bad url etc)

                // The sentinel marks an earlier failed lookup, so a later bind with it starts a new
                // lookup. url must be non-null, and both callers shown pass a non-null value.
                if (url.equals(AlbumLoaderTask.UNDEFINED_STATUS)) {
                    new AlbumLoaderTask(this, imageView, context, circlecorners).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getTitle(), getArtist());

                } else {

                    // Rounded corners and placeholder
                    if (circlecorners > 0)
                        GlideApp.with(context)
                                .load(url)
                                .placeholder(R.drawable.fallback)
                                .fallback(R.drawable.fallback)
                                .centerCrop()
                                .roundedCorners(context, circlecorners)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(imageView);
                    else
                        GlideApp.with(context)
                                .load(url)
                                .placeholder(R.drawable.fallback_large)
                                .fallback(R.drawable.fallback_large)
                                .centerCrop()
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(imageView);


                }
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
    }

	/**
	 * Returns null when there is no path, and also when decoding runs out of memory, because that
	 * error is caught here.
	 */
	public Bitmap getBitmap()
	{
		Bitmap b= null;

		if(getImage() != null && !getImage().isEmpty())
		{
			try
			{
				b = BitmapFactory.decodeFile(getImage());
			}
			catch(OutOfMemoryError ex)
			{
				ex.printStackTrace();
			}

		}
		return b;
	}

	/**
	 * Keeps only the songs whose album id equals this album's id and sorts them with
	 * Song.SongTrackComparator. The result is a new list, and librarySongs is left unchanged.
	 */
	public ArrayList<Song> getSongs(ArrayList<Song> librarySongs)
	{
		List<Song> albumSongs = new ArrayList<Song>();

		//Go through all of the songs
		for(int i=0; i< librarySongs.size(); i++)
		{
			if(librarySongs.get(i).getAlbumID() == this.getId())
			{
				albumSongs.add(librarySongs.get(i));
			}
		}

		// The matches are copied to an array because Arrays.sort works on arrays.
		Song[] songs = albumSongs.toArray(new Song[albumSongs.size()]);

		Arrays.sort(songs, Song.SongTrackComparator);

		return new ArrayList<Song>(Arrays.asList(songs));
	}

	@SuppressWarnings("deprecation")
	public static Album CreateAlbumFromCursor(Cursor cursor)
	{

        int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
        // Every column read here must be in the cursor's projection.
        int idColumn = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
        int imageColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
        int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST);
        int yearcolumn = cursor.getColumnIndex(MediaStore.Audio.Albums.FIRST_YEAR);

		 int id = cursor.getInt(idColumn);

		 // A null, empty or "<unknown>" artist becomes "Unknown Artist".
		 String artistName = cursor.getString(artistColumn) != null
				 && !cursor.getString(artistColumn).isEmpty()
				 && !cursor.getString(artistColumn).equals("<unknown>")
				 ? cursor.getString(artistColumn) : "Unknown Artist";

		 // A null, empty, "0" or "<unknown>" title becomes "Unknown Album " with its trailing
		 // space. Because of this and the artist rule, an album built here never satisfies
		 // isUnknown.
		 String albumName = cursor.getString(titleColumn)!=null
				 && !cursor.getString(titleColumn).equals("0")
				 && !cursor.getString(titleColumn).isEmpty()
				 && !cursor.getString(titleColumn).equals("<unknown>")
				 ? cursor.getString(titleColumn) : "Unknown Album ";

		 String albumImage = cursor.getString(imageColumn);
		 // The year comes from the album's first-year column.
		 Integer year = cursor.getInt(yearcolumn);

		return new Album(id, albumName, artistName, albumImage, year);

	}
	/**
	 * An album is unknown if its title is null, empty or "0", or its artist is null or empty. Only
	 * albums built through the constructor or a parcel can reach this state, because cursor-built
	 * ones get placeholder names.
	 */
	public boolean isUnknown()
	{
		return getTitle() == null
				|| getTitle().isEmpty()
				|| "0".equals(getTitle())
				|| getArtist() == null
				|| getArtist().isEmpty() ;

	}

	/**
	 * Linear search for the first exact, case-sensitive title match. It returns that index, or -1
	 * when nothing matches.
	 */
	public static int getAlbumWithTitle(String albumTitle, ArrayList<Album> allAlbums){
		int albumIndex = -1;

		for(int i = 0;i < allAlbums.size(); i++){
			if(allAlbums.get(i).getTitle().equals(albumTitle))
			{
				albumIndex = i;
				break;
			}
		}
		return albumIndex;
	}

	/**
	 * Keeps playlist songs in playlist order when their album id matches an album in the list. A
	 * song is added once for each album that matches, so two albums with the same id add it twice.
	 */
	public static ArrayList<Song> GetSongsFromAlbums(ArrayList<Song> playlistSongs, ArrayList<Album> allAlbums)
	{
		ArrayList<Song> songs = new ArrayList<>();
		for(int i=0 ; i<playlistSongs.size(); i++)
		{
			for(int j=0; j< allAlbums.size(); j++)
			{
				Album album = allAlbums.get(j);
				if(album!= null
						&& (playlistSongs.get(i).getAlbumID() == (allAlbums.get(j).getId())))
				{
					songs.add(playlistSongs.get(i));
				}
			}
		}

		return songs;
	}


	/**
	 * Loads the cover as a bitmap from getImageUrl and derives a primary and an accent colour from
	 * its palette. Nothing is animated unless reveal is non-null. A circular reveal in the primary
	 * colour grows from the centre while the text, buttons and seek-bar thumb fade to the accent
	 * colour over the same duration.
	 */
	public void setColorsFromAlbum(Context context, final View reveal,
								   final TextView[] textViews, final View primaryColors[], final ImageView[] accentColors, final SeekBar seekBar )
	{

		Glide.with(context)
				.asBitmap()
				.load(getImageUrl())
				.into(new SimpleTarget<Bitmap>() {
					@Override
					public void onResourceReady(@NonNull final Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

						Palette palette = NavColorUtil.generatePalette(resource);

						// colors[0] and colors[1] line up with the primary and accent defaults
						// passed in, in that order.
						int[] colors = NavColorUtil.getMatchingColors(palette, new int[]{ context.getResources().getColor(R.color.primary), context.getResources().getColor(R.color.accent)});

						final int primaryColor = colors[0];
						final int accentColor = colors[1];
						final int x, y;
						final float finalRadius;

						if(reveal!=null)
						{
							// The reveal starts at the centre and ends at 1.2 times the longer
							// side. For a 1080x600 view that is centre (540, 300) and radius 1296,
							// well past the corner distance of about 618.
							finalRadius = Math.max(reveal.getWidth(), reveal.getHeight()) * 1.2f;
							x = reveal.getWidth() / 2;
							y = reveal.getHeight() / 2;

							reveal.setVisibility(View.VISIBLE);
							reveal.setBackgroundColor(primaryColor);

							// Posting runs the reveal on a later pass of the UI thread's queue,
							// after the visibility and background changes above.
							reveal.post(new Runnable() {
								@Override
								public void run() {
									Animator animator = ViewAnimationUtils.createCircularReveal(reveal, x, y, 0, finalRadius);
									animator.start();
									animator.addListener(new Animator.AnimatorListener() {
										@Override
										public void onAnimationStart(Animator animation) {}

										@Override
										public void onAnimationEnd(Animator animation) {
											// The primary views are recoloured only after the
											// reveal finishes, and then the overlay is hidden so
											// those views show through.
											for(View view: primaryColors)
												view.setBackgroundColor(primaryColor);
											reveal.setVisibility(View.GONE);
										}

										@Override
										public void onAnimationCancel(Animator animation) {}

										@Override
										public void onAnimationRepeat(Animator animation) {}
									});
									// The fade starts from the first text view's current colour,
									// so textViews needs at least one element.
									int colorFrom = textViews[0].getCurrentTextColor();
									ValueAnimator colorAnimation = ValueAnimator.ofArgb(colorFrom, accentColor);
									colorAnimation.setDuration(animator.getDuration());
									colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

										@Override
										public void onAnimationUpdate(ValueAnimator animator) {
											int currentColor = (int) animator.getAnimatedValue();

											for(ImageView button: accentColors)
												button.setColorFilter(currentColor, PorterDuff.Mode.MULTIPLY);
											for(TextView text: textViews)
												text.setTextColor(currentColor);
											// The thumb uses SRC_IN so it becomes the flat accent
											// colour. The buttons use MULTIPLY, which tints their
											// existing pixels.
											if(seekBar!=null)
												seekBar.getThumb().setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
										}

									});
									colorAnimation.start();

								}
							});
						}
					}
				});

	}




    /**
     * Looks up a remote cover URL off the main thread. The view and context are held weakly, so a
     * pending task does not keep them in memory. The album is held strongly, so the result can
     * always be cached on it.
     */
    private static class AlbumLoaderTask extends AsyncTask<String, Void, String> {

        private static final String UNDEFINED_STATUS = "undefined";

        private WeakReference<ImageView> imageViewWeakReference;
        private WeakReference<Context> contextWeakReference;
        private int corners;
        private Album album;

        private AlbumLoaderTask(Album album, ImageView imageView, Context context, int corners) {
            this.album = album;
            imageViewWeakReference = new WeakReference<>(imageView);
            contextWeakReference = new WeakReference<>(context);
            this.corners = corners;
        }

        @Override
        protected String doInBackground(String... params)
        {
            String albumTitle = params[0];
            String albumArtist = params[1];

            Context context = contextWeakReference.get();

            if (context != null) {
                // A new REST client is built for each task from the context.
                LastFMRestClient restClient = new LastFMRestClient(LastFMRestClient.createDefaultOkHttpClientBuilder(context).build());

                try {
                    // execute() is the blocking call, which is acceptable because doInBackground
                    // runs on the thread pool.
                    Response<LastFmAlbum> response = restClient.getApiService().getAlbumInfo(albumTitle, albumArtist, null).execute();
                    LastFmAlbum albumResponse = response.body();
                    if (albumResponse != null) {
                        LastFmAlbum.Album albumInfo = albumResponse.getAlbum();
                        if (albumInfo != null) {
                            try {
                                // The largest image URL is normalised through GlideUrl. A missing
                                // or malformed image list throws here and falls through to the
                                // sentinel.
                                return new GlideUrl(LastFMUtil.getLargestAlbumImageUrl(albumInfo.getImage())).toString();
                            } catch (IllegalArgumentException | NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // UNDEFINED_STATUS is the sentinel for every failed lookup, and
                    // loadIntoImageView restarts the lookup when a later bind passes it.
                    return UNDEFINED_STATUS; // probably not found or not available for this album

                } catch (IOException | NullPointerException e) {
                    e.printStackTrace();
                }
            }

            // Reached when the context has been collected or the request threw.
            return UNDEFINED_STATUS;
        }

        @Override
        protected void onPostExecute(String url) {
            // The result, including the sentinel, is cached before the view checks, so later binds
            // reuse it even when this view is gone.
            album.setImageUrl(url);

            ImageView imageView = imageViewWeakReference.get();
            Context context = contextWeakReference.get();

            // Only load into the UI if the ImageView and context are still available; a failed
            // lookup leaves the view as it is, so it does not start itself again
            if (imageView != null && context != null && !UNDEFINED_STATUS.equals(url)) {
                album.loadIntoImageView(context, imageView, url, corners);
            }
        }
    }
}
