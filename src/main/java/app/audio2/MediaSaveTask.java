/*
 * Copies a local file into the MediaStore audio collection on the primary external volume and
 * reports the outcome through the owner's handler. The new entry is inserted with is_pending set,
 * filled from the source path in 8 KB chunks, then published by clearing is_pending. Any exception
 * along the way deletes the entry and posts a reply carrying the exception; success posts a reply
 * carrying the new uri.
 */
package app.audio2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import callbacks.ResultRunnable;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Locale;

import replies.ReplyTask;

/**
 * Copies a file into the MediaStore audio collection. The entry stays pending until
 * the copy is complete and is deleted again when the copy fails.
 */
public final class MediaSaveTask implements Runnable {
    public final Context context;
    public final MediaStorePlugin owner;
    public final String displayName;
    public final String relativePath;
    public final MethodChannel.Result result;
    public final String sourcePath;

    public MediaSaveTask(Context context, MediaStorePlugin owner, String displayName,
                         String relativePath, MethodChannel.Result result, String sourcePath) {
        this.context = context;
        this.owner = owner;
        this.displayName = displayName;
        this.relativePath = relativePath;
        this.result = result;
        this.sourcePath = sourcePath;
    }

    @Override
    public final void run() {
        // Each outcome is posted through the owner's handler rather than answered directly from
        // run.
        Handler handler = owner.mainHandler;
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = null;
        try {
            ContentValues values = new ContentValues();
            values.put("_display_name", displayName);
            int dot = displayName.lastIndexOf('.');
            // Lower-cased text after the last dot: Song.MP3 gives mp3 and a.tar.gz gives gz; a
            // name with no dot gives an empty string, which finds no MIME type, so audio/mpeg is
            // used.
            String extension = (dot < 0 ? "" : displayName.substring(dot + 1)).toLowerCase(Locale.ROOT);
            String mimeTypeFromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            values.put("mime_type", mimeTypeFromExtension == null ? "audio/mpeg" : mimeTypeFromExtension);
            values.put("relative_path", relativePath);
            values.put("is_pending", 1);
            Uri contentUri = MediaStore.Audio.Media.getContentUri("external_primary");
            uri = contentResolver.insert(contentUri, values);
            // A failed insert posts its own reply and returns without reaching the catch, since
            // there is no entry to delete.
            if (uri == null) {
                handler.post(new ResultRunnable(result, 3));
                return;
            }
            OutputStream stream = contentResolver.openOutputStream(uri);
            if (stream == null) {
                // Thrown so that the catch deletes the entry just inserted.
                throw new IllegalStateException("No output stream for " + uri);
            }
            try (OutputStream out = stream;
                 FileInputStream in = new FileInputStream(new File(sourcePath))) {
                byte[] buffer = new byte[8192];
                int read;
                // read returns -1 at end of file; try-with-resources closes both streams even when
                // the copy throws.
                while ((read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                }
            }
            // Cleared so that the update changes only is_pending.
            values.clear();
            values.put("is_pending", 0);
            contentResolver.update(uri, values, null, null);
            handler.post(new ReplyTask(result, 13, uri));
        } catch (Exception e) {
            // uri is set only once insert succeeded; a failure before that leaves nothing to
            // delete.
            if (uri != null) {
                contentResolver.delete(uri, null, null);
            }
            handler.post(new ReplyTask(result, 14, e));
        }
    }
}
