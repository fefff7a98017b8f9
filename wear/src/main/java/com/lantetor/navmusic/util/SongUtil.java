package com.lantetor.navmusic.util;

import com.lantetor.navmusic.model.Artist;
import com.lantetor.navmusic.model.Folder;
import com.lantetor.navmusic.model.Song;
import com.lantetor.navmusiclibrary.model.Album;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The watch's song library: the library lists plus the playlist and its index. Setters store the
 * given lists as they are; the songs are sorted by title first, in place.
 */
public class SongUtil {

    private ArrayList<Song> songs;
    private ArrayList<Album> albums;
    private ArrayList<Artist> artists;
    private ArrayList<Song> playlist;
    private ArrayList<Folder> folders;

    private int index = 0;

    public void setSongs(ArrayList<Song> list) {
        Collections.sort(list, Song.SongTitleComparator);
        songs = list;
    }

    public void setAlbums(ArrayList<Album> list) {
        albums = list;
    }

    public void setArtists(ArrayList<Artist> list) {
        artists = list;
    }

    public void setPlaylist(ArrayList<Song> list) {
        playlist = list;
    }

    public void setFolders(ArrayList<Folder> list) {
        folders = list;
    }

    public void setIndex(int i) {
        index = i;
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }

    public ArrayList<Album> getAlbums() {
        return albums;
    }

    public ArrayList<Artist> getArtists() {
        return artists;
    }

    public ArrayList<Song> getPlaylist() {
        return playlist;
    }

    public ArrayList<Folder> getFolders() {
        return folders;
    }

    public int getIndex() {
        return index;
    }
}
