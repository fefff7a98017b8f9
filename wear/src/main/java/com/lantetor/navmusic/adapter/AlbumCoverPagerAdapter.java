/*
 * Supplies a ViewPager with one cover page per song in the order of the songs list. Each page's
 * inflated view also serves as the pager's key object, so it is added to the container when
 * created, matched by equality and removed when the pager drops it.
 */
package com.lantetor.navmusic.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lantetor.navmusic.R;
import com.lantetor.navmusic.model.Song;
import com.lantetor.navmusiclibrary.model.Album;

import java.util.ArrayList;

/**
 * One page per playlist song, each showing the cover of that song's album.
 */
public class AlbumCoverPagerAdapter extends PagerAdapter {

    private ArrayList<Song> songs;
    private ArrayList<Album> albums;
    private Context context;
    private LayoutInflater layoutInflater;

    public AlbumCoverPagerAdapter(Context context, ArrayList<Song> songs, ArrayList<Album> albums) {
        this.context = context;
        this.songs = songs;
        this.albums = albums;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int position) {
        // Inflated without attaching (false) so that the add below places it at a chosen index in
        // the container.
        View view = layoutInflater.inflate(R.layout.fragment_album_cover, viewGroup, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.player_image);

        // A song with no matching album keeps the layout's default image.
        Album currentAlbum = songs.get(position).getSongAlbum(albums);
        if (currentAlbum != null) {
            currentAlbum.setToImageView(imageView, context, 0);
        }

        // The page goes in at index 0; the pager finds it through isViewFromObject, not through
        // its index.
        viewGroup.addView(view, 0);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key returned by instantiateItem is the page view itself, so plain equality pairs
        // them.
        return view.equals(object);
    }
}
