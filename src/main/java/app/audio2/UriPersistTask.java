/*
 * Background job that finishes an openDocuments call. For each picked URI it tries to take a
 * persistable read grant, copies the document to the cache and gathers the maps that succeed. The
 * list, possibly empty, is posted with the waiting result through the plugin's main handler.
 */
package app.audio2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.network.DispatchRunnable;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public final class UriPersistTask implements kotlin.jvm.functions.Function0 {
   public final ArrayList pendingUris;
   public final FilePickerPlugin plugin;
   public final Context context;
   public final MethodChannel.Result result;

   public UriPersistTask(ArrayList pendingUris, FilePickerPlugin plugin, Context context, MethodChannel.Result result) {
      this.pendingUris = pendingUris;
      this.plugin = plugin;
      this.context = context;
      this.result = result;
   }

   @Override
   public final Object invoke() {
      Context context = this.context;
      ArrayList imported = new ArrayList();
      Iterator iterator = this.pendingUris.iterator();

      while (iterator.hasNext()) {
         Uri uri = (Uri) iterator.next();

         boolean persisted;
         try {
            ContentResolver resolver = context.getContentResolver();
            // Set before the call, so it stays true only when takePersistableUriPermission returns
            // normally. A provider without persistable grants throws, and the document is still
            // copied with persisted false.
            persisted = true;
            resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
         } catch (Exception e) {
            persisted = false;
         }

         // If the copy fails, copyToCache releases the grant taken here, so a skipped document
         // does not keep one.
         Map entry = FilePickerPlugin.copyToCache(context, uri, persisted);
         if (entry != null) {
            imported.add(entry);
         }
      }

      this.plugin.mainHandler.post(new DispatchRunnable(this.result, 10, imported));
      return kotlin.Unit.INSTANCE;
   }
}
