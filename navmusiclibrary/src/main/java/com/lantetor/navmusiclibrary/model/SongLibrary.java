/*
 * Holds the music library's lists (songs, albums, artists, playlist, folders) and the playback
 * state (current index and last position) behind plain setters and getters. Every list stays null
 * until its setter is called. The getters return the stored lists themselves, so changes a caller
 * makes through them change the library too.
 */
package com.lantetor.navmusiclibrary.model;

import java.util.ArrayList;
import java.util.Collections;

public class SongLibrary {

    private ArrayList<Song> songs;
    private ArrayList<Album> albums;
    private ArrayList<Artist> artists;
    private ArrayList<Song> playlist;
    private ArrayList<Folder> folders;

    /**
     * Not checked against the playlist size; any int is accepted and returned as given.
     */
    private int index = 0;
    private int lastPosition = 0;

    public SongLibrary() {

    }

    public void setSongs(ArrayList<Song> list) {
        // Sorts the caller's list in place and then keeps that same list, so the caller sees the
        // title order too.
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
        // Copies the list, so later changes to the caller's list leave the playlist alone. A null
        // argument throws here.
        playlist = new ArrayList<>(list);
    }

    public void setFolders(ArrayList<Folder> list) {
        folders = list;
    }

    public void setIndex(int i) {
        index = i;
    }

    public void setLastPosition(int pos) {
        lastPosition = pos;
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

    public int getLastPosition() {
        return lastPosition;
    }
}
