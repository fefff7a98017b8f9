/*
 * Runs the watch music browser and the now-playing screen. onCreate copies the song, album, artist
 * and folder lists from the launching intent into a shared SongUtil. It then wires a top
 * navigation drawer that swaps the recycler's SongAdapter or shows the settings fragment, and a
 * bottom action drawer that holds the now-playing view. Playback requests go to MediaPlayerService
 * as startService intents: PlaySong starts a playlist and checkForPlaying asks for the current
 * state. The service's broadcasts come back through two receivers, which update isPlaying, the
 * SongUtil playlist and index, NowPlayingUtil and the album-cover ViewPager. The action drawer
 * stays locked and NowPlayingUtil stays null until a song is played or first reported, and the
 * drawer and ambient callbacks do nothing to the now-playing view before then.
 */
package com.lantetor.navmusic.ui.activity;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.wear.widget.BoxInsetLayout;
import android.support.wear.widget.WearableRecyclerView;
import android.support.wear.widget.drawer.WearableDrawerLayout;
import android.support.wear.widget.drawer.WearableDrawerView;
import android.support.wear.widget.drawer.WearableNavigationDrawerView;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.input.WearableButtons;
import android.util.Log;
import android.view.View;

import com.lantetor.navmusic.R;
import com.lantetor.navmusic.adapter.AlbumCoverPagerAdapter;
import com.lantetor.navmusic.adapter.NavigationAdapter;
import com.lantetor.navmusic.adapter.SongAdapter;
import com.lantetor.navmusiclibrary.model.Album;
import com.lantetor.navmusic.model.Artist;
import com.lantetor.navmusic.model.Folder;
import com.lantetor.navmusic.model.Song;
import com.lantetor.navmusic.model.TopMenuItem;
import com.lantetor.navmusic.service.MediaPlayerService;
import com.lantetor.navmusic.ui.fragment.RecyclerFragment;
import com.lantetor.navmusic.ui.fragment.SettingsFragment;
import com.lantetor.navmusiclibrary.util.IDHelper;
import com.lantetor.navmusic.util.NowPlayingUtil;
import com.lantetor.navmusic.util.ReviewHelper;
import com.lantetor.navmusic.util.SettingsUtil;
import com.lantetor.navmusic.util.SongUtil;
import com.lantetor.navmusic.util.TutorialUtil;

import java.io.File;
import java.util.ArrayList;

import net.vrallev.android.cat.Cat;

/**
 * Implements OnScanCompletedListener only to log finished media scans; all library data arrives
 * ready-made in the launch intent's extras.
 */
public class MainActivity extends WearableActivity implements MediaScannerConnection.OnScanCompletedListener {


    /**
     * Log tag used by onScanCompleted; other messages go through Cat.
     */
    private static final String TAG = "NavMain";
    public static final String Broadcast_PLAY_NEW_AUDIO = "com.lantetor.navmusic.PlayNewAudio";
    public static final String Broadcast_PAUSE_PLAY = "com.lantetor.navmusic.PausePlayAudio";
    public static final String Broadcast_SKIP_TO_PREVIOUS = "com.lantetor.navmusic.SkipToPrevious";
    public static final String Broadcast_SKIP_TO_NEXT = "com.lantetor.navmusic.SkipToNext";
    public static final String Broadcast_REWIND = "com.lantetor.navmusic.Rewind";
    public static final String Broadcast_FAST_FORWARD = "com.lantetor.navmusic.FastForward";
    /**
     * Taken from recyclerFragment in onCreate; every setListTo* method replaces its adapter.
     */
    private WearableRecyclerView recycler;

    public Intent playerIntent;
    public SongAdapter songAdapter;
    public RecyclerFragment recyclerFragment;

