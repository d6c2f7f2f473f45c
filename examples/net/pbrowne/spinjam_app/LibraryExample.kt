/*
 * Runs a script of JSON steps against the app's library pieces on a single MainActivity and prints
 * what each job produces. Each step is an object whose first entry names the job and holds its
 * arguments. A plugin added at the start attaches the share result listener to the activity
 * binding, so shareResult steps can see whether an activity result reaches it. The jobs cover
 * stored preferences, share helpers, player snapshot equality and comparator order; an unknown
 * name prints the whole line.
 */
package net.pbrowne.spinjam_app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.source.TrackGroupArray
import app.playback.PlayerSnapshot
import app.share.DeferredShareAction
import app.share.SharePendingResultListener
import app.sort.ComparableComparator
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dev.fluttercommunity.plus.share.Share
import dev.fluttercommunity.plus.share.SharePlusPendingIntent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin
import io.flutter.plugins.sharedpreferences.setDoubleAction
import io.flutter.plugins.sharedpreferences.setIntAction
import io.flutter.plugins.sharedpreferences.sharedPreferencesDataStore
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The example of the bundled library pieces: runs each job as its library would, on MainActivity,
 * from the JSON lines of -Dscript, and prints the result. Not a test (see README).
 */
@RunWith(RobolectricTestRunner::class)
class LibraryExample {
  @Test
  fun run() {
    val script = System.getProperty("script", "")
    // Without -Dscript nothing runs, so an ordinary test run passes.
    if (script.isEmpty()) return
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The share plugin registers its result listener on the activity binding, as here.
    val listener = SharePendingResultListener().apply { handled = AtomicBoolean(false) }
    activity.flutterEngine.plugins.add(object : FlutterPlugin, ActivityAware {
      override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
      override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
      // Only attaching to the activity does any work: it registers the listener with the binding,
      // so the activity's results reach it.
      override fun onAttachedToActivity(binding: ActivityPluginBinding) = binding.addActivityResultListener(listener)
      override fun onDetachedFromActivityForConfigChanges() {}
      override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {}
      override fun onDetachedFromActivity() {}
    })
    // Blank lines and lines starting with # are skipped, as in the driver's scripts.
    for (line in File(script).readLines().filter { it.isNotBlank() && !it.startsWith("#") }) {
      println("> $line")
      val step = JsonParser.parseString(line).asJsonObject
      // Only the first entry counts; Gson keeps JSON key order, so later keys in the same object
      // are ignored.
      val (name, arg) = step.entrySet().first()
      when (name) {
        "setInt", "setDouble" -> runBlocking {
          val o = arg.asJsonObject
          val key = o["key"].asString
          // A fresh plugin for each step; the value is read back from the DataStore, with setInt
          // checked under a long key and setDouble under a double key.
          val plugin = SharedPreferencesPlugin(activity.applicationContext)
          // setInt reads its value as a Long, so a number beyond int range reaches the action
          // unchanged.
          if (name == "setInt") setIntAction(plugin, key, o["value"].asLong) else setDoubleAction(plugin, key, o["value"].asDouble)
          val stored = activity.sharedPreferencesDataStore.data.first()
          println("stored $key = " + if (name == "setInt") stored[longPreferencesKey(key)] else stored[doublePreferencesKey(key)])
        }
        "shareAuthority" -> {
          // withActivity chooses whether the helper gets the activity or null.
          val helper = Share(activity.applicationContext, if (arg.asJsonObject["withActivity"].asBoolean) activity else null)
          println("authority " + DeferredShareAction(helper, 0).invoke())
        }
        "bringForward" -> {
          DeferredShareAction(activity, 1).invoke()
          val started = shadowOf(activity).nextStartedActivity
          // Flags print in hex, e.g. a value of 0x10000000 is FLAG_ACTIVITY_NEW_TASK.
          println("started ${started.component?.className} flags 0x${Integer.toHexString(started.flags)}")
        }
        "shareResult" -> {
          val o = arg.asJsonObject
          // A fresh printing callback each step, so the check below sees this step's state rather
          // than an earlier one.
          listener.callback = printing("share")
          // The chosen component arrives by broadcast before the activity result. The chosen
          // string takes the package/class form that unflattenFromString parses.
          SharePlusPendingIntent().onReceive(activity, Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
            ComponentName.unflattenFromString(o["chosen"].asString)))
          activity.onActivityResult(o["requestCode"].asInt, Activity.RESULT_OK, null)
          println(if (listener.callback == null) "answered" else "not answered")
        }
        "snapshots" -> {
          // The array needs at least two snapshots; only the first two are compared.
          val (a, b) = arg.asJsonArray.map { snapshot(it.asJsonObject) }
          // Prints equality beside both hash codes, so a mismatch between equals and hashCode
          // shows at once.
          println("equal ${a == b}, hashes ${a.hashCode()} ${b.hashCode()}")
        }
        "sort" -> {
          val values = arg.asJsonObject["values"].asJsonArray.map { it.asInt }
          val natural = ComparableComparator.NATURAL_ORDER
          // Prints three orders of the same list, so REVERSE_ORDER can be checked against
          // natural.reversed().
          println("natural ${values.sortedWith(natural)}, reverse ${values.sortedWith(ComparableComparator.REVERSE_ORDER)}, " +
            "natural.reversed() ${values.sortedWith(natural.reversed())}")
        }
        else -> println("unknown step $line")
      }
    }
  }

  private fun snapshot(o: JsonObject): PlayerSnapshot {
    // Only position, uri and duration come from the JSON; both item slots share one MediaItem and
    // every other field is zero or empty, so snapshots built here differ only in those three.
    val item = MediaItem.fromUri(o["uri"].asString)
    return PlayerSnapshot(o["positionMs"].asLong, item, 0, TrackGroupArray.EMPTY, 0L, item, 0, TrackGroupArray.EMPTY,
      o["durationMs"].asLong, o["durationMs"].asLong)
  }

  /**
   * Prints each reply under its tag in the same form as the driver's replies.
   */
  private fun printing(tag: String) = object : MethodChannel.Result {
    override fun success(result: Any?) = println("reply $tag: success $result")
    override fun error(code: String, message: String?, details: Any?) = println("reply $tag: error $code: $message")
    override fun notImplemented() = println("reply $tag: notImplemented")
  }
}
