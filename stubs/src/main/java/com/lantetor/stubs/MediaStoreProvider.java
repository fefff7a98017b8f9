/*
 * Host part (not a library stand-in): the device's media database, which a run under Robolectric
 * lacks. A ContentProvider for authority "media" over SQLite. Its "audio" table holds one row per
 * audio file (mp3, m4a, ogg, flac, wav) anywhere under the external storage, as the device's does
 * (the app narrows to Music itself); artists and albums are views over it with MediaStore's column
 * names, so MediaStore.Audio.Media, .Artists and .Albums EXTERNAL_CONTENT_URI queries (selections
 * may select from "audio") run as written.
 *
 * Without tag reading, a file's fields come from its path: Music/Artist/Album/NN Title.mp3 gives
 * artist, album, track NN and title (a file lacking a level, or outside Music, gets "<unknown>");
 * album_art is cover.png, cover.jpg or folder.jpg in the album folder, if there; duration is exact
 * for WAV and estimated from the size (128 kbit/s) for the others.
 *
 * Like the media scanner: insert into Media.EXTERNAL_CONTENT_URI with just "_data" adds (or
 * refreshes) that file's row; delete with "_data=?" removes it; rescan() reads the storage anew.
 */
package com.lantetor.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = "media";
    public static final String UNKNOWN = "<unknown>";

    private static final String[] AUDIO_EXTENSIONS = {".mp3", ".m4a", ".ogg", ".flac", ".wav"};
    private static final String[] COVER_NAMES = {"cover.png", "cover.jpg", "folder.jpg"};
    private static final Pattern TRACK_AND_TITLE = Pattern.compile("^(\\d{1,3})\\s*[-._]?\\s*(.+)$");

    private static final int MEDIA = 1;
    private static final int MEDIA_ID = 2;
    private static final int ARTISTS = 3;
    private static final int ARTIST_ID = 4;
    private static final int ALBUMS = 5;
    private static final int ALBUM_ID = 6;
    private static final int ALBUM_ART = 7;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "*/audio/media", MEDIA);
        MATCHER.addURI(AUTHORITY, "*/audio/media/#", MEDIA_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/artists", ARTISTS);
        MATCHER.addURI(AUTHORITY, "*/audio/artists/#", ARTIST_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/albums", ALBUMS);
        MATCHER.addURI(AUTHORITY, "*/audio/albums/#", ALBUM_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/albumart/#", ALBUM_ART);
    }

    private SQLiteDatabase db;

    /** Registers the provider for authority "media" in the running Robolectric application; it scans the storage at once. */
    public static MediaStoreProvider install() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, AUTHORITY);
    }

    /** The external storage's Music folder. */
    public static File musicDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Music");
    }

    /** Whether the file's name ends in one of the audio extensions. */
    public static boolean isAudioFile(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String extension : AUDIO_EXTENSIONS) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /** Play length in milliseconds: read from a WAV header, else estimated at 128 kbit/s. */
    public static int durationOf(File file) {
        if (file.getName().toLowerCase(Locale.ROOT).endsWith(".wav")) {
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                long byteRate = 0;
                in.seek(12);
                while (in.getFilePointer() + 8 <= in.length()) {
                    byte[] id = new byte[4];
                    in.readFully(id);
                    long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                    String chunk = new String(id, "US-ASCII");
                    if (chunk.equals("fmt ")) {
                        in.skipBytes(8);
                        byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                        in.seek(in.getFilePointer() - 12 + size + (size & 1));
                    } else if (chunk.equals("data") && byteRate > 0) {
                        return (int) (Math.min(size, in.length() - in.getFilePointer()) * 1000 / byteRate);
                    } else {
                        in.seek(in.getFilePointer() + size + (size & 1));
                    }
                }
            } catch (IOException e) {
                // not a readable WAV: fall back to the estimate
            }
        }
        return (int) (file.length() * 8 / 128);
    }

    /** Every audio file under the folder, in path order. */
    public static List<File> audioFiles(File directory) {
        List<File> found = new ArrayList<>();
        File[] files = directory.listFiles();
        if (files == null) {
            return found;
        }
        java.util.Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                found.addAll(audioFiles(file));
            } else if (isAudioFile(file)) {
                found.add(file);
            }
        }
        return found;
    }

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT UNIQUE)");
                db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT, artist TEXT,"
                        + " album_art TEXT, UNIQUE (album, artist))");
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, title TEXT,"
                        + " artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, track INTEGER,"
                        + " date_added INTEGER, duration INTEGER, year INTEGER)");
                db.execSQL("CREATE VIEW artist_info AS SELECT artists._id AS _id, artists.artist AS artist,"
                        + " COUNT(DISTINCT audio.album_id) AS number_of_albums, COUNT(audio._id) AS number_of_tracks"
                        + " FROM artists JOIN audio ON audio.artist_id = artists._id GROUP BY artists._id");
                db.execSQL("CREATE VIEW album_info AS SELECT albums._id AS _id, albums._id AS album_id,"
                        + " albums.album AS album, albums.artist AS artist, MIN(audio.artist_id) AS artist_id,"
                        + " albums.album_art AS album_art, MIN(audio.year) AS minyear, MAX(audio.year) AS maxyear,"
                        + " COUNT(audio._id) AS numsongs"
                        + " FROM albums JOIN audio ON audio.album_id = albums._id GROUP BY albums._id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        rescan();
        return true;
    }

    /** Empties the database and reads every audio file under the external storage into it. */
    public synchronized void rescan() {
        db.beginTransaction();
        try {
            db.delete("audio", null, null);
            db.delete("albums", null, null);
            db.delete("artists", null, null);
            for (File file : audioFiles(Environment.getExternalStorageDirectory())) {
                scanFile(file, null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(Uri.parse("content://" + AUTHORITY + "/external/audio/media"));
    }

    /** Adds the file's row, or refreshes it if present; values, if given, override what the path says. */
    public synchronized Uri scanFile(File file, ContentValues values) {
        ContentValues row = valuesFromPath(file);
        if (values != null) {
            row.putAll(values);
        }
        row.put("_data", file.getAbsolutePath());
        row.put("artist_id", idOf("artists", "artist", row.getAsString("artist"), null, null));
        row.put("album_id", idOf("albums", "album", row.getAsString("album"), row.getAsString("artist"),
                albumArt(file, row.getAsString("album"))));
        long id;
        String[] path = {file.getAbsolutePath()};
        try (Cursor cursor = db.query("audio", new String[]{"_id"}, "_data = ?", path, null, null, null)) {
            id = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
        if (id < 0) {
            id = db.insert("audio", null, row);
        } else {
            db.update("audio", row, "_id = ?", new String[]{String.valueOf(id)});
        }
        prune();
        return ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY + "/external/audio/media"), id);
    }

    /** Removes the file's row. */
    public synchronized int deleteFile(File file) {
        int count = db.delete("audio", "_data = ?", new String[]{file.getAbsolutePath()});
        prune();
        return count;
    }

    private ContentValues valuesFromPath(File file) {
        String path = file.getAbsolutePath();
        String root = musicDirectory().getAbsolutePath() + File.separator;
        String relative = path.startsWith(root) ? path.substring(root.length()) : file.getName();
        String[] parts = relative.split(Pattern.quote(File.separator));
        int levels = parts.length;

        String base = parts[levels - 1];
        int dot = base.lastIndexOf('.');
        if (dot > 0) {
            base = base.substring(0, dot);
        }
        int track = 0;
        String title = base;
        Matcher matcher = TRACK_AND_TITLE.matcher(base);
        if (matcher.matches() && !matcher.group(2).trim().isEmpty()) {
            track = Integer.parseInt(matcher.group(1));
            title = matcher.group(2).trim();
        }

        ContentValues row = new ContentValues();
        row.put("title", title);
        row.put("artist", levels >= 2 ? parts[0] : UNKNOWN);
        row.put("album", levels >= 3 ? parts[levels - 2] : UNKNOWN);
        row.put("track", track);
        row.put("date_added", file.lastModified() / 1000);
        row.put("duration", durationOf(file));
        row.putNull("year");
        return row;
    }

    private static String albumArt(File file, String album) {
        if (album == null || UNKNOWN.equals(album) || file.getParentFile() == null) {
            return null;
        }
        for (String name : COVER_NAMES) {
            File cover = new File(file.getParentFile(), name);
            if (cover.isFile()) {
                return cover.getAbsolutePath();
            }
        }
        return null;
    }

    /** The row id for the name (and, for albums, artist), adding the row when missing. */
    private long idOf(String table, String column, String name, String artist, String art) {
        String selection = column + " IS ?" + (table.equals("albums") ? " AND artist IS ?" : "");
        String[] args = table.equals("albums") ? new String[]{name, artist} : new String[]{name};
        try (Cursor cursor = db.query(table, new String[]{"_id"}, selection, args, null, null, null)) {
            if (cursor.moveToFirst()) {
                long id = cursor.getLong(0);
                if (art != null) {
                    ContentValues update = new ContentValues();
                    update.put("album_art", art);
                    db.update(table, update, "_id = ?", new String[]{String.valueOf(id)});
                }
                return id;
            }
        }
        ContentValues row = new ContentValues();
        row.put(column, name);
        if (table.equals("albums")) {
            row.put("artist", artist);
            row.put("album_art", art);
        }
        return db.insert(table, null, row);
    }

    private void prune() {
        db.execSQL("DELETE FROM albums WHERE _id NOT IN (SELECT album_id FROM audio)");
        db.execSQL("DELETE FROM artists WHERE _id NOT IN (SELECT artist_id FROM audio)");
    }

    private void notifyChange(Uri uri) {
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String defaultSort;
        switch (MATCHER.match(uri)) {
            case MEDIA_ID:
                builder.appendWhere("_id = " + ContentUris.parseId(uri));
                // fall through
            case MEDIA:
                builder.setTables("audio");
                defaultSort = "title COLLATE NOCASE";
                break;
            case ARTIST_ID:
                builder.appendWhere("_id = " + ContentUris.parseId(uri));
                // fall through
            case ARTISTS:
                builder.setTables("artist_info");
                defaultSort = "artist COLLATE NOCASE";
                break;
            case ALBUM_ID:
                builder.appendWhere("_id = " + ContentUris.parseId(uri));
                // fall through
            case ALBUMS:
                builder.setTables("album_info");
                defaultSort = "album COLLATE NOCASE";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        synchronized (this) {
            Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null,
                    sortOrder != null ? sortOrder : defaultSort);
            if (getContext() != null) {
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
            }
            return cursor;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != MEDIA || values == null || values.getAsString("_data") == null) {
            throw new IllegalArgumentException("Only audio rows with _data can be inserted: " + uri);
        }
        ContentValues rest = new ContentValues(values);
        rest.remove("_data");
        Uri row = scanFile(new File(values.getAsString("_data")), rest);
        notifyChange(uri);
        return row;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        synchronized (this) {
            switch (MATCHER.match(uri)) {
                case MEDIA:
                    count = db.delete("audio", selection, selectionArgs);
                    break;
                case MEDIA_ID:
                    count = db.delete("audio", "_id = " + ContentUris.parseId(uri), null);
                    break;
                default:
                    throw new IllegalArgumentException("Only audio rows can be deleted: " + uri);
            }
            prune();
        }
        notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        synchronized (this) {
            switch (MATCHER.match(uri)) {
                case MEDIA:
                    count = db.update("audio", values, selection, selectionArgs);
                    break;
                case MEDIA_ID:
                    count = db.update("audio", values, "_id = " + ContentUris.parseId(uri), null);
                    break;
                default:
                    throw new IllegalArgumentException("Only audio rows can be updated: " + uri);
            }
        }
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case MEDIA:
                return "vnd.android.cursor.dir/audio";
            case MEDIA_ID:
                return "vnd.android.cursor.item/audio";
            case ARTISTS:
                return "vnd.android.cursor.dir/artists";
            case ALBUMS:
                return "vnd.android.cursor.dir/albums";
            default:
                return null;
        }
    }

    /** content://media/external/audio/albumart/ID opens that album's cover file. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) == ALBUM_ART) {
            String art = null;
            synchronized (this) {
                try (Cursor cursor = db.query("albums", new String[]{"album_art"}, "_id = ?",
                        new String[]{String.valueOf(ContentUris.parseId(uri))}, null, null, null)) {
                    if (cursor.moveToFirst()) {
                        art = cursor.getString(0);
                    }
                }
            }
            if (art != null) {
                return ParcelFileDescriptor.open(new File(art), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
        throw new FileNotFoundException("No file for " + uri);
    }
}