    public SettingsFragment settingsFragment;
    public NowPlayingUtil nowPlayingUtil;
    WearableNavigationDrawerView topNavigationDrawer;
    public WearableDrawerView wearableActionDrawer;
    /**
     * Only written by onRestoreInstanceState and only read by onSaveInstanceState, so it just
     * survives activity recreation.
     */
    boolean serviceStarted = false;
    boolean receiverRegistered = false;
    /**
     * Together with lastIndex, this holds the last state metaChangedReceiver acted on, so repeated
     * identical broadcasts do not refresh the now-playing view.
     */
    boolean wasPlaying = false;
    public SongUtil songUtil = new SongUtil();
    public MainActivity mainActivity = this;
    private int buttonCount = 0;
    /**
     * Starts at -1 so the first metachanged broadcast that carries any valid index counts as a
     * change.
     */
    private int lastIndex = -1;
    private boolean isPlaying;
    private Context mainContext;
    private ViewPager viewPager;
    /**
     * Holds one of drawerOpen, drawerPeeking or drawerClosed, written only when the action drawer
     * goes idle and read while it settles to pick the fade direction.
     */
    private String drawerState = "drawerClosed";
    /**
     * Collects fragments passed to notifyFragmentOpened.
     */
    private ArrayList<Fragment> openFragments = new ArrayList<>();

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Maps the stored theme id to a style; an id outside the six cases leaves the manifest theme.
     * It has to run before setContentView, as onCreate does, because setTheme only affects views
     * inflated afterwards.
     */
    private void updateTheme() {
        int themeID = SettingsUtil.GetCurrentTheme();
        switch (themeID) {
            case SettingsUtil.THEME_BROWN:
                setTheme(R.style.Theme_Nav);
                break;
            case SettingsUtil.THEME_RED:
                setTheme(R.style.Theme_Nav_Red);
                break;
            case SettingsUtil.THEME_PURPLE:
                setTheme(R.style.Theme_Nav_Purple);
                break;
            case SettingsUtil.THEME_BLUE:
                setTheme(R.style.Theme_Nav_Blue);
                break;
            case SettingsUtil.THEME_GREEN:
                setTheme(R.style.Theme_Nav_Green);
                break;
            case SettingsUtil.THEME_GRAY:
                setTheme(R.style.Theme_Nav_Gray);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateTheme();
        createMusicFolder();

        // The launch intent must carry the Songs, Albums, Artists and Folders parcelable lists;
        // onCreate reads them without checking.
        Bundle extras = getIntent().getExtras();
        ArrayList<Song> songs = extras.getParcelableArrayList("Songs");
        // Fills in the last-modified value of each song on a background pool thread, so it does
        // not wait behind other AsyncTasks; it works on the same list objects handed to songUtil
        // below.
        new GetLastModified(songs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

        ArrayList<Album> albums = extras.getParcelableArrayList("Albums");
        ArrayList<Artist> artists = extras.getParcelableArrayList("Artists");
        ArrayList<Folder> folders = extras.getParcelableArrayList("Folders");

        songUtil.setSongs(songs);
        // The first playlist is the whole library, the same list instance as getSongs.
        songUtil.setPlaylist(songUtil.getSongs());

        songUtil.setAlbums(albums);
        songUtil.setArtists(artists);
        songUtil.setFolders(folders);

        setAmbientEnabled();
        setContentView(R.layout.activity_main);

        // Number of hardware buttons on the watch, kept in buttonCount.
        buttonCount = WearableButtons.getButtonCount(this);

        mainContext = this;
        // Kept so the drawer callback can hand the activity to TutorialUtil, because inside the
        // anonymous class this means the callback.
        final MainActivity activity = this;

        WearableDrawerLayout wearableDrawerLayout = findViewById(R.id.drawer_layout);
        // Drives the now-playing fades from the action drawer's movement, but only after
        // NowPlayingUtil exists. While the drawer settles, it fades away from its last idle state:
        // leaving peek fades to open and shows the tutorial, while leaving open or closed fades to
        // peek. Once idle, it records the real state and fades to match, with closed shown like
        // peek.
        wearableDrawerLayout.setDrawerStateCallback(new WearableDrawerLayout.DrawerStateCallback() {

            @Override
            public void onDrawerStateChanged(WearableDrawerLayout layout, int newState) {
                super.onDrawerStateChanged(layout, newState);

                if (nowPlayingUtil != null) {
                    if (wearableActionDrawer.getDrawerState() == WearableDrawerView.STATE_SETTLING) {
                        if (nowPlayingUtil != null) {
                            if (drawerState.equals("drawerPeeking")) {
                                nowPlayingUtil.fadeToOpen();
                                new TutorialUtil(activity)
                                        .displayNowPlayingTutorial(wearableActionDrawer);
                            } else if (drawerState.equals("drawerOpen")) {
                                nowPlayingUtil.fadeToPeek();
                            } else if (drawerState.equals("drawerClosed")) {
                                nowPlayingUtil.fadeToPeek();
                            }
                        }
                    }

                    if (wearableActionDrawer.getDrawerState() == WearableDrawerView.STATE_IDLE) {
                        if (wearableActionDrawer.isOpened()) {
                            drawerState = "drawerOpen";
                            nowPlayingUtil.fadeToOpen();
                        } else if (wearableActionDrawer.isPeeking()) {
                            drawerState = "drawerPeeking";
                            nowPlayingUtil.fadeToPeek();
                        } else if (wearableActionDrawer.isClosed()) {
                            drawerState = "drawerClosed";
                            nowPlayingUtil.fadeToPeek();
                        }
                    }
                }
            }
        });

        wearableActionDrawer = findViewById(R.id.bottom_action_drawer);
        // Locked until PlaySong or the first song-changed broadcast gives it something to show.
        wearableActionDrawer.setIsLocked(true);
        topNavigationDrawer = findViewById(R.id.top_navigation_drawer);

        // Menu entries come from resource arrays; see initializeMenuItems.
        final NavigationAdapter adapter = new NavigationAdapter(this, initializeMenuItems());

        topNavigationDrawer.setAdapter(adapter);
        // Dispatches on the adapter's text for the item, so the labels in the menu resources must
        // match these strings exactly; any other label does nothing. Each list choice hides
        // settings and shows the recycler, and Settings does the reverse.
        topNavigationDrawer.addOnItemSelectedListener(
                (position) -> {
                    switch (adapter.getItemText(position)) {
                        case "Songs": {
                            settingsFragment.hide();
                            recyclerFragment.show();
                            setListToSongs();
                            break;
                        }
                        case "Albums": {
                            settingsFragment.hide();
                            recyclerFragment.show();
                            setListToAlbums();
                            break;
                        }
                        case "Artists": {
                            settingsFragment.hide();
                            recyclerFragment.show();
                            setListToArtists();
                            break;
                        }
                        case "Folders": {
                            settingsFragment.hide();
                            recyclerFragment.show();
                            setListToFolders();
                            break;
                        }
                        case "Settings": {
                            recyclerFragment.hide();
                            settingsFragment.show();
                            Cat.e("Settings Selected");
                            break;
                        }
                    }
                });

        // Looked up after the listener is set, which is fine because the listener only touches
        // these fragments when an item is selected.
        recyclerFragment = (RecyclerFragment) getFragmentManager().findFragmentById(R.id.content);
        settingsFragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.settings);
        settingsFragment.setSongUtil(songUtil);
        // Peeks the top drawer so the menu shows at the edge of the screen.
        topNavigationDrawer.getController().peekDrawer();

        View contentView = findViewById(android.R.id.content);
        viewPager = contentView.findViewById(R.id.player_album_cover_viewpager);

        // With an empty library, the message box layout is made visible over the content.
        if (songUtil.getSongs().isEmpty()) {
            BoxInsetLayout box = findViewById(R.id.messageBox);
            box.setVisibility(View.VISIBLE);
        }
        recycler = recyclerFragment.getRecycler();
        // Selects menu position 1 with animation; which list that is depends on the order of the
        // menu resources.
        topNavigationDrawer.setCurrentItem(1, true);

        registerReceivers();
        ReviewHelper.AskForReview(this);
        // Playing a file shows the now-playing views, whose reveal animation needs them attached
        // to the window, so it waits until the window shows them. The update request follows the
        // file's PlaySong, so the service's answer is about that file.
        getWindow().getDecorView().post(() -> {
            checkForFile();
            checkForPlaying();
        });
    }

    /**
     * Hands focus back to the list recycler.
     */
    public void requestFocus() {
        recycler.requestFocus();
    }

    /**
     * Acts only when the launch intent names a file in fileDir. If a library song has exactly that
     * URI string, the whole library becomes the playlist at that song's index. Otherwise it builds
     * a one-song playlist from MediaStore metadata and plays that.
     */
    private void checkForFile() {
        Intent intent = getIntent();
        String filePath = intent.getStringExtra("fileDir");
        Cat.d("File " + filePath);
        if (filePath != null) {
            ArrayList<Song> songs = songUtil.getSongs();

            for (int i = 0; i < songs.size(); i++) {
                if (songs.get(i).getUri().equals(filePath)) {
                    songUtil.setIndex(i);
                    songUtil.setPlaylist(songs);
                    PlaySong();

                    return;
                }
            }
            // Entries come back in the order title, album, artist, cover art; any of them is null
            // when MediaStore has no row for the path.
            String[] metadata = getMetaDataFromFile(this, new File(filePath));
            String title = metadata[0];
            String album = metadata[1];
            String artist = metadata[2];
            String coverArt = metadata[3];

            int albumId = IDHelper.getUniqueID();
            Album currentAlbum = new Album(albumId, album, artist, coverArt, 1999);
            // The new album is added to songUtil's albums, so the cover pager built in PlaySong
            // can find it through albumId.
            songUtil.getAlbums().add(currentAlbum);

            // Gets fresh ids from IDHelper, and albumId ties the song to the album created above.
            Song song = new Song(IDHelper.getUniqueID(), title, album, artist, 0, filePath, albumId, IDHelper.getUniqueID());
            ArrayList<Song> playlist = new ArrayList<>();
            playlist.add(song);

            songUtil.setPlaylist(playlist);
            songUtil.setIndex(0);

            PlaySong();
        }
    }

    /**
     * The names array lists the names of other string-array resources, which are looked up by name
     * at runtime. Each must hold at least two strings, and the first two become a TopMenuItem. A
     * name with no matching resource gives id 0, and getStringArray then throws
     * Resources.NotFoundException.
     */
    private ArrayList<TopMenuItem> initializeMenuItems() {
        ArrayList<TopMenuItem> originalList = new ArrayList<>();
        String[] names = getResources().getStringArray(R.array.menu_items_array_names);

        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            int id = getResources().getIdentifier(name, "array", getPackageName());
            String[] item = getResources().getStringArray(id);

            originalList.add(new TopMenuItem(item[0], item[1]));
        }
        return originalList;
    }

