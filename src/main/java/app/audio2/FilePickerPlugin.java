/*
 * Flutter plugin on the "spinjam/import" channel that copies user documents into the app cache.
 * Documents arrive in two ways. openDocuments starts the system picker and onActivityResult passes
 * the chosen URIs to UriPersistTask, which also takes persistable read grants. Share and view
 * intents go through handleShareIntent to IntentImportTask without grants. Both tasks run on the
 * single-thread executor, copy each URI with copyToCache and post the resulting maps back through
 * mainHandler. pendingResult holds the one open picker call from openDocuments until the activity
 * result, and the activity lifecycle callbacks add or remove the listeners and settle that call.
 */
package app.audio2;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.network.CallbackRunnable;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

public final class FilePickerPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler,
      PluginRegistry.ActivityResultListener, PluginRegistry.NewIntentListener {
   public MethodChannel channel;
   public Context context;
   public Activity activity;
   public ActivityPluginBinding binding;
   /**
    * The Flutter call waiting on the picker. While it is non-null, openDocuments answers BUSY;
    * onActivityResult and detachActivity clear it.
    */
   public MethodChannel.Result pendingResult;
   /**
    * Drained by takePendingShares, which returns a copy and then clears it.
    */
   public final ArrayList pendingShares = new ArrayList();
   /**
    * A single worker thread, so import batches copy one after another in submission order. It is
    * shut down when the engine detaches, and any later submission is rejected and dropped by the
    * catch blocks.
    */
   public final ExecutorService executor = Executors.newSingleThreadExecutor();
   /**
    * Bound to the main looper so task results come back on the platform thread, where Flutter
    * channel replies belong.
    */
   public final Handler mainHandler;
   // Characters not allowed in the cached copy's file name
   private static final Pattern UNSAFE = Pattern.compile("[^A-Za-z0-9._ ()-]");

   public FilePickerPlugin() {
      this.mainHandler = new Handler(Looper.getMainLooper());
   }

   /** Copies a document into the cache import folder and describes it; null when it cannot be read. */
   public static Map copyToCache(Context context, Uri uri, boolean persisted) {
      // Declared outside the try so the catch can delete a temp file that was created but only
      // partly written.
      File file = null;
      try {
         Pair info = queryNameAndSize(context, uri);
         String displayName = (String) info.getFirst();
         Long size = (Long) info.getSecond();
         File importDir = new File(context.getCacheDir(), "import");
         // The mkdirs result is ignored; if the folder still does not exist, createTempFile throws
         // and the catch returns null.
         importDir.mkdirs();
         // Every character other than letters, digits, dot, underscore, space, parentheses and
         // hyphen becomes an underscore, e.g. "a/b?.mp3" becomes "a_b_.mp3".
         String safeName = UNSAFE.matcher(displayName).replaceAll("_");
         // createTempFile puts a random number between prefix and suffix, so two documents with
         // the same name get distinct files, e.g. "in_8431_a_b_.mp3".
         file = File.createTempFile("in_", "_".concat(safeName), importDir);
         InputStream input = context.getContentResolver().openInputStream(uri);
         // A null stream means the provider could not open the document. The empty temp file is
         // removed and any grant taken for this URI is given back, so persistedGrantCount does not
         // count a document that was never imported.
         if (input == null) {
            file.delete();
            if (persisted) {
               try {
                  context.getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
               } catch (Exception e) {
               }
            }
            return null;
         }

         // Both streams are closed even if the copy throws; copyTo moves the data in 8192-byte
         // chunks.
         try (InputStream source = input; FileOutputStream output = new FileOutputStream(file)) {
            kotlin.io.ByteStreamsKt.copyTo(source, output, 8192);
         }

         // The provider's reported size is preferred. When the size column was missing or NULL,
         // the length of the copied file is used instead.
         long sizeBytes = size != null ? size.longValue() : file.length();
         // One import record: the original URI string, whether a grant was kept, the display name,
         // the size in bytes and the absolute path of the cache copy.
         return kotlin.collections.MapsKt.mapOf(new Pair[]{
               new Pair("uri", uri.toString()),
               new Pair("persisted", persisted),
               new Pair("displayName", displayName),
               new Pair("sizeBytes", sizeBytes),
               new Pair("tempPath", file.getAbsolutePath())});
      } catch (Exception e) {
         // Any failure, including a throwing query or copy, undoes the work: the partial file is
         // deleted and a taken grant is released, so callers simply skip this URI.
         if (file != null) {
            file.delete();
         }
         if (persisted) {
            try {
               context.getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {
            }
         }
         return null;
      }
   }

   /** Returns the document's display name (falling back to the last path segment) and its size, if known. */
   public static Pair queryNameAndSize(Context context, Uri uri) throws IOException {
      // Only the OpenableColumns display name and size are requested. A provider may return a null
      // cursor, and then both values stay unset.
      Cursor cursor = context.getContentResolver().query(uri, new String[]{"_display_name", "_size"}, null, null, null);
      Object name = null;
      Long size = null;
      if (cursor != null) {
         try (Cursor rows = cursor) {
            // Only the first row is read; an empty cursor leaves name and size null.
            if (rows.moveToFirst()) {
               int nameIndex = rows.getColumnIndex("_display_name");
               name = nameIndex >= 0 ? rows.getString(nameIndex) : null;
               int sizeIndex = rows.getColumnIndex("_size");
               // An absent or NULL size column leaves size null, which copyToCache treats as
               // unknown.
               if (sizeIndex >= 0 && !rows.isNull(sizeIndex)) {
                  size = rows.getLong(sizeIndex);
               }
            }
         }
      }

      // Fallback order is display name, then the URI's last path segment, then the literal
      // "import", so the name is never null.
      if (name == null) {
         name = uri.getLastPathSegment();
         if (name == null) {
            name = "import";
         }
      }

      // The first value is the name as a String; the second is a Long, or null when the size is
      // unknown.
      return new Pair(name, size);
   }

   @Override
   public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
      // 21315 is the request code used for the document picker
      if (requestCode != 21315) {
         // Returning false leaves results with other request codes to the other registered
         // listeners.
         return false;
      }

      // A picker result with no waiting call, e.g. one already answered by detachActivity, is
      // still claimed by returning true but imports nothing.
      MethodChannel.Result result = this.pendingResult;
      if (result != null) {
         // Cleared before the copy starts, so a new openDocuments call is accepted while this
         // batch is still being copied.
         this.pendingResult = null;
         Context context = this.context;
         // Cancel, missing data or no context completes the call at once without
         // importing.
         if (resultCode != Activity.RESULT_OK || data == null || context == null) {
            result.success(CollectionsKt.emptyList());
            return true;
         }

         ArrayList uris = new ArrayList();
         // A multiple selection arrives in ClipData, and a single selection may arrive only in
         // getData.
         ClipData clipData = data.getClipData();
         if (clipData != null) {
            int itemCount = clipData.getItemCount();
            for (int i = 0; i < itemCount; i++) {
               Uri uri = clipData.getItemAt(i).getUri();
               uris.add(uri);
            }
         }

         // getData is read only when ClipData gave nothing, so a URI that appears in both is not
         // added twice.
         if (uris.isEmpty()) {
            Uri single = data.getData();
            if (single != null) {
               uris.add(single);
            }
         }

         // Granting and copying happen off the main thread. The task posts its list back together
         // with result for delivery on the main thread.
         UriPersistTask task = new UriPersistTask(uris, this, context, result);
         try {
            this.executor.execute(new CallbackRunnable(task, 10));
         } catch (RejectedExecutionException e) {
         }
      }

      return true;
   }

   /** Imports content URIs shared to or opened with the app; returns whether anything was queued. */
   public final boolean handleShareIntent(Intent intent) {
      Context context = this.context;
      // Without an engine context nothing can be copied, so the intent keeps its action and can be
      // handled on a later call.
      if (context != null && intent != null) {
         String action = intent.getAction();
         List uris = CollectionsKt.emptyList();
         if (action != null) {
            switch (action) {
               case "android.intent.action.SEND": {
                  Uri stream;
                  // API 33 added the typed getParcelableExtra overload; older releases use the
                  // untyped one.
                  if (Build.VERSION.SDK_INT >= 33) {
                     stream = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM", Uri.class);
                  } else {
                     stream = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
                  }

                  if (stream != null && "content".equals(stream.getScheme())) {
                     uris = CollectionsKt.listOf(stream);
                  }
                  break;
               }
               case "android.intent.action.VIEW": {
                  Uri viewed = intent.getData();
                  if (viewed != null && "content".equals(viewed.getScheme())) {
                     uris = CollectionsKt.listOf(viewed);
                  }
                  break;
               }
               case "android.intent.action.SEND_MULTIPLE": {
                  ArrayList streams;
                  if (Build.VERSION.SDK_INT >= 33) {
                     streams = intent.getParcelableArrayListExtra("android.intent.extra.STREAM", Uri.class);
                  } else {
                     streams = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
                  }

                  // Non-content entries are dropped one by one, e.g. two content URIs and one file
                  // URI import two documents.
                  if (streams != null) {
                     ArrayList contentUris = new ArrayList();
                     uris = contentUris;
                     for (Object item : streams) {
                        if ("content".equals(((Uri) item).getScheme())) {
                           contentUris.add(item);
                        }
                     }
                  }
                  break;
               }
               default:
                  break;
            }
         }

         // An empty list (unknown action, missing extra or no content URIs) returns false and
         // leaves the intent unchanged.
         if (!uris.isEmpty()) {
            // Mark the intent as consumed so it is not imported again
            intent.setAction("android.intent.action.MAIN");
            // No persistable grant is taken for shared URIs; IntentImportTask copies them with
            // persisted set to false.
            IntentImportTask task = new IntentImportTask(uris, this, context);
            try {
               this.executor.execute(new CallbackRunnable(task, 10));
            } catch (RejectedExecutionException e) {
            }
            return true;
         }
      }

      return false;
   }

   /** A share or view intent that reaches the running activity is imported too. */
   @Override
   public final boolean onNewIntent(Intent intent) {
      return this.handleShareIntent(intent);
   }

   /**
    * Answers an open picker call with an empty list so the Flutter caller does not wait forever,
    * then unregisters both listeners and drops the activity references.
    */
   public final void detachActivity() {
      MethodChannel.Result result = this.pendingResult;
      if (result != null) {
         result.success(CollectionsKt.emptyList());
      }

      this.pendingResult = null;
      ActivityPluginBinding current = this.binding;
      if (current != null) {
         current.removeActivityResultListener(this);
      }

      current = this.binding;
      if (current != null) {
         current.removeOnNewIntentListener(this);
      }

      this.binding = null;
      this.activity = null;
   }

   /**
    * Registers for picker results and new intents, then imports any share or view intent that
    * launched the activity. handleShareIntent rewrites that intent's action, so a later attach
    * does not import it again.
    */
   @Override
   public final void onAttachedToActivity(ActivityPluginBinding activityBinding) {
      this.binding = activityBinding;
      ActivityPluginBinding impl = activityBinding;
      Activity attached = this.activity = impl.getActivity();
      impl.addActivityResultListener(this);
      impl.addOnNewIntentListener(this);
      this.handleShareIntent(attached.getIntent());
   }

   /**
    * Uses the application context, so imports and most channel calls work without an activity;
    * only openDocuments needs one.
    */
   @Override
   public final void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding engineBinding) {
      this.context = engineBinding.getApplicationContext();
      this.channel = new MethodChannel(engineBinding.getBinaryMessenger(), "spinjam/import");
      this.channel.setMethodCallHandler(this);
   }

   @Override
   public final void onDetachedFromActivity() {
      this.detachActivity();
   }

   @Override
   public final void onDetachedFromActivityForConfigChanges() {
      // The picker's result reaches the recreated activity, so the waiting call is kept for it.
      MethodChannel.Result waiting = this.pendingResult;
      // Cleared first so detachActivity does not answer it with an empty list, then restored for
      // the recreated activity.
      this.pendingResult = null;
      this.detachActivity();
      this.pendingResult = waiting;
   }

   /**
    * shutdown still lets queued imports run, but later executes are rejected. With context null,
    * onMethodCall answers NO_CONTEXT.
    */
   @Override
   public final void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding engineBinding) {
      this.channel.setMethodCallHandler(null);
      this.context = null;
      this.executor.shutdown();
   }

   /**
    * Unlike onAttachedToActivity, this does not scan the activity's intent again.
    */
   @Override
   public final void onReattachedToActivityForConfigChanges(ActivityPluginBinding activityBinding) {
      this.binding = activityBinding;
      ActivityPluginBinding impl = activityBinding;
      this.activity = impl.getActivity();
      impl.addActivityResultListener(this);
      impl.addOnNewIntentListener(this);
   }

   @Override
   public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
      Context context = this.context;
      if (context == null) {
         result.error("NO_CONTEXT", "plugin is detached from the engine", null);
         return;
      }

      String method = (String) call.method;
      // Starts true; only the exists branch can set it to false.
      boolean exists = true;
      switch (method) {
         case "releaseGrant": {
            Object argument = call.argument("uri");
            Uri uri = Uri.parse((String) argument);
            try {
               // Releasing a grant that is not held throws; the exception is swallowed and the
               // call still succeeds with null.
               context.getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
            }
            result.success(null);
            return;
         }
         case "exists": {
            String path = (String) call.argument("uri");
            try {
               if (!path.startsWith("content://")) {
                  exists = new File(path).exists();
               } else {
                  Closeable descriptor = context.getContentResolver().openFileDescriptor(Uri.parse(path), "r");
                  if (descriptor != null) {
                     descriptor.close();
                  } else {
                     exists = false;
                  }
               }
            } catch (Exception e) {
               exists = false;
            }
            result.success(exists);
            return;
         }
         case "takePendingShares": {
            ArrayList shares = this.pendingShares;
            // Copied first and then cleared, so items added later wait for the next call.
            List snapshot = CollectionsKt.toList(shares);
            shares.clear();
            result.success(snapshot);
            return;
         }
         case "persistedGrantCount":
            // Counts every persisted grant the app holds, including ones taken outside this
            // plugin.
            result.success(context.getContentResolver().getPersistedUriPermissions().size());
            return;
         case "openDocuments": {
            Activity activity = this.activity;
            if (activity == null) {
               result.error("NO_ACTIVITY", "No attached activity", null);
               return;
            }

            // Only one picker call at a time; a second call gets BUSY instead of replacing the
            // first result.
            if (this.pendingResult != null) {
               result.error("BUSY", "A picker is already open", null);
               return;
            }

            this.pendingResult = result;
            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType("*/*");
            intent.putExtra("android.intent.extra.MIME_TYPES", ImportMimeTypes.mimeTypes);
            intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
            // The persistable flag lets UriPersistTask take a lasting read grant on each chosen
            // document.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            // 21315 must match the request code checked in onActivityResult.
            activity.startActivityForResult(intent, 21315);
            return;
         }
         case "privateImportDir": {
            // Lives in internal files storage, which the system does not clear the way it may
            // clear the cache used by copyToCache. The path is returned even if mkdirs fails.
            File dir = new File(context.getFilesDir(), "imported");
            dir.mkdirs();
            result.success(dir.getAbsolutePath());
            return;
         }
         default:
            break;
      }

      // Unknown method names end here.
      result.notImplemented();
   }
}
