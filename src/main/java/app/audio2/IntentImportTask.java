/*
 * Background job for shared or viewed URIs. It copies each URI into the cache with copyToCache,
 * never taking a persistable grant, and collects the maps that succeed. Unreadable URIs are
 * skipped, so the list can be shorter than the input.
 */
package app.audio2;

import android.content.Context;
import android.net.Uri;

import app.network.DispatchRunnable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class IntentImportTask implements kotlin.jvm.functions.Function0 {
   public final List uris;
   public final FilePickerPlugin plugin;
   public final Context context;

   public IntentImportTask(List uris, FilePickerPlugin plugin, Context context) {
      this.uris = uris;
      this.plugin = plugin;
      this.context = context;
   }

   @Override
   public final Object invoke() {
      ArrayList imported = new ArrayList();
      Iterator iterator = this.uris.iterator();

      while (iterator.hasNext()) {
         Map entry = FilePickerPlugin.copyToCache(this.context, (Uri) iterator.next(), false);
         if (entry != null) {
            imported.add(entry);
         }
      }

      FilePickerPlugin plugin = this.plugin;
      // The list is posted to the main thread even when it is empty.
      plugin.mainHandler.post(new DispatchRunnable(plugin, 11, imported));
      return kotlin.Unit.INSTANCE;
   }
}
