/*
 * Backs the watch's RecyclerView with one of several lists picked by the constructor: the
 * playlist, artists, albums, folders or one artist's albums. Binding and tapping both branch on
 * each item's runtime type. Songs, albums and artists are recognised with instanceof, and anything
 * else is cast to Folder. Taps change the shared SongUtil state, either its play index or its
 * playlist, before calling back into MainActivity, which then plays the song or switches the list.
 */
package com.lantetor.navmusic.adapter;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantetor.navmusic.R;
import com.lantetor.navmusic.model.Artist;
import com.lantetor.navmusic.model.Folder;
import com.lantetor.navmusic.model.Song;
import com.lantetor.navmusic.ui.activity.MainActivity;
import com.lantetor.navmusic.util.SongUtil;
import com.lantetor.navmusiclibrary.model.Album;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The watch's library list: songs of the playlist, albums, artists or folders. Tapping a song
 * plays it; tapping an album, artist or folder drills down into it.
 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.ViewHolder> {

    /**
     * Typed List<?> because the list may hold songs, albums, artists or folders; every use
     * branches on each element's class.
     */
    private final MainActivity mainActivity;
    private final SongUtil songUtil;
    private final List<?> items;

    /**
     * The playlist's songs.
     */
    public SongAdapter(MainActivity mainActivity, SongUtil songUtil, ViewPager viewPager) {
        this.mainActivity = mainActivity;
        this.songUtil = songUtil;
        this.items = songUtil.getPlaylist();
    }

    /**
     * The playlist set for the album.
     */
    public SongAdapter(MainActivity mainActivity, SongUtil songUtil, ViewPager viewPager, Album album) {
        // Lists whatever songUtil's playlist is at construction; onItemClicked sets it to the
        // album's songs before calling setListToPlaylist(album).
        this(mainActivity, songUtil, viewPager);
    }

    /**
     * The playlist set for the folder.
     */
    public SongAdapter(MainActivity mainActivity, SongUtil songUtil, ViewPager viewPager, Folder folder) {
        this(mainActivity, songUtil, viewPager);
    }

    /**
     * 0 lists the artists, 1 the albums, 2 the folders.
     */
    public SongAdapter(MainActivity mainActivity, SongUtil songUtil, ViewPager viewPager, int type) {
        this.mainActivity = mainActivity;
        this.songUtil = songUtil;
        // Any type other than 0 or 1 gives the folders, so 5 lists folders just as 2 does.
        this.items = type == 0 ? songUtil.getArtists() : type == 1 ? songUtil.getAlbums() : songUtil.getFolders();
    }

    /**
     * The artist's albums.
     */
    public SongAdapter(MainActivity mainActivity, SongUtil songUtil, ViewPager viewPager, Artist artist) {
        this.mainActivity = mainActivity;
        this.songUtil = songUtil;
        this.items = artist.getAlbums(songUtil.getAlbums());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Object item = items.get(position);
        // Song rows hide the image, and all other rows show it, so a recycled row never keeps a
        // stale visibility.
        holder.image.setVisibility(item instanceof Song ? View.GONE : View.VISIBLE);
        // Holders are reused, so the fallback image and empty subtitle stop a previous row's
        // picture or subtitle from showing on artist and folder rows, which set no subtitle.
        holder.image.setImageResource(R.drawable.fallback);
        holder.subtitle.setText("");

        if (item instanceof Song) {
            holder.title.setText(((Song) item).getTitle());
            holder.subtitle.setText(((Song) item).getArtist());
        } else if (item instanceof Album) {
            holder.title.setText(((Album) item).getTitle());
            holder.subtitle.setText(((Album) item).getArtist());
            ((Album) item).setToImageView(holder.image, mainActivity, 0);
        } else if (item instanceof Artist) {
            holder.title.setText(((Artist) item).getName());
            ((Artist) item).loadImage(holder.image, mainActivity);
        } else {
            Folder folder = (Folder) item;
            holder.title.setText(folder.getTitle());
            // Filled once here, before the collage task reads the folder's songs.
            if (folder.getSongs().isEmpty()) {
                folder.getSongsInFolder(songUtil.getSongs(), songUtil.getAlbums());
            }
            folder.setImageViewToFolder(holder.image,
                    mainActivity.getResources().getBoolean(R.bool.is_round), mainActivity);
        }

        // Reads the position when tapped rather than when bound, so the click follows the row if
        // the list moves.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClicked(items.get(holder.getAdapterPosition()), holder.getAdapterPosition());
            }
        });
    }

    private void onItemClicked(Object item, int position) {
        if (item instanceof Song) {
            // Position indexes items, which the playlist constructors take from
            // songUtil.getPlaylist(), so the index marks the tapped song there before PlaySong.
            songUtil.setIndex(position);
            mainActivity.PlaySong();
        } else if (item instanceof Album) {
            Album album = (Album) item;
            ArrayList<Song> songs = new ArrayList<>();
            // Collects every song whose album id equals the album's and orders them by track. For
            // example, tracks 3 and 1 of album 7 become a playlist of 1 then 3.
            for (Song song : songUtil.getSongs()) {
                if (song.getAlbumID() == album.getId()) {
                    songs.add(song);
                }
            }
            Collections.sort(songs, Song.SongTrackComparator);
            songUtil.setPlaylist(songs);
            mainActivity.setListToPlaylist(album);
        } else if (item instanceof Artist) {
            mainActivity.setListToAlbums((Artist) item);
        } else {
            Folder folder = (Folder) item;
            folder.getSongsInFolder(songUtil.getSongs(), songUtil.getAlbums());
            // The playlist gets its own copy, so later changes to it leave the folder's song list
            // untouched.
            songUtil.setPlaylist(new ArrayList<>(folder.getSongs()));
            mainActivity.setListToPlaylist(folder);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Finds the three row views once per holder so that binding does not search the row again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView subtitle;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
        }
    }
}
