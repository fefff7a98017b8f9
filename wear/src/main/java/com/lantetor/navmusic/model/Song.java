/*
 * Holds one audio track's MediaStore fields, built from a cursor row or a Parcel, with placeholder
 * values filled in for missing text. writeToParcel and the private Parcel constructor use the same
 * field order, so the two must change together. getSongAlbum links a song to an Album by album id,
 * and the static comparators sort lists by title, newest date or track number.
 */
package com.lantetor.navmusic.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import com.lantetor.navmusiclibrary.model.Album;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Song implements Parcelable {
    private int id;
    private String title;
    private String album;
    private String artist;
    private int track;
    private String uri;
    private long dateAdded;
    private int albumID;

    /**
     * albumID comes before date in this parameter list, the reverse of the field declaration
     * order.
     */
    public Song(int id, String title, String album, String artist, int track, String uri, int albumID, long date) {
        this.id = id;
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.track = track;
        this.uri = uri;
        this.albumID = albumID;
        this.dateAdded = date;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.album);
        dest.writeString(this.artist);
        dest.writeInt(this.track);
        dest.writeString(this.uri);
        dest.writeInt(this.albumID);
        dest.writeLong(dateAdded);
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, title, album, artist, track, uri,
     * albumID, dateAdded.
     */
    private Song(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.album = in.readString();
        this.artist = in.readString();
        this.track = in.readInt();
        this.uri = in.readString();
        this.albumID = in.readInt();
        this.dateAdded = in.readLong();
    }

    public int getID() {
        return id;
    }

    public int getAlbumID(){
        return albumID;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getTitle() {
        return title;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public int getTrack() {
        return track;
    }

    public String getUri() {
        return uri;
    }

    /**
     * Linear scan returning the first song with that id, or null when none matches or the list is
     * empty.
     */
    public static Song findSongByID(int id, ArrayList<Song> songs) {
        Song retSong = null;
        for (Song s : songs) {
            if (s.getID() == id) {
                retSong = s;
                break;
            }
        }
        return retSong;
    }

    public static final Creator<Song> CREATOR = new Creator<Song>() {

        @Override
        public Song createFromParcel(Parcel source) {
            return new Song(source);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };


    /**
     * Reads the cursor's current row without moving it. Only the path column uses
     * getColumnIndexOrThrow, so a cursor lacking it fails with IllegalArgumentException.
     */
    public static Song CreateSongFromCursor(Cursor cursor) {
        int songID = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        int songArtist = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        int songName = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        int songAlbum = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
        cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
        int songPath = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        int songAlbumID = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
        int songTrack = cursor.getColumnIndex(MediaStore.Audio.Media.TRACK);
        int dateAdded = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
        Song song;

        Integer ID = cursor.getInt(songID);
        String title = cursor.getString(songName);

        String album;
        // A null, empty, "0" or "<unknown>" album becomes "Unknown Album", the title getSongAlbum
        // refuses to return.
        if (cursor.getString(songAlbum) == null || cursor.getString(songAlbum).equals("0") || cursor.getString(songAlbum).isEmpty() || cursor.getString(songAlbum).equals("<unknown>")) {
            album = "Unknown Album";
        } else {
            album = cursor.getString(songAlbum);
        }

        String artist;
        if (cursor.getString(songArtist) == null || cursor.getString(songArtist).isEmpty() || cursor.getString(songArtist).equals("<unknown>")) {
            artist = "Unknown Artist";
        } else {
            artist = cursor.getString(songArtist);
        }

        String trackString = cursor.getString(songTrack);
        Integer albumID = cursor.getInt(songAlbumID);
        String uri = cursor.getString(songPath);
        Integer track;
        // Integer.parseInt also throws NumberFormatException for null. A missing or non-numeric
        // track such as "abc" therefore becomes 0, while "7" gives 7.
        try {
            track = Integer.parseInt(trackString);
        } catch (NumberFormatException nfe) {
            Log.e("Track:", "Not Found");
            track = 0;
        }

        if (title == null || title.isEmpty()) {
            title = "Unknown Title";
        }
        long date = cursor.getLong(dateAdded);

        song = new Song(
                ID,
                title,
                album,
                artist,
                track,
                uri,
                albumID,
                date);
        return song;
    }

    /**
     * Stops at the first album whose id equals albumID and returns it, unless its trimmed title is
     * "Unknown Album", in which case null is returned. A null title makes trim throw; the
     * exception is printed, break is skipped, and the search continues with later albums. No match
     * gives null.
     */
    public Album getSongAlbum(List<Album> albums) {
        Album a = null;
        for (int i = 0; i < albums.size(); i++) {
            if (getAlbumID() == albums.get(i).getId()) {
                try {
                    if (!albums.get(i).getTitle().trim().equals("Unknown Album")) {
                        a = albums.get(i);
                    }
                    break;
                } catch (NullPointerException n) {
                    n.printStackTrace();
                }
            }
        }
        return a;
    }

    /**
     * Sorts in case-insensitive ascending order by upper-casing both titles. A null title would
     * throw NullPointerException.
     */
    public static Comparator<Song> SongTitleComparator = new Comparator<Song>() {
        public int compare(Song s1, Song s2) {
            String songTitle1 = s1.getTitle().toUpperCase();
            String songTitle2 = s2.getTitle().toUpperCase();

            //ascending order
            return songTitle1.compareTo(songTitle2);
        }
    };

    public static Comparator<Song> DateAddedComparator = new Comparator<Song>() {
        public int compare(Song s1, Song s2) {
            // Multiplying by -1 reverses the order so the newest comes first. Long.compare returns
            // only -1, 0 or 1, so the negation cannot overflow.
            return Long.compare(s1.getDateAdded(),s2.getDateAdded()) * -1;
        }
    };

    public static Comparator<Song> SongTrackComparator = new Comparator<Song>() {
        public int compare(Song s1, Song s2) {
            // Ascending track number, so tracks that fell back to 0 sort before positive track
            // numbers.
            return Integer.compare(s1.getTrack(),s2.getTrack());
        }
    };

    /**
     * Overwrites dateAdded with File.lastModified, which is in milliseconds and is 0 when the file
     * is missing or unreadable. Such a song sorts last under DateAddedComparator.
     */
    public void fetchLastModified() {
        File file = new File(this.uri);
        this.dateAdded = file.lastModified();
    }
}
