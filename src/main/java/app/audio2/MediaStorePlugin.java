/*
 * Serves the spinjam/media_store method channel. onAttachedToEngine stores the application context
 * and registers this handler, and onDetachedFromEngine clears both and shuts the executor down.
 * Calls are dispatched by name: isSupported answers even when detached, querySongs runs on every
 * API level, and the write, delete and exists calls are refused below API 29. querySongs reads one
 * sorted page of the audio collection into maps, write stores bytes on the platform thread, and
 * writeFromFile hands its work to the single-thread executor. Failures go back to Dart as error
 * codes, not as exceptions.
 */
package app.audio2;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * Method channel for querying, writing and deleting audio in the shared MediaStore
 * audio collection.
 */
public final class MediaStorePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public MethodChannel channel;
    /**
     * Null until onAttachedToEngine and again after onDetachedFromEngine; onMethodCall checks it
     * before any call that needs it.
     */
    public Context context;
    // One thread: file writes run one at a time, off the platform thread.
    public final ExecutorService executor=Executors.newSingleThreadExecutor();
    // Handler bound to the main looper.
    public final Handler mainHandler=new Handler(Looper.getMainLooper());

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding){
        context=flutterPluginBinding.getApplicationContext();
        // Dart code reaches these handlers only through a MethodChannel of this same name on the
        // same messenger.
        channel=new MethodChannel(flutterPluginBinding.getBinaryMessenger(),"spinjam/media_store");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call,MethodChannel.Result result){
        // RELATIVE_PATH, which the write and delete methods rely on, needs API 29.
        if(call.method.equals("isSupported")){
            result.success(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q);
            return;
        }

        // Read once into a local, so the rest of this call uses one value even if detach clears
        // the field meanwhile.
        final Context context=this.context;
        if(context==null){
            result.error("NO_CONTEXT","plugin is detached from the engine",null);
            return;
        }

        if(call.method.equals("querySongs")){
            // No API gate: the query falls back to the _data column below API 29.
            try{
                result.success(querySongs(context,call));
            }catch(Exception error){
                result.error("QUERY_FAILED",error.getMessage(),null);
            }
            return;
        }

        // From here on every call needs API 29. On API 28, for example, write returns UNSUPPORTED
        // while querySongs above still runs.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q){
            result.error("UNSUPPORTED","MediaStore RELATIVE_PATH needs API 29",null);
            return;
        }

        // A missing argument makes requireNonNull throw NullPointerException, and a wrong type
        // throws ClassCastException. Both, like an IOException from writeFile, end in the
        // MEDIA_STORE_FAILED reply below.
        try{
            switch((String)call.method){
                case "write":
					writeFile(context,call,result);
                    break;
                case "writeFromFile":
                    writeFromFile(context,call,result);
                    break;
                case "delete":{
					// ref is a content URI string, such as the one write returns.
					String ref=(String)Objects.requireNonNull(call.argument("ref"));
                    context.getContentResolver().delete(Uri.parse(ref),null,null);
                    // Success is sent whether or not a row matched, because the deleted-row count
                    // is ignored.
                    result.success(null);
                    break;
                }
                case "deleteAll":
					deleteFolder(context,(String)Objects.requireNonNull(call.argument("relativePath")));
                    result.success(null);
                    break;
                case "exists":{
					String ref=(String)Objects.requireNonNull(call.argument("ref"));
                    boolean exists=false;
                    // Exists means a read descriptor could be opened; a missing row, a denied
                    // permission or an unparsable ref all give false instead of an error.
                    try{
                        ParcelFileDescriptor descriptor=context.getContentResolver().openFileDescriptor(Uri.parse(ref),"r");
                        if(descriptor!=null){
                            descriptor.close();
                            exists=true;
                        }
                    }catch(Exception ignored){}
                    result.success(exists);
                    break;
                }
                default:
                    result.notImplemented();
            }
        }catch(Exception error){
            result.error("MEDIA_STORE_FAILED",error.getMessage(),null);
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding){
        // Clears the handler first so no new call arrives, then the context. shutdown lets saves
        // already queued on the executor finish but accepts no new ones.
        channel.setMethodCallHandler(null);
        context=null;
        executor.shutdown();
    }

    /**
     * Runs on the calling thread and writes the whole byte array at once. It inserts a row marked
     * pending, streams the bytes into it, clears the pending flag and replies with the row's
     * content URI, which delete and exists later take as ref.
     */
    public static void writeFile(Context context,MethodCall call,MethodChannel.Result result) throws IOException{
		String displayName=(String)Objects.requireNonNull(call.argument("name"));
		String relativePath=(String)Objects.requireNonNull(call.argument("relativePath"));
		byte[] bytes=(byte[])Objects.requireNonNull(call.argument("bytes"));

        ContentValues details=new ContentValues();
        details.put(MediaStore.MediaColumns.DISPLAY_NAME,displayName);
        // The MIME type comes from the lower-cased text after the last dot, so Song.MP3 gives mp3.
        // A name without a dot gives the empty string, the lookup returns null and audio/mpeg is
        // used.
        String mimeType=MimeTypeMap.getSingleton().getMimeTypeFromExtension(StringsKt.substringAfterLast(displayName,'.',"").toLowerCase(Locale.ROOT));
        details.put(MediaStore.MediaColumns.MIME_TYPE,mimeType!=null?mimeType:"audio/mpeg");
        details.put(MediaStore.MediaColumns.RELATIVE_PATH,relativePath);
        // IS_PENDING 1 keeps the row hidden from other apps until the update below sets it back to
        // 0.
        details.put(MediaStore.MediaColumns.IS_PENDING,1);

        ContentResolver resolver=context.getContentResolver();
        Uri uri=resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),details);
        // A refused insert is answered here without throwing, and no row exists to clean up.
        if(uri==null){
            result.error("INSERT_FAILED","MediaStore refused the insert",null);
            return;
        }

        try{
            OutputStream output=resolver.openOutputStream(uri);
            if(output==null){
                throw new IllegalStateException("no output stream for "+uri);
            }
            // try-with-resources closes the stream before the pending flag is cleared, so the row
            // is published only after the bytes are written and the stream closed.
            try(OutputStream stream=output){
                stream.write(bytes);
            }
        }catch(Exception error){
            // Don't leave a half-written pending row behind.
            resolver.delete(uri,null,null);
            // Rethrown after the cleanup, so onMethodCall turns it into MEDIA_STORE_FAILED.
            throw error;
        }

        ContentValues finished=new ContentValues();
        finished.put(MediaStore.MediaColumns.IS_PENDING,0);
        resolver.update(uri,finished,null,null);

		result.success(uri.toString());
    }

    /**
     * Arguments are read on the calling thread, so a missing one fails at once as
     * MEDIA_STORE_FAILED. The save itself runs later on the single executor thread, one at a time,
     * and result is passed to the task rather than answered here.
     */
    public final void writeFromFile(final Context context,MethodCall call,MethodChannel.Result result){
		String path=(String)Objects.requireNonNull(call.argument("path"));
		String displayName=(String)Objects.requireNonNull(call.argument("name"));
		String relativePath=(String)Objects.requireNonNull(call.argument("relativePath"));
        executor.execute(new MediaSaveTask(context,this,displayName,relativePath,result,path));
    }

    private static String legacyDataColumn(){
        // On API 29 and up this is the relative folder; below that it is the _data column, so the
        // relativePath field of querySongs holds the full file path on older devices.
        return Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q ? MediaStore.MediaColumns.RELATIVE_PATH : MediaStore.MediaColumns.DATA;
    }

    /** Deletes every audio row stored under the given relative path, with or without a trailing slash. */
    public static void deleteFolder(Context context,String relativePath){
        ContentResolver resolver=context.getContentResolver();
        Uri collection=MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        int end=relativePath.length();
        // Trailing slashes are stripped, so Music/Mix// and Music/Mix both become Music/Mix, which
        // then matches rows stored as Music/Mix/ or Music/Mix. The IN test is exact, so rows in
        // subfolders are kept. An empty or all-slash argument matches / or the empty path.
        while(end>0&&relativePath.charAt(end-1)=='/'){
            end--;
        }
        String target=relativePath.substring(0,end);
        resolver.delete(
            collection,
            MediaStore.MediaColumns.RELATIVE_PATH+" IN (?, ?)",
            new String[]{target+"/",target}
        );
    }

    /** One page of the device's music library, sorted by title. */
    public static ArrayList querySongs(Context context,MethodCall call) throws IOException{
        Integer requestedLimit=(Integer)call.argument("limit");
		// A missing limit means 300, and any value is clamped to 1..1000: 5000 becomes 1000, and 0
		// or -4 becomes 1.
		int limit=RangesKt.coerceIn(requestedLimit!=null ? requestedLimit : 300,1,1000);
         var offset=(Integer)call.argument("offset") ;
        int safeOffset=offset!=null ? offset : 0;
        // Negative offsets become 0. There is no upper bound, so an offset past the end yields an
        // empty list.
        safeOffset=safeOffset<0 ? 0 : safeOffset;

        ArrayList projection=CollectionsKt.arrayListOf(
            new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DATE_ADDED,
            }
        );
        // The genre column only exists from API 30 on.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
            projection.add(MediaStore.Audio.Media.GENRE);
        }
        // Looked up later with getColumnIndex, so if the column is absent, relativePath comes back
        // null instead of raising an error.
        projection.add(legacyDataColumn());

        // Only rows flagged as music with a positive duration are returned.
        String selection=MediaStore.Audio.Media.IS_MUSIC+" != 0 AND "+MediaStore.Audio.Media.DURATION+" > 0";
        String sortOrder=MediaStore.Audio.Media.TITLE+" COLLATE NOCASE ASC";
        // API 29 and up query VOLUME_EXTERNAL, which spans every external volume, while the
        // inserts and deletes above use only VOLUME_EXTERNAL_PRIMARY.
        Uri collection=Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q
            ? MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
            : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        Cursor cursor;
        // API 26 and up pass limit and offset as query arguments. Older versions append them to
        // the sort order, e.g. limit 300 and offset 600 give title COLLATE NOCASE ASC LIMIT 300
        // OFFSET 600.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            Bundle queryArgs=new Bundle();
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION,selection);
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER,sortOrder);
            queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT,limit);
            queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET,safeOffset);
            cursor=context.getContentResolver().query(collection,(String[])projection.toArray(new String[0]),queryArgs,null);
        }else{
            cursor=context.getContentResolver().query(
                collection,
                (String[])projection.toArray(new String[0]),
                selection,
                null,
                sortOrder+" LIMIT "+limit+" OFFSET "+safeOffset
            );
        }

        ArrayList rows=new ArrayList(limit);
        if(cursor!=null){
            try{
                int idIndex=cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                int titleIndex=cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                int artistIndex=cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
                int durationIndex=cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
                int displayNameIndex=cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
                int albumIndex=cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
                int dateAddedIndex=cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED);
                // getColumnIndex returns -1 for an absent column instead of throwing, which the -1
                // checks in the row map rely on.
                int legacyDataIndex=cursor.getColumnIndex(legacyDataColumn());
                int genreIndex=Build.VERSION.SDK_INT>=Build.VERSION_CODES.R ? cursor.getColumnIndex(MediaStore.Audio.Media.GENRE) : -1;

                while(cursor.moveToNext() ){
                    // Caps the page at limit even if the provider returned more rows than were
                    // asked for.
                    if(rows.size()>=limit )break;
                    long id=cursor.getLong(idIndex);
                    // Each row becomes a map. id is sent as a string and null title and artist
                    // become empty strings, while displayName, album, genre and relativePath may
                    // be null. uri is the collection URI with the id appended.
                    rows.add(
                        MapsKt.mapOf(new Pair[]{
                            new Pair("id",String.valueOf(id)),
                            new Pair("title",cursor.getString(titleIndex)!=null ? cursor.getString(titleIndex) : ""),
                            new Pair("artist",cursor.getString(artistIndex)!=null ? cursor.getString(artistIndex) : ""),
                            new Pair("durationMs",cursor.getLong(durationIndex)),
                            new Pair("displayName",cursor.getString(displayNameIndex)),
                            new Pair("album",cursor.getString(albumIndex)),
                            new Pair("dateAddedSec",cursor.getLong(dateAddedIndex)),
                            new Pair("genre",genreIndex>=0 ? cursor.getString(genreIndex) : null),
                            new Pair("relativePath",legacyDataIndex>=0 ? cursor.getString(legacyDataIndex) : null),
                            new Pair("uri",ContentUris.withAppendedId(collection,id).toString())
                        })
                    );
                }
            }catch(Throwable th){
                try{
                    throw th;
                }finally{
                    // On failure the cursor is closed with closeFinally, which keeps the original
                    // throwable and adds any close failure to it as suppressed; the original is
                    // then rethrown.
                    CloseableKt.closeFinally(cursor,th);
                }
            }
            // Closes the cursor on the normal path; a null cursor skips straight to returning an
            // empty list.
            cursor.close();
        }
        return rows;
    }
}
