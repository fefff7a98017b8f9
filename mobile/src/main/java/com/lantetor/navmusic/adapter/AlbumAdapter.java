/*
 * Shows albums in a two-column grid: either all albums, or, after setArtist, one artist's albums
 * under a full-width header row. Header mode is marked by a null at index 0 of the album list. The
 * view-type method, the span lookup and binding all key on artist being set together with position
 * 0. Tapping an album hands the shared RecyclerView to a new SongAdapter for that album and moves
 * the selected tab to songs. Header colors come from a Palette of the artist image, loaded once
 * with Glide and then cached in fields.
 */
package com.lantetor.navmusic.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lantetor.navmusic.R;
import com.lantetor.navmusic.activity.MainActivity;
import com.lantetor.navmusiclibrary.model.Album;
import com.lantetor.navmusiclibrary.model.Artist;
import com.lantetor.navmusiclibrary.model.Song;
import com.lantetor.navmusiclibrary.util.DimenHelper;
import com.lantetor.navmusiclibrary.util.NavColorUtil;

import java.util.ArrayList;

import net.vrallev.android.cat.Cat;

/**
 * Recycler with Albums, can be in two display modes
 */
public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.SongViewHolder> {
    /**
     * View-type ids: 1 marks an album cell and 0 marks the artist header row.
     */
    private static final int ALBUM_TYPE = 1;
    private static final int ARTIST_HEADER_TYPE = 0;
    private int primaryColor;
    private int accentColor;
    /**
     * Stays false until the first palette result arrives. After that, header rebinds reuse
     * primaryColor and accentColor instead of loading the image again.
     */
    private boolean colorsFound = false;
    private Context context;
    private ArrayList<Album> albums;
    private ArrayList<Song> songs;
    private Artist artist;

    /**
     * Set in setToRecycler, so that method must run before any bind. Album clicks and the palette
     * callback both use this field.
     */
    private RecyclerView recyclerView;

    public AlbumAdapter(final Context context, ArrayList<Album> albums, ArrayList<Song> songs) {
        this.context = context;
        this.albums = albums;
        this.songs = songs;
    }

    /**
     * Narrows the list to this artist's albums from artist.getAlbums and puts a null header slot
     * at index 0. An artist with 3 albums gives 4 items: the header at 0 and the albums at 1 to 3.
     * Call this before setToRecycler, which reads artist to choose the padding.
     */
    public void setArtist(Artist artist) {
        this.artist = artist;
        this.albums = artist.getAlbums(albums);
        this.albums.add(0,null);
        notifyDataSetChanged();
    }

    public void setToRecycler(RecyclerView recycler) {
        final AlbumAdapter adapter = this;
        final GridLayoutManager gridLayoutManager =
                new GridLayoutManager(context, 2);
        // The header spans both columns and each album takes one. The view-type method returns
        // only these two types, so the final return is never reached by it.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch(adapter.getItemViewType(position)){
                    case ALBUM_TYPE:
                        return 1;
                    case ARTIST_HEADER_TYPE:
                        return gridLayoutManager.getSpanCount();
                }
                return -1;
            }
        });
        recyclerView = recycler;
        // Without an artist header the list needs room for the status bar
        if (this.artist == null) {
            recycler.setPadding(0, (int) context.getResources().getDimension(R.dimen.status_bar_height), 0, recycler.getPaddingBottom());
        } else {
            recycler.setPadding(0,0,0,recycler.getPaddingBottom());
        }
        recycler.setLayoutManager(gridLayoutManager);
        recycler.setAdapter(this);
        ((MainActivity) context).changeNavigationItem(R.id.navigation_albums);
    }

    @Override
    @NonNull
    public SongViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        SongViewHolder songViewHolder;
        switch(viewType) {
            case ARTIST_HEADER_TYPE:
                songViewHolder = new SongViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_header, parent, false));
                break;
            case ALBUM_TYPE:
            // Any type other than the header gets the album cell layout.
            default:
                songViewHolder = new SongViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_album, parent, false));
                break;
        }
        return songViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull SongViewHolder holder, int position) {
        final View view = holder.itemView;
        // The header type is returned only when artist is set, so artist is non-null in this
        // branch.
        if (holder.getItemViewType() == ARTIST_HEADER_TYPE) {
            // Set the artist image in the header
            artist.loadImage((ImageView) view.findViewById(R.id.header_image),
                    context, DimenHelper.GetScreenSize(context), false);
            TextView textView = view.findViewById(R.id.header_text);
            textView.setText(artist.getName());
            // Color the header from the artist image
            setHeaderColorsFromArtist(artist, textView);
        } else if (holder.getItemViewType() == ALBUM_TYPE){
            // Load in the list of albums, click will auto-drill down to songs
            final Album album = albums.get(position);
            ((TextView) view.findViewById(R.id.album_title)).setText(album.getTitle());
            ((TextView) view.findViewById(R.id.album_artist)).setText(album.getArtist());
            album.setToImageView((ImageView) view.findViewById(R.id.album_art)
                    , context, 10);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new adapter gets the full song list and this adapter's current album
                    // list, and setAlbum narrows the songs before it is installed.
                    SongAdapter songAdapter = new SongAdapter(context, songs, albums);
                    songAdapter.setAlbum(album);
                    songAdapter.setToRecycler(recyclerView);
                    ((MainActivity) context).changeNavigationItem(R.id.navigation_songs);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Without an artist, position 0 is an ordinary album cell.
        if (position == 0 && artist != null) {
            Cat.d("Returning header type for position " + position);
            return ARTIST_HEADER_TYPE;
        } else {
            return ALBUM_TYPE;
        }
    }

    @Override
    public int getItemCount() {
        // In artist mode the count includes the header slot.
        return albums.size();
    }

    /**
     * On the first call, loads the artist image as a bitmap and builds a Palette. It passes the
     * app's primary and accent colors to getMatchingColors and uses the two results as the header
     * background and text colors. Binds that happen before the callback arrives each start another
     * load, because colorsFound is still false.
     */
    private void setHeaderColorsFromArtist(final Artist artist, final TextView textView) {
        if (!colorsFound) {
            Glide.with(context)
                    .asBitmap()
                    .load(artist.getImageUrl())
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            Palette palette = NavColorUtil.generatePalette(resource);
                            int[] colors = NavColorUtil.getMatchingColors(palette, new int[]{context.getResources().getColor(R.color.primary), context.getResources().getColor(R.color.accent)});
                            primaryColor = colors[0];
                            accentColor = colors[1];
                            textView.setTextColor(accentColor);
                            textView.setBackgroundColor(primaryColor);
                            // The flag and notifyItemChanged are posted to the RecyclerView, so
                            // the header rebinds outside any layout pass. That rebind then takes
                            // the cached-colors branch.
                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    colorsFound = true;
                                    notifyItemChanged(0);
                                }
                            });
                        }
                    });
        } else {
            textView.setTextColor(accentColor);
            textView.setBackgroundColor(primaryColor);
        }
    }

    /**
     * The holder keeps no view references; binding finds each child view with findViewById every
     * time.
     */
    static class SongViewHolder extends RecyclerView.ViewHolder {
        SongViewHolder(View songView) {
            super(songView);
        }
    }


}
