/*
 * Shows one album-cover page per song in a ViewPager. For each position it inflates a cover
 * layout, finds the song's album in the given album list and asks that album to fill the image
 * view. The page view itself serves as the key object that destroyItem removes and
 * isViewFromObject matches.
 */
package com.lantetor.navmusiclibrary.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lantetor.navmusiclibrary.R;
import com.lantetor.navmusiclibrary.model.Album;
import com.lantetor.navmusiclibrary.model.Song;

import java.util.ArrayList;

public class AlbumCoverPagerAdapter extends PagerAdapter
{
    private ArrayList<Song> songs;
    private ArrayList<Album> albums;
    private Context context;
    private LayoutInflater layoutInflater;
    public AlbumCoverPagerAdapter(Context context, ArrayList<Song> songs, ArrayList<Album> albums)
    {
        this.context = context;
        this.songs = songs;
        this.albums = albums;


        layoutInflater = LayoutInflater.from(context);
    }
    @Override
    public int getCount() {
        // The page count follows the song list. The album list is used only for lookups, so it may
        // be shorter or longer than the song list.
        return songs.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int position)
    {
        // The view is inflated with attachToRoot false because instantiateItem attaches it with
        // addView further down.
        View view = layoutInflater.inflate(R.layout.fragment_album_cover, viewGroup, false);

        ImageView imageView = (ImageView) view.findViewById(R.id.player_image);

        Song currentSong = songs.get(position);

        Album currentAlbum = currentSong.getSongAlbum(albums);

        if(currentAlbum!=null)
        {
            // A corner value of 0 makes Album.setToImageView take its square branch. When no album
            // is found, the image keeps the layout's own drawable.
            currentAlbum.setToImageView(imageView, context, 0);
        }

        // The returned view is the page's key object, and isViewFromObject matches it by equality.
        viewGroup.addView(view, 0);

        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view.equals(object);
    }
}
