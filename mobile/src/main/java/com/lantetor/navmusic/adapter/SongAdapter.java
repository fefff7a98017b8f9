/*
 * Shows songs as a vertical list: either the whole library, or, after setAlbum, one album's songs
 * under a header row. As in AlbumAdapter, album mode puts a null at index 0 of songs, and the
 * header type is reported only when album is set and the position is 0. Each song row finds its
 * album in albums for the art. A tap builds a list without the header and starts playback through
 * MainActivity's NowPlayingHelper. Header colors come from a Palette of the album art, cached
 * after the first Glide load.
 */
package com.lantetor.navmusic.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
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
import com.lantetor.navmusiclibrary.model.Song;
import com.lantetor.navmusiclibrary.util.NavColorUtil;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Recycler for all songs, Albums can also drill down to songs
 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {
    /**
     * View-type ids: 1 marks a song row and 0 marks the album header.
     */
    private static final int SONG_TYPE = 1;
    private static final int ALBUM_HEADER_TYPE = 0;

    private int primaryColor;
    private int accentColor;
    /**
     * Stays false until the first palette result arrives. After that, header binds use the cached
     * colors instead of loading the art again.
     */
    private boolean colorsFound = false;

    private Context context;
    private ArrayList<Song> songs;
    private ArrayList<Album> albums;
    private Album album;
    /**
     * Set in setToRecycler; the palette callback posts its rebind through it.
     */
    private RecyclerView recyclerView;

    public SongAdapter(Context context, ArrayList<Song> songs, ArrayList<Album> albums) {
        this.context = context;
        this.songs = songs;
        this.albums = albums;
    }

    /**
     * Narrows songs to this album's entries from album.getSongs and adds a null header slot at
     * index 0. An album of 10 songs gives 11 items. Call this before setToRecycler, which reads
     * album to choose the padding.
     */
    public void setAlbum(Album album) {
        this.album = album;
        this.songs = album.getSongs(songs);
        this.songs.add(0, null);
        notifyDataSetChanged();
    }

    public void setToRecycler(RecyclerView recycler) {
        recyclerView = recycler;
        if (album == null) {
            // With no header, the list is padded down by the status bar height.
            recycler.setPadding(0, (int) context.getResources().getDimension(R.dimen.status_bar_height), 0, recycler.getPaddingBottom());
        } else {
            recycler.setPadding(0,0,0,recycler.getPaddingBottom());
        }
        // A vertical list that is not reversed, so item 0, the header in album mode, sits at the
        // top.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context,
                LinearLayoutManager.VERTICAL,
                false);

        recycler.setLayoutManager(linearLayoutManager);
        recycler.setAdapter(this);
    }

    @Override
    @NonNull
    public SongViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        SongViewHolder songViewHolder;
        switch(viewType) {
            case ALBUM_HEADER_TYPE:
                songViewHolder = new SongViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_header, parent, false));
                break;
            case SONG_TYPE:
            // Any type other than the header gets the song row layout.
            default:
                songViewHolder = new SongViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_song, parent, false));
                break;
        }
        return songViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull SongViewHolder holder, int position) {
        View view = holder.itemView;

        if (holder.getItemViewType() == ALBUM_HEADER_TYPE){
            // Set the header position of the list - Album art and metadata / colors
            this.album.setToImageView((ImageView) view.findViewById(R.id.header_image), context, 0);
            TextView albumHeaderTextView = (TextView) view.findViewById(R.id.header_text);
            albumHeaderTextView.setText(album.getTitle());
            setHeaderColorsFromAlbum(album, albumHeaderTextView);
        } else {
            // Default view for regular song
            final Song song = songs.get(position);
            // Each row resolves its album from the albums list to draw the art.
            final Album songAlbum = song.getSongAlbum(albums);
            ((TextView) view.findViewById(R.id.song_title)).setText(song.getTitle());
            ((TextView) view.findViewById(R.id.song_artist)).setText(song.getArtist());
            songAlbum.setToImageView((ImageView) view.findViewById(R.id.album_art), context, 100);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playSong(song);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // In album mode the count includes the header slot.
        return songs.size();
    }

    @Override
    public int getItemViewType(int position) {
        int itemType = SONG_TYPE;
        // Without an album, position 0 is an ordinary song row.
        if (album != null && position == 0){
            itemType = ALBUM_HEADER_TYPE;
        }
        return itemType;
    }

    /**
     * Start playing, start tracking current state
     * @param song the song selected
     */
    private void playSong(Song song) {
        // A copy without the null header, so the index counts only real songs and is applied to
        // the same list, and the adapter keeps its header. In album mode, tapping position 3
        // gives index 2.
        ArrayList<Song> playlist = new ArrayList<>(songs);
        // removeAll with a singleton removes every null, not only the first. indexOf then returns
        // the first entry equal to the tapped song.
        playlist.removeAll(Collections.singleton(null));
        ((MainActivity)context).getNowPlayingHelper().start(
                playlist.indexOf(song),
                playlist,
                albums
        );
    }

    /**
     * Pass in the album, as well as the TextView that displays the album name,
     * Change the background and text color of this TextView to match the palette colors of the album art
     * @param album the currently selected album
     */
    private void setHeaderColorsFromAlbum(final Album album, final TextView albumHeaderTextView) {
        // On the first call, loads the album art as a bitmap and builds a Palette. It passes the
        // app's primary and accent colors to getMatchingColors and uses the two results as the
        // header background and text colors. Binds before the callback arrives each start another
        // load, because colorsFound is still false.
        if (!colorsFound) {
            Glide.with(context)
                    .asBitmap()
                    .load(album.getImageUrl())
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            Palette palette = NavColorUtil.generatePalette(resource);
                            int[] colors = NavColorUtil.getMatchingColors(palette, new int[]{context.getResources().getColor(R.color.primary), context.getResources().getColor(R.color.accent)});
                            primaryColor = colors[0];
                            accentColor = colors[1];
                            albumHeaderTextView.setTextColor(accentColor);
                            albumHeaderTextView.setBackgroundColor(primaryColor);
                            // The flag and notifyItemChanged are posted to the RecyclerView, so
                            // the header rebinds outside any layout pass and takes the
                            // cached-colors branch.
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
            albumHeaderTextView.setBackgroundColor(primaryColor);
            albumHeaderTextView.setTextColor(accentColor);
        }
    }

    /**
     * The holder keeps no view references; children are looked up on each bind.
     */
    static class SongViewHolder extends RecyclerView.ViewHolder {
        SongViewHolder(View songView) {
            super(songView);
        }
    }
}
