/*
 * Holds one audio track's MediaStore metadata, built from the current row of a media cursor or
 * from a Parcel. CreateSongFromCursor replaces missing album, artist and title values with
 * "Unknown ..." strings, using the same artist placeholder as Artist, and gives unknown albums a
 * fresh id. Static helpers find a song by id, and three static comparators sort by title, newest
 * date added or track number. getSongAlbum links a song to its Album by album id, which Folder
 * relies on for its collage.
 */
package com.lantetor.navmusiclibrary.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import com.lantetor.navmusiclibrary.util.IDHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.vrallev.android.cat.Cat;

public class Song implements Parcelable {

    private int     id;
    private String  title;
    private String  album;
    private String  artist;
    private int     track;
    /**
     * Holds the file path from the DATA column. Folder matches it by substring, and
     * fetchLastModified opens it as a File.
     */
    private String  uri;
    private int     albumID;
    private long    dateAdded;
    private int     year;

    public Song(int id,
                String title,
                String album,
                String artist,
                int track,
                String uri,
                int albumID,
                long dateAdded,
                int year)
    {
            this.id         = id;
            this.title      = title;
            this.album      = album;
            this.artist     = artist;
            this.track      = track;
            this.uri        = uri;
            this.albumID    = albumID;
            this.dateAdded  = dateAdded;
            this.year       = year;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor's read order field for field.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeInt(track);
        out.writeString(uri);
        out.writeInt(albumID);
        out.writeLong(dateAdded);
        out.writeInt(year);
    }

    public static final Parcelable.Creator<Song> CREATOR
            = new Parcelable.Creator<Song>() {
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    private Song(Parcel in) {
        id              = in.readInt();
        title           = in.readString();
        album           = in.readString();
        artist          = in.readString();
        track           = in.readInt();
        uri             = in.readString();
        albumID         = in.readInt();
        dateAdded       = in.readLong();
        year            = in.readInt();
    }

    /* Getters */
    public int getID()
    {
        return id;
    }

    public int getAlbumID() { return albumID; }

    public String getArtist()
    {
        return artist;
    }

    public String getAlbum() { return album; }

    public String getTitle()
    {
        return title;
    }

    public long getDateAdded() { return dateAdded; }

    public int getTrack() {
        return track;
    }

    public String getUri() { return uri; }

    public int getYear() {
        return year;
    }

    /**
     * Scans the list and returns the first song with the given id, or null when none matches.
     */
    public static Song findSongByID(int ID, ArrayList<Song> songs)
    {
        for(Song s : songs)
        {
            if(s.getID() == ID)
                return s;
        }
        return null;
    }

    /**
     * Reads only the current row. DATA is fetched with getColumnIndexOrThrow, so a projection
     * without it throws IllegalArgumentException. Year is the only other column guarded against
     * being absent.
     */
    public static Song CreateSongFromCursor(Cursor cursor)
    {
        final int idColumn      = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        final int artistColumn  = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        final int titleColumn   = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        final int albumColumn   = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
        final int duration      = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
        final int dataColumn    = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        final int albumId       = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
        final int albumTrack    = cursor.getColumnIndex(MediaStore.Audio.Media.TRACK);
        final int dateAdded     = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
        final int year          = cursor.getColumnIndex(MediaStore.Audio.Media.YEAR);

        int     songID;
        String  songTitle;
        String  songAlbum;
        String  songArtist;
        int songAlbumId;
        Integer songTrack;
        long    songDateAdded;

        songID          = cursor.getInt(idColumn);
        songTitle       = cursor.getString(titleColumn);

        // A null, empty, "0", "Music" or "<unknown>" album name becomes "Unknown Album".
        if(cursor.getString(albumColumn) == null ||
                cursor.getString(albumColumn).equals("0") ||
                cursor.getString(albumColumn).isEmpty() ||
                cursor.getString(albumColumn).equals("Music") ||
                cursor.getString(albumColumn).equals("<unknown>"))
        {
            songAlbum = "Unknown Album";
        }else
        {
            songAlbum       = cursor.getString(albumColumn);
        }

        Cat.d("Loaded song album with title " + songAlbum);

        // Uses the same "Unknown Artist" string as Artist, so Artist.getSongs still matches these
        // songs by name.
        if(cursor.getString(artistColumn) == null ||
                cursor.getString(artistColumn).isEmpty() ||
                cursor.getString(artistColumn).equals("<unknown>"))
        {
            songArtist = "Unknown Artist";
        }else
        {
            songArtist      = cursor.getString(artistColumn);
        }

        String trackFetcher = cursor.getString(albumTrack);
        songAlbumId         = cursor.getInt(albumId);

        // Unknown albums get a unique id so they don't get grouped together
        if(songAlbum.equals("Unknown Album")) {
            songAlbumId = IDHelper.getUniqueID();
        }

        String uri = cursor.getString(dataColumn);

        try
        {
            // A null or non-numeric TRACK string makes parseInt throw, which sets the track to 0,
            // so such songs sort first under SongTrackComparator.
            songTrack = Integer.parseInt(trackFetcher);
        }catch(NumberFormatException error)
        {
            Log.e("Track:", "Not Found");
            songTrack = 0;
        }

        if(songTitle == null || songTitle.isEmpty()) {
            songTitle = "Unknown Title";
        }

        songDateAdded = cursor.getLong(dateAdded);

        // getColumnIndex returns -1 for a missing column, in which case the year defaults to 0.
        int songYear = year >= 0 ? cursor.getInt(year) : 0;

        return new Song(songID, songTitle, songAlbum, songArtist, songTrack, uri, songAlbumId, songDateAdded, songYear);
    }

    // Comparators
    public static Comparator<Song> SongTitleComparator = new Comparator<Song>() {

        // Compares uppercased titles in the default locale, so "abba" and "ABBA" tie. Titles built
        // from a cursor are never null.
        public int compare(Song song, Song song2) {

            String SongName1 = song.getTitle().toUpperCase();
            String SongName2 = song2.getTitle().toUpperCase();

            //ascending order
            return SongName1.compareTo(SongName2);
        }

    };

    public static Comparator<Song> DateAddedComparator = new Comparator<Song>() {

        // Negating the -1/0/1 result of Long.compare puts the largest dateAdded first; for
        // example, 200 sorts before 100.
        public int compare(Song song, Song song2) {

            long dateAdded = song.getDateAdded();
            long dateAdded2 = song2.getDateAdded();

            //descending order
            return Long.compare(dateAdded, dateAdded2) * -1;
        }

    };

    public static Comparator<Song> SongTrackComparator = new Comparator<Song>() {

        public int compare(Song song, Song song2) {

            int track = song.getTrack();
            int track2 = song2.getTrack();

            //ascending order
            return Integer.compare(track, track2);
        }

    };

    /**
     * Matches by album id and skips null entries, returning the first match or null. Unknown
     * albums carry the unique ids assigned in CreateSongFromCursor.
     */
    public Album getSongAlbum(List<Album> albums)
    {
        for(int i = 0; i < albums.size(); i++)
        {
            if(albums.get(i) != null && this.getAlbumID() == albums.get(i).getId())
            {
                return albums.get(i);
            }
        }

        return null;
    }

    /**
     * Replaces dateAdded with the file's modification time in milliseconds since the epoch, or 0
     * if the file is missing or unreadable. The cursor's DATE_ADDED value, by contrast, is in
     * seconds.
     */
    public void fetchLastModified() {
        File file = new File(uri);

        dateAdded = file.lastModified();
    }
}
