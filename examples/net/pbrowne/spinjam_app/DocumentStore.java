/*
 * Serves registered files through a content provider, so code that reads content URIs gets a name,
 * a size and a read-only stream. serve records each URI against a file path and a display name in
 * a static map shared by every provider instance. The first time an authority is seen, serve also
 * registers this provider under it. query and openFile then look the URI up in that map; getType
 * and the write methods return null or 0.
 */
package net.pbrowne.spinjam_app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;

/**
 * The example's documents provider, as a user's document app would serve files: each content URI
 * handed in maps to a file and a display name; it answers _display_name and _size and opens the
 * file for reading.
 */
public class DocumentStore extends ContentProvider {
    /**
     * Keyed by the exact Uri: index 0 is the file path, index 1 the display name. A later serve of
     * the same URI replaces its entry.
     */
    private static final Map<Uri, String[]> documents = new HashMap<>();
    /**
     * Authorities already registered with Robolectric, so each one gets a provider set up once,
     * however many URIs share it.
     */
    private static final Set<String> authorities = new HashSet<>();

    static void serve(Uri uri, String file, String name) {
        // With no name given, the display name falls back to the path's last segment, e.g.
        // "/tmp/a.mp3" gives "a.mp3".
        documents.put(uri, new String[]{file, name != null ? name : new File(file).getName()});
        // Set.add is true only on the first sight of an authority, so setupContentProvider runs
        // once for it.
        if (authorities.add(uri.getAuthority())) {
            Robolectric.setupContentProvider(DocumentStore.class, uri.getAuthority());
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] doc = documents.get(uri);
        // An unknown URI yields a null cursor, not an empty one.
        if (doc == null) return null;
        // With no projection, both supported columns come back in this order.
        String[] columns = projection != null ? projection : new String[]{"_display_name", "_size"};
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        // Any column other than the two known names stays null in the row. _size is read from disk
        // on every query, and File.length gives 0 for a missing file.
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].equals("_display_name")) row[i] = doc[1];
            else if (columns[i].equals("_size")) row[i] = new File(doc[0]).length();
        }
        // A known URI always gives exactly one row.
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String[] doc = documents.get(uri);
        // An unknown URI fails as a missing document would, with the URI as the message.
        if (doc == null) throw new FileNotFoundException(uri.toString());
        // The mode argument is not consulted: the file always opens read-only.
        return ParcelFileDescriptor.open(new File(doc[0]), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