    /**
     * Only while playing and after the now-playing view exists, it switches that view to its
     * ambient look and opens the action drawer so the view fills the screen.
     */
    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);
        if (isPlaying()) {
            if (nowPlayingUtil != null) {
                nowPlayingUtil.setToAmbient();
                wearableActionDrawer.getController().openDrawer();
            }
        }
    }

    @Override
    public void onUpdateAmbient() {
        super.onUpdateAmbient();
        if(nowPlayingUtil != null)
            nowPlayingUtil.updateAmbient();
    }

    /**
     * Restores the interactive look and refreshes it with the current play state, which broadcasts
     * may have changed during ambient mode.
     */
    @Override
    public void onExitAmbient() {
        super.onExitAmbient();
        if(nowPlayingUtil != null) {
            nowPlayingUtil.exitAmbient();
            nowPlayingUtil.update(isPlaying());
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        Log.i(TAG, "Scan completed: " + path + " : " + uri);
    }

    /**
     * Assumes songUtil's playlist and index are already set, as checkForFile does. It replaces any
     * earlier NowPlayingUtil, shows the view as playing and unlocks the drawer at peek. It then
     * rebuilds the cover pager from the playlist and albums, scrolled to the index so the cover
     * matches the song. Last, it sends ACTION_START with the playlist, albums and index to the
     * service.
     */
    public void PlaySong() {
        nowPlayingUtil = new NowPlayingUtil(this, songUtil);
        nowPlayingUtil.update(true);

        wearableActionDrawer.setIsLocked(false);
        nowPlayingUtil.fadeToPeek();
        ArrayList<Song> currentSongs = songUtil.getPlaylist();
        ArrayList<Album> albums = songUtil.getAlbums();
        AlbumCoverPagerAdapter adapter = new AlbumCoverPagerAdapter(this, currentSongs, albums);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(songUtil.getIndex());

        playerIntent = new Intent(this, MediaPlayerService.class);
        playerIntent.setAction("com.lantetor.navmusic.ACTION_START");
        playerIntent.putParcelableArrayListExtra("com.lantetor.navmusic.EXTRA_PLAYLIST", songUtil.getPlaylist());
        playerIntent.putParcelableArrayListExtra("com.lantetor.navmusic.EXTRA_ALBUMS", songUtil.getAlbums());
        playerIntent.putExtra("com.lantetor.navmusic.EXTRA_INDEX", songUtil.getIndex());
        startService(playerIntent);
    }

    /**
     * Creates a Music folder under external storage with mkdir, so only that last level is made. A
     * failed mkdir is logged as an error; when the folder already exists, result stays true.
     */
    public void createMusicFolder() {
        boolean result = true;
        final File musicDirectory = new File(Environment.getExternalStorageDirectory() + "/Music");
        if (!musicDirectory.exists()) {
            result = musicDirectory.mkdir();
            if (!result) {
                Cat.e("Couldn't create music directory.");
            }
        }
        if(result)
            Cat.d("Created music directory");
    }

    /**
     * Static, so the background task holds only the song list and no reference to the activity.
     */
    private static class GetLastModified extends AsyncTask {

        private ArrayList<Song> songs;

        private GetLastModified(ArrayList<Song> songs) {
            this.songs = songs;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchAllLastModified((Void[]) objects);
        }

        /**
         * Calls fetchLastModified on each song in list order and returns nothing.
         */
        protected Void fetchAllLastModified(Void... voids) {
            for (int i = 0; i < songs.size(); i++) {
                songs.get(i).fetchLastModified();
            }
            return null;
        }
    }

    /**
     * Sends ACTION_REQUEST_UPDATE to the service with no extras; nothing here waits for an answer,
     * which can only arrive through the registered receivers.
     */
    public void checkForPlaying() {
        Intent requestUpdateIntent = new Intent(this, MediaPlayerService.class);
        requestUpdateIntent.setAction("com.lantetor.navmusic.ACTION_REQUEST_UPDATE");
        startService(requestUpdateIntent);
        Cat.d("Sent request for update");
    }

    /**
     * Closes and then locks the drawer, so it cannot be pulled up again until PlaySong or a
     * song-changed broadcast unlocks it.
     */
    public void hideActionDrawer() {
        wearableActionDrawer.getController().closeDrawer();
        wearableActionDrawer.setIsLocked(true);
    }

    /**
     * Handles metachanged broadcasts. A missing playing extra counts as playing, and songIndex is
     * applied only when it is 0 or more. The view refreshes only when the play state or index
     * differs from the last broadcast. For example, two broadcasts in a row with playing true and
     * index 3 refresh once, and a third with index 4 refreshes again. It creates NowPlayingUtil if
     * none exists yet.
     */
    private final BroadcastReceiver metaChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isPlaying = intent.getBooleanExtra("playing", true);
            if (intent.getIntExtra("songIndex", -1) > -1)
                songUtil.setIndex(intent.getIntExtra("songIndex", 0));

            if (isPlaying != wasPlaying || songUtil.getIndex() != lastIndex) {
                if (nowPlayingUtil == null)
                    nowPlayingUtil = new NowPlayingUtil(mainContext, songUtil);
                nowPlayingUtil.update(isPlaying);
            }

            wasPlaying = isPlaying;
            lastIndex = songUtil.getIndex();
        }
    };

    /**
     * Handles the service's play, pause and song-changed actions; an intent without an action is
     * ignored.
     */
    private final BroadcastReceiver musicPlayingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Cat.d("Got broadcast");
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "com.lantetor.navmusic.ACTION_PLAYED":
                        isPlaying = true;

                        nowPlayingUtil.update(true);
                        break;

                    case "com.lantetor.navmusic.ACTION_PAUSED":
                        isPlaying = false;
                        nowPlayingUtil.update(false);
                        break;

                    case "com.lantetor.navmusic.ACTION_SONG_CHANGED":
                        Cat.d("Got update");
                        // The service's playlist replaces the local one, and a missing index
                        // becomes -1.
                        ArrayList<Song> playlist = intent.getParcelableArrayListExtra("com.lantetor.navmusic.EXTRA_PLAYLIST");
                        songUtil.setPlaylist(playlist);
                        songUtil.setIndex(intent.getIntExtra("com.lantetor.navmusic.EXTRA_INDEX", -1));
                        // Stored in the field, so isPlaying() follows the service's reply.
                        isPlaying = intent.getBooleanExtra("com.lantetor.navmusic.EXTRA_PLAYING", false);

                        // Stops before touching any view when the reply has no playlist or index;
                        // isPlaying has already been updated.
                        if (songUtil.getPlaylist() == null || songUtil.getIndex() == -1)
                            return;

                        // This is the first song news since launch. If the drawer is still locked,
                        // it attaches covers and unlocks it, then it fills the now-playing view
                        // (update peeks a locked drawer itself, so it runs last). The drawer opens
                        // only when the service reports playing.
                        if (nowPlayingUtil == null) {
                            nowPlayingUtil = new NowPlayingUtil(mainContext, songUtil);
                            Cat.d("Got update after launch");

                            if (wearableActionDrawer.isLocked()) {
                                AlbumCoverPagerAdapter adapter = new AlbumCoverPagerAdapter(context, playlist, songUtil.getAlbums());
                                viewPager.setAdapter(adapter);
                                wearableActionDrawer.setIsLocked(false);
                                nowPlayingUtil.fadeToOpen();

                                if (isPlaying) {
                                    wearableActionDrawer.getController().openDrawer();
                                    nowPlayingUtil.scrollToBottom();
                                }

                                Cat.d("Opening drawer");
                            }
                            nowPlayingUtil.update(isPlaying);
                        }

                        // Keeps the cover pager on the reported song for every song change, not
                        // only the first.
                        viewPager.setCurrentItem(songUtil.getIndex());
                        break;
                }
            }
        }
    };

    /**
     * The metachanged receiver is guarded by receiverRegistered so it is registered once; the
     * playback receiver is registered on each call.
     */
    void registerReceivers() {
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.lantetor.navmusic.metachanged");
            registerReceiver(metaChangedReceiver, intentFilter);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lantetor.navmusic.ACTION_PLAYED");
        intentFilter.addAction("com.lantetor.navmusic.ACTION_PAUSED");
        intentFilter.addAction("com.lantetor.navmusic.ACTION_SONG_CHANGED");

        registerReceiver(musicPlayingReceiver, intentFilter);
    }

    /**
     * Called from onDestroy so neither receiver outlives the activity.
     */
    void unregisterReceivers() {
        unregisterReceiver(metaChangedReceiver);
        unregisterReceiver(musicPlayingReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores serviceStarted before the superclass saves its own state into the same bundle.
        outState.putBoolean("ServiceState", serviceStarted);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        serviceStarted = savedInstanceState.getBoolean("ServiceState");
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * A copy of the library list becomes the playlist, so later changes to the playlist list leave
     * getSongs untouched; the Song objects are shared.
     */
    public void setListToSongs() {
        ArrayList<Song> songs = new ArrayList<>(songUtil.getSongs());
        songUtil.setPlaylist(songs);
        songAdapter = new SongAdapter(this, songUtil, viewPager);
        recycler.setAdapter(songAdapter);
    }

    /**
     * When the current playlist is null or empty, it returns early and the previous adapter stays
     * in the recycler.
     */
    public void setListToPlaylist(Album album) {
        ArrayList<Song> tempPlaylist = songUtil.getPlaylist();
        if (tempPlaylist == null || tempPlaylist.isEmpty())
            return;
        songAdapter = new SongAdapter(this, songUtil, viewPager, album);

        recycler.setAdapter(songAdapter);
    }

    public void setListToPlaylist(Folder folder) {
        ArrayList<Song> tempPlaylist = songUtil.getPlaylist();
        if (tempPlaylist == null || tempPlaylist.isEmpty())
            return;
        songAdapter = new SongAdapter(this, songUtil, viewPager, folder);
        recycler.setAdapter(songAdapter);
    }

    /**
     * Returns without change when there are no albums. A null artist gives the all-albums mode
     * (int 1), and otherwise the adapter lists that artist's albums. The other list modes use 0
     * for artists and 2 for folders.
     */
    public void setListToAlbums(Artist artist) {
        ArrayList<Album> tempAlbums = songUtil.getAlbums();
        if (tempAlbums == null || tempAlbums.isEmpty())
            return;

        SongAdapter temp = null;

        if (artist == null)
            temp = new SongAdapter(this, songUtil, viewPager, 1);
        else {
            temp = new SongAdapter(this, songUtil, viewPager, artist);

        }
        recycler.setAdapter(temp);
        Cat.e("set to albums");
    }

    public void setListToAlbums() {
        setListToAlbums(null);
    }

    public void setListToArtists() {
        ArrayList<Artist> artists = songUtil.getArtists();
        if (artists == null || artists.isEmpty())
            return;
        recycler.setAdapter(new SongAdapter(this, songUtil, viewPager, 0));
    }

    /**
     * Unlike the other list switches, it checks for no empty folder list before setting the
     * adapter.
     */
    public void setListToFolders() {
        recycler.setAdapter(new SongAdapter(this, songUtil, viewPager, 2));
    }

    /**
     * Records the fragment and closes and locks the action drawer while it is open.
     */
    public void notifyFragmentOpened(Fragment fragment) {
        openFragments.add(fragment);
        hideActionDrawer();
    }

    /**
     * Runs two MediaStore queries on the file's absolute path. The first, an exact match on DATA,
     * reads the album id and turns it into an album-art content URI by appending that id. The
     * second uses LIKE with the same path and all columns to read the title, artist and album.
     * Each value stays null when its query finds no row, and both cursors are closed on every
     * path.
     */
    private static String[] getMetaDataFromFile(Context context, File file) {
        String coverArt = null, album = null, title = null, artist = null;
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID};

        // Get album ID //
        Cursor cursor = context.getContentResolver().query(uri, projection, MediaStore.Audio.Media.DATA + "=? ", new String[]{file.getAbsolutePath()}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int albumIdIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            long albumId = cursor.getLong(albumIdIndex);
            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);
            coverArt = albumArtUri.toString();
        }
        if (cursor != null)
            cursor.close();

        final String where = MediaStore.Audio.Media.DATA + " LIKE ?";
        final String[] filePath = new String[]{file.getAbsolutePath()};  // this must be exactly the same as it is stored
        final Cursor metadataCursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, where, filePath, null, null);
        try {
            if (metadataCursor != null && metadataCursor.moveToFirst()) {
                int titleColumnIndex = metadataCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                int artistColumnIndex = metadataCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                int albumColumnIndex = metadataCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);

                title = metadataCursor.getString(titleColumnIndex);
                album = metadataCursor.getString(albumColumnIndex);
                artist = metadataCursor.getString(artistColumnIndex);
            }
        } finally {
            if (metadataCursor != null)
                metadataCursor.close();
        }
        return new String[]{title, album, artist, coverArt};
    }
}
