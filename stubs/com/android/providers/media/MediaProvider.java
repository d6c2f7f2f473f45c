// Stand-in for the device's media provider (authority "media", MediaStore): the media database is
// not here. Audio rows live in SQLite and their files on disk under the external storage directory
// (relative_path/_display_name); albums and artists are grouped from the published audio rows,
// playlists and genres are tables of their own. Publishing a row (is_pending back to 0) scans its
// file as the device's scanner would. Under Robolectric register it with
// Robolectric.setupContentProvider(MediaProvider.class, "media").
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database lives only in memory, so its rows go with the provider; the device's media
        // database is kept on disk across restarts.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT,"
                + " relative_path TEXT, _data TEXT, _size INTEGER, is_pending INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0,"
                + " title TEXT, artist TEXT, album TEXT, genre TEXT, duration INTEGER, date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE VIEW albums AS SELECT MIN(_id) AS _id, album, artist, COUNT(*) AS numsongs FROM audio"
                + " WHERE is_pending = 0 AND album IS NOT NULL GROUP BY album");
        db.execSQL("CREATE VIEW artists AS SELECT MIN(_id) AS _id, artist, COUNT(DISTINCT album) AS number_of_albums,"
                + " COUNT(*) AS number_of_tracks FROM audio WHERE is_pending = 0 AND artist IS NOT NULL GROUP BY artist");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT, date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        return true;
    }

    /** content://media/<volume>/audio/<collection>[/<id>]: the table and the row's selection. */
    private static String table(Uri uri) {
        // Only the third path segment picks the table, so deeper forms the device's provider
        // serves, such as a playlist's members, are read here as plain rows of that collection.
        List<String> path = uri.getPathSegments();
        String collection = path.size() >= 3 ? path.get(2) : "";
        return collection.equals("media") ? "audio" : collection;
    }

    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 4) return selection;
        return "_id = ?" + (selection != null ? " AND (" + selection + ")" : "");
    }

    /** The row's id (when the uri names one) comes before the selection's arguments. */
    private static String[] args(Uri uri, String[] args) {
        List<String> all = new ArrayList<>(args != null ? Arrays.asList(args) : List.of());
        if (uri.getPathSegments().size() >= 4) all.add(0, uri.getLastPathSegment());
        return all.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return query(uri, projection, ContentResolver.createSqlQueryBundle(selection, args, sortOrder), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal signal) {
        Bundle q = queryArgs != null ? queryArgs : Bundle.EMPTY;
        String selection = where(uri, q.getString(ContentResolver.QUERY_ARG_SQL_SELECTION));
        String sort = q.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER);
        List<String> args = new ArrayList<>(Arrays.asList(args(uri, q.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS))));
        StringBuilder sql = new StringBuilder("SELECT ").append(projection != null ? String.join(", ", projection) : "*")
                .append(" FROM ").append(table(uri));
        if (selection != null) sql.append(" WHERE ").append(selection);
        if (sort != null) sql.append(" ORDER BY ").append(sort);
        if (q.containsKey(ContentResolver.QUERY_ARG_LIMIT)) {
            sql.append(" LIMIT ? OFFSET ?");
            args.add(String.valueOf(q.getInt(ContentResolver.QUERY_ARG_LIMIT)));
            args.add(String.valueOf(q.getInt(ContentResolver.QUERY_ARG_OFFSET, 0)));
        }
        return db.rawQuery(sql.toString(), args.toArray(new String[0]));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        ContentValues row = new ContentValues(values);
        long now = System.currentTimeMillis() / 1000;
        row.put("date_added", now);
        row.put("date_modified", now);
        if (table.equals("audio")) {
            String name = values.getAsString("_display_name");
            if (name == null) return null;
            String folder = values.getAsString("relative_path") != null ? values.getAsString("relative_path") : "Music/";
            row.put("relative_path", folder.endsWith("/") ? folder : folder + "/");
            row.put("_data", new File(new File(Environment.getExternalStorageDirectory(), folder), name).getPath());
        }
        long id = db.insert(table, null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int count = db.update(table(uri), values, where(uri, selection), args(uri, args));
        if (table(uri).equals("audio") && Integer.valueOf(0).equals(values.getAsInteger("is_pending"))) {
            try (Cursor c = db.query("audio", new String[]{"_id", "_data", "_display_name", "mime_type"}, where(uri, selection), args(uri, args), null, null, null)) {
                while (c.moveToNext()) db.update("audio", scan(new File(c.getString(1)), c.getString(2), c.getString(3)), "_id = ?", new String[]{c.getString(0)});
            }
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        if (table(uri).equals("audio")) {
            try (Cursor c = db.query("audio", new String[]{"_data"}, where(uri, selection), args(uri, args), null, null, null)) {
                while (c.moveToNext()) new File(c.getString(0)).delete();
            }
        }
        return db.delete(table(uri), where(uri, selection), args(uri, args));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opens any audio row's file for any caller, in any mode; the device's provider first
        // checks the caller's access to the item.
        try (Cursor c = db.query("audio", new String[]{"_data"}, where(uri, null), args(uri, null), null, null, null)) {
            if (!table(uri).equals("audio") || !c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            File file = new File(c.getString(0));
            if (mode.contains("w")) file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; the device's provider answers MIME types for its media URIs.
        return null;
    }

    /**
     * The scanner's columns for a published file: title (the INFO chunk's INAM, else the name less its
     * extension), artist (IART), album (IPRD), genre (IGNR), is_music and, for WAV, the duration from
     * the header's byte rate and the data chunk's size.
     */
    private static ContentValues scan(File file, String name, String mime) {
        ContentValues v = new ContentValues();
        int dot = name.lastIndexOf('.');
        v.put("title", dot > 0 ? name.substring(0, dot) : name);
        v.put("is_music", mime != null && mime.startsWith("audio/") ? 1 : 0);
        v.put("_size", file.length());
        // Only RIFF files are parsed. For other formats such as MP3 this leaves just the title
        // taken from the name, where the device's scanner also reads their tags and duration.
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[12];
            in.readFully(head);
            if (!new String(head, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) return v;
            long byteRate = 0;
            while (in.getFilePointer() + 8 <= in.length()) {
                byte[] h = new byte[8];
                in.readFully(h);
                String id = new String(h, 0, 4, StandardCharsets.US_ASCII);
                long size = (h[4] & 0xff) | (h[5] & 0xff) << 8 | (h[6] & 0xff) << 16 | (long) (h[7] & 0xff) << 24;
                long next = in.getFilePointer() + size + (size & 1);
                if (id.equals("fmt ")) {
                    in.skipBytes(8);
                    byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                } else if (id.equals("data") && byteRate > 0) {
                    v.put("duration", size * 1000 / byteRate);
                } else if (id.equals("LIST")) {
                    in.skipBytes(4);
                    while (in.getFilePointer() + 8 <= next - (size & 1)) {
                        in.readFully(h);
                        int len = (h[4] & 0xff) | (h[5] & 0xff) << 8 | (h[6] & 0xff) << 16 | (h[7] & 0xff) << 24;
                        byte[] text = new byte[len];
                        in.readFully(text);
                        if ((len & 1) == 1) in.skipBytes(1);
                        String tag = new String(h, 0, 4, StandardCharsets.US_ASCII);
                        String value = new String(text, StandardCharsets.UTF_8).replace("\0", "");
                        String column = tag.equals("INAM") ? "title" : tag.equals("IART") ? "artist" : tag.equals("IPRD") ? "album" : tag.equals("IGNR") ? "genre" : null;
                        if (column != null) v.put(column, value);
                    }
                }
                in.seek(next);
            }
        } catch (IOException ignored) {
            // Not a readable RIFF file: only the name's title.
        }
        return v;
    }
}
