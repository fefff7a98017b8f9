/*
 * Hosts one RecyclerView and swaps its adapter as the user moves between song, album and artist
 * views. The library arrives as parcelable lists in the launching intent and is wrapped in a
 * SongLibrary before any adapter is built. Each bottom-navigation tab builds a fresh adapter over
 * that shared library. The adapters call back into changeNavigationItem to sync the selected tab,
 * and into getNowPlayingHelper to start playback. The NowPlayingHelper is created in onCreate and
 * released in onDestroy.
 */
package com.lantetor.navmusic.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.lantetor.navmusic.R;
import com.lantetor.navmusic.adapter.AlbumAdapter;
import com.lantetor.navmusic.adapter.ArtistAdapter;
import com.lantetor.navmusic.adapter.SongAdapter;
import com.lantetor.navmusic.util.NowPlayingHelper;
import com.lantetor.navmusiclibrary.model.Album;
import com.lantetor.navmusiclibrary.model.Artist;
import com.lantetor.navmusiclibrary.model.Folder;
import com.lantetor.navmusiclibrary.model.Song;
import com.lantetor.navmusiclibrary.model.SongLibrary;

import java.util.ArrayList;

import net.vrallev.android.cat.Cat;

public class MainActivity extends AppCompatActivity {


    /**
     * Shared with SongAdapter through getNowPlayingHelper, which uses it to start playback.
     */
    private NowPlayingHelper nowPlayingHelper;
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_albums:
                    initAlbumLibrary();
                    return true;
                case R.id.navigation_artists:
                    initArtistLibrary();
                    return true;
                case R.id.navigation_playlists:
                    // The playlists tab is accepted as selected but installs no adapter, so the
                    // list keeps whatever it was showing.
                    return true;
                case R.id.navigation_songs:
                    initSongLibrary();
                    return true;
            }
            // Returning false for any other id leaves the current tab selection unchanged.
            return false;
        }

    };
    private RecyclerView recyclerView;
    private SongLibrary songLibrary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // Must run before initSongLibrary, because every adapter reads songLibrary. That field is
        // assigned only when the intent carries extras.
        getSongLibrary();
        recyclerView = (RecyclerView) findViewById(R.id.song_list);
        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        initSongLibrary();
        // Created after the first adapter is installed. Song taps that reach getNowPlayingHelper
        // can only come from user input after onCreate returns.
        nowPlayingHelper = new NowPlayingHelper(this);
    }

    /**
     * Get song library for use in all of the view adapters
     */
    private void getSongLibrary() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            ArrayList<Song> songs = extras.getParcelableArrayList("Songs");
            ArrayList<Album> albums = extras.getParcelableArrayList("Albums");
            ArrayList<Artist> artists = extras.getParcelableArrayList("Artists");
            ArrayList<Folder> folders = extras.getParcelableArrayList("Folders");
            Cat.d("Got " + songs.size() + " songs");
            songLibrary = new SongLibrary();
            songLibrary.setSongs(songs);
            // The starting playlist is the whole song list.
            songLibrary.setPlaylist(songLibrary.getSongs());
            songLibrary.setAlbums(albums);
            songLibrary.setArtists(artists);
            songLibrary.setFolders(folders);
        }
    }

    /**
     * Selects a tab without triggering it. The listener is detached first so that
     * setSelectedItemId does not call onNavigationItemSelected and build another adapter, then it
     * is reattached. Adapters call this after installing themselves; for example, an album tap
     * shows that album's songs and highlights the songs tab.
     */
    public void changeNavigationItem(int resource) {
        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(null);
        navigation.setSelectedItemId(resource);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
    }

    /**
     * Load the song library into the recycler view as a list
     */
    private void initSongLibrary() {
        // A new adapter and layout manager are installed on every tab selection, so the list
        // starts from the top and earlier header colors are not kept.
        SongAdapter songAdapter = new SongAdapter(this, songLibrary.getSongs(), songLibrary.getAlbums());
        songAdapter.setToRecycler(recyclerView);
    }

    /**
     * load the Album library as a grid
     */
    private void initAlbumLibrary() {
        AlbumAdapter albumAdapter = new AlbumAdapter(this, songLibrary.getAlbums(), songLibrary.getSongs());
        albumAdapter.setToRecycler(recyclerView);
    }

    /**
     * Load the artist library, pass in all artists and drill down to individual albums
     */
    private void initArtistLibrary() {
        ArtistAdapter artistAdapter = new ArtistAdapter(this, songLibrary.getArtists(), songLibrary.getAlbums(), songLibrary.getSongs());
        artistAdapter.setToRecycler(recyclerView);
    }

    public NowPlayingHelper getNowPlayingHelper() {
        return nowPlayingHelper;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the NowPlayingHelper's receiver through unregisterReceiver, tying it to this
        // activity's lifetime.
        nowPlayingHelper.unregisterReceiver();
    }
}
