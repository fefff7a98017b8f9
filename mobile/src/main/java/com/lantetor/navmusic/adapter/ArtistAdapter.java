/*
 * Lists every artist in a two-column grid, each cell showing the artist's name and image. Tapping
 * an artist builds an AlbumAdapter over the full album and song lists, narrows it with setArtist,
 * and lets it take over the same RecyclerView. The drill-down therefore replaces this adapter in
 * place rather than opening a new screen.
 */
package com.lantetor.navmusic.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantetor.navmusic.R;
import com.lantetor.navmusiclibrary.model.Album;
import com.lantetor.navmusiclibrary.model.Artist;
import com.lantetor.navmusiclibrary.model.Song;

import java.util.ArrayList;

/**
 * Recycler with Artists, click takes you to album view
 */
public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.SongViewHolder> {
    private Context context;
    private ArrayList<Artist> artists;
    private ArrayList<Album> albums;
    private ArrayList<Song> songs;

    /**
     * Kept so each click handler can hand the same RecyclerView to the AlbumAdapter.
     */
    private RecyclerView recyclerView;

    public ArtistAdapter(Context context, ArrayList<Artist> artists, ArrayList<Album> albums, ArrayList<Song> songs) {
        this.context = context;
        this.artists = artists;
        this.albums = albums;
        this.songs = songs;
    }

    public void setToRecycler(RecyclerView recycler) {
        recyclerView = recycler;
        GridLayoutManager gridLayoutManager =
                new GridLayoutManager(context, 2);
        // There is no header row here, so the top padding is always the status bar height.
        recycler.setPadding(0, (int) context.getResources().getDimension(R.dimen.status_bar_height), 0, recycler.getPaddingBottom());
        recycler.setLayoutManager(gridLayoutManager);
        recycler.setAdapter(this);
    }

    @Override
    @NonNull
    public SongViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SongViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_artist, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SongViewHolder holder, int position) {
        final Artist artist = artists.get(position);
        View view = holder.itemView;
        ((TextView) view.findViewById(R.id.artist_name)).setText(artist.getName());
        // Uses the two-argument loadImage, where the album header uses the four-argument form with
        // a screen size.
        artist.loadImage((ImageView) view.findViewById(R.id.header_image), context);
        // Click drills down to the artist's albums
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setArtist must come before setToRecycler, because the padding and header spans
                // depend on artist. setToRecycler then selects the albums tab.
                AlbumAdapter albumAdapter = new AlbumAdapter(context, albums, songs);
                albumAdapter.setArtist(artist);
                albumAdapter.setToRecycler(recyclerView);
            }
        });
    }

    @Override
    public int getItemCount() {
        return artists.size();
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
