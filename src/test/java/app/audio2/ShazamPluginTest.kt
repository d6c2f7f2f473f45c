/*
 * Drives the shazam method channel through a full MainActivity and also checks the signature
 * generator and the streaming timeline on their own. Each channel test builds a fresh activity in
 * call, sends one method and spins the main looper until an answer lands. The match test serves a
 * one-song catalog, points the catalog URL property at it, and passes null to serve when done. The
 * generator tests feed raw bytes at 16000 Hz, and the timeline test replaces catalog lookups with
 * a fixed pair of event times.
 */
package app.audio2

import android.os.Looper
import catalogserver.CatalogServer
import com.google.gson.JsonParser
import com.sytavio.shazamkit.internal.TimeProviderBasedOffsetTimestamp
import com.sytavio.shazamkit.internal.session.SigxBasedSignatureGenerator
import com.sytavio.shazamkit.internal.session.streaming.timerange.TimeRangesBasedTimeline
import com.sytavio.shazamkit.internal.session.streaming.timerange.TimelineEvents
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import match.MatchResult
import match.MatchedItem
import net.pbrowne.spinjam_app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import signature.AudioConfig
import signature.CreationSuccess
import signature.GeneratedSignature

@RunWith(RobolectricTestRunner::class)
class ShazamPluginTest {
    private val channel = "com.example.spinjam/shazam"

    /**
     * Returns the channel's answer, "error" plus the code on an error, or the "no reply" marker if
     * nothing came within 500 rounds of idling and 10 ms sleeps, about five seconds; the sleeps
     * leave time for answers that are posted later.
     */
    private fun call(method: String, args: Any?): Any? {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var reply: Any? = "no reply"
        activity.flutterEngine!!.dartExecutor.invokeMethod(channel, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(code: String, message: String?, details: Any?) { reply = "error $code" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (reply != "no reply") break
            Thread.sleep(10)
        }
        return reply
    }

    @Test
    fun isAvailable() {
        assertEquals(true, call("isAvailable", null))
    }

    @Test
    fun matchFindsRegisteredSong() {
        val songs = JsonParser.parseString("""[{"id": "7", "pcm": "examples/shazam/song.pcm", "sampleRate": 16000, "song": {"title": "A Tone", "artist": "The Oscillators"}}]""")
        // serve returns the catalog's URL, and the non-null assertion makes the test fail here if
        // it returned null.
        System.setProperty("shazamkit.catalog.url", CatalogServer.serve(songs.asJsonArray)!!)
        try {
            val pcm = File("examples/shazam/song.pcm").readBytes()
            // The same PCM file that the catalog lists for song 7 is sent, so that single entry is
            // what the match should return.
            val reply = call("match", mapOf("pcm" to pcm, "sampleRate" to 16000, "developerToken" to "t")) as Map<*, *>
            assertEquals("match", reply["status"])
            // single() also checks that exactly one item matched.
            val item = (reply["items"] as List<*>).single() as Map<*, *>
            assertEquals(listOf("A Tone", "The Oscillators", "7"), listOf(item["title"], item["artist"], item["shazamId"]))
            // The song plays on after the recording, so the predicted offset is not before the match's.
            assertTrue(item["predictedCurrentMatchOffsetMs"] as Double >= item["matchOffsetMs"] as Double)
        } finally {
            // Runs even when an assertion above throws.
            CatalogServer.serve(null)
        }
    }

    /**
     * create is called inside runBlocking, and the cast to CreationSuccess throws if creation gave
     * any other result.
     */
    private fun generator() = runBlocking {
        (SigxBasedSignatureGenerator.create(AudioConfig.SAMPLE_RATE_16000) as CreationSuccess).data as SigxBasedSignatureGenerator
    }

    @Test
    fun generatorDurationAfterAppends() {
        val generator = generator()
        // 3200 plus 1600 bytes is 4800; at 16000 samples per second and two bytes a sample that is
        // 2400 samples, the 150 ms both asserts expect.
        generator.append(ByteArray(3200), 3200, 1L)
        generator.append(ByteArray(1600), 1600, 2L)
        assertEquals(150L, generator.getAudioDurationMs())
        assertEquals(150L, generator.generateSignature().durationInMs)
    }

    @Test
    fun generatorGivesEmptySignatureOnFailure() {
        // Nothing appended: SigX has no signature, so generation fails.
        val signature = generator().generateSignature()
        assertEquals(0, signature.dataRepresentation.size)
        assertEquals(0L, signature.durationInMs)
    }

    @Test
    fun timelineOffsetsAndWaitsForTwoEvents() {
        val signature = GeneratedSignature(ByteArray(1), 3000, TimeProviderBasedOffsetTimestamp({ 0L }, 0L))
        fun result(offset: Double?) = MatchResult.Match(
            listOf(MatchedItem("song", null, null, null, null, null, null, null, null, emptyList(), offset, signature.offsetTimestamp)), signature)
        val events = object : TimelineEvents {
            // Only two event times exist, so after 4250 the lookup gives null, the flow of delayed
            // results ends and toList can return.
            override fun findNextEventTime(timeMs: Double) = listOf(4100.0, 4250.0).firstOrNull { it > timeMs }
            override fun findMatchedMediaItemsValidAt(timeMs: Double) = result(null)
        }
        val waits = mutableListOf<Double>()
        // Starts from an item at offset 1000; the third lambda rebuilds a result at each new
        // offset, and the fourth records each wait and passes the result on.
        val timeline = TimeRangesBasedTimeline(result(1000.0), events,
            { r, offset -> result(offset) }, { r, waited -> waits.add(waited); r })
        val offsets = runBlocking { timeline.delayedResults().toList() }.map { it.matchedItems.single().timeOffset }
        // The expected numbers fit each offset being the event time minus 3000 (4100 gives 1100,
        // 4250 gives 1250), and the waits being the gaps from 4000 to 4100 and from 4100 to 4250.
        assertEquals(listOf(1100.0, 1250.0), offsets)
        assertEquals(listOf(100.0, 150.0), waits)
    }
}
