/*
 * Robolectric tests run against a MainActivity. They cover preference writes through the shared
 * preferences plugin, both share action kinds, the share result listener, equality of player
 * snapshots, and the natural and reverse comparators.
 */
package app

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
import dev.fluttercommunity.plus.share.Share
import dev.fluttercommunity.plus.share.SharePlusPendingIntent
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin
import io.flutter.plugins.sharedpreferences.setDoubleAction
import io.flutter.plugins.sharedpreferences.setIntAction
import io.flutter.plugins.sharedpreferences.sharedPreferencesDataStore
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.pbrowne.spinjam_app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LibraryPiecesTest {
  /**
   * JUnit creates a new instance for each test, so every test gets its own freshly set-up
   * activity.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  @Test
  fun preferenceWritesStoreUnderTheirKeyAndReplace() = runBlocking {
    val plugin = SharedPreferencesPlugin(activity.applicationContext)
    setIntAction(plugin, "plays", 3L)
    // Writing the same key a second time replaces the value: 4 is read back, not 3.
    setIntAction(plugin, "plays", 4L)
    setDoubleAction(plugin, "volume", 0.5)
    val stored = activity.sharedPreferencesDataStore.data.first()
    // Integer writes are read back through a long key, so setIntAction stores its value as a long.
    assertEquals(4L, stored[longPreferencesKey("plays")])
    assertEquals(0.5, stored[doublePreferencesKey("volume")]!!, 0.0)
  }

  @Test
  fun shareActionsGiveTheAuthorityAndBringTheLaunchActivityForward() {
    // Kind 0 returns the application id followed by ".flutter.share_provider".
    assertEquals("net.pbrowne.spinjam_app.flutter.share_provider",
      DeferredShareAction(Share(activity.applicationContext, null), 0).invoke())
    // Kind 1 starts MainActivity with exactly FLAG_ACTIVITY_CLEAR_TOP and no other flags.
    DeferredShareAction(activity, 1).invoke()
    val started = shadowOf(activity).nextStartedActivity
    assertEquals(MainActivity::class.java.name, started.component!!.className)
    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.flags)
  }

  @Test
  fun shareResultIsAnsweredOnceAndOtherCodesAreLeftAlone() {
    val answers = mutableListOf<Any?>()
    val listener = SharePendingResultListener().apply { handled = AtomicBoolean(false) }
    val result = object : MethodChannel.Result {
      override fun success(result: Any?) { answers.add(result) }
      override fun error(code: String, message: String?, details: Any?) {}
      override fun notImplemented() {}
    }
    // The chosen component is received before the listener is consulted. The answer it produces
    // later is that component's package and class joined by a slash.
    SharePlusPendingIntent().onReceive(activity, Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("p", "p.A")))
    listener.callback = result
    // An unrelated request code returns false and adds no answer.
    assertFalse(listener.onActivityResult(4, 0, null))
    assertTrue(listener.onActivityResult(22643, 0, null))
    listener.callback = result
    // After the callback is set again, the same request code is still claimed (true). The single
    // entry in answers shows that no second reply was sent.
    assertTrue(listener.onActivityResult(22643, 0, null))
    assertEquals(listOf("p/p.A"), answers)
  }

  @Test
  fun snapshotsAreEqualUntilOneFieldDiffers() {
    val item = MediaItem.fromUri("file:///a.wav")
    // Only the first argument varies, so the equality checks below isolate that one field.
    fun snapshot(position: Long) = PlayerSnapshot(position, item, 0, TrackGroupArray.EMPTY, 0, item, 0, TrackGroupArray.EMPTY, 9, 9)
    assertEquals(snapshot(1), snapshot(1))
    assertEquals(snapshot(1).hashCode(), snapshot(1).hashCode())
    assertNotEquals(snapshot(1), snapshot(2))
  }

  @Test
  fun comparatorSortsNaturallyAndInReverse() {
    val values = listOf(3, 1, 2)
    assertEquals(listOf(1, 2, 3), values.sortedWith(ComparableComparator.NATURAL_ORDER))
    assertEquals(listOf(3, 2, 1), values.sortedWith(ComparableComparator.REVERSE_ORDER))
    // Reversing NATURAL_ORDER gives the same order as REVERSE_ORDER, and reversing REVERSE_ORDER
    // gives natural order.
    assertEquals(listOf(3, 2, 1), values.sortedWith(ComparableComparator.NATURAL_ORDER.reversed()))
    assertEquals(listOf(1, 2, 3), values.sortedWith(ComparableComparator.REVERSE_ORDER.reversed()))
  }
}
