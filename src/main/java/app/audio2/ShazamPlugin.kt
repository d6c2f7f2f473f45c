/*
 * Bridges a Flutter method channel to the ShazamKit match routine. For a match call, onMethodCall
 * validates the arguments and maps the sample rate to an AudioConfig, then launches the match on
 * an IO coroutine scope. The returned map, or an error map built from any thrown Throwable, is
 * posted to the main looper before result.success is called. Validation failures and match
 * failures are all answered as success maps carrying a status, and only unknown methods get
 * notImplemented.
 */
package app.audio2

import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import signature.AudioConfig

/**
 * Song identification through ShazamKit's fixed-catalog matcher session.
 *
 * Methods on [CHANNEL]:
 *
 * - `match` {pcm: ByteArray, sampleRate: Int (16000, 32000, 44100 or 48000),
 *   developerToken: String} -> Map {
 *   status: "match" | "noMatch" | "unavailable" | "error",
 *   items: [{title, artist, isrc?, appleMusicId?, shazamId?, artworkUrl?,
 *   webUrl?, subtitle?, genres?, matchOffsetMs?,
 *   predictedCurrentMatchOffsetMs?}],
 *   message?}
 * - `isAvailable` -> Boolean (always true).
 */
class ShazamPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
  private lateinit var channel: MethodChannel
  /**
   * Replies from the IO coroutine are sent through this handler, so result.success runs on the
   * main thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * SupervisorJob keeps one failed match coroutine from cancelling the scope and, with it, later
   * matches.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(binding.binaryMessenger, CHANNEL)
    channel.setMethodCallHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Only the handler is removed here, so matches already launched still finish and post their
    // replies.
    channel.setMethodCallHandler(null)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "isAvailable" -> result.success(true)
      "match" -> {
        val pcm = call.argument<ByteArray>("pcm")
        // A missing sampleRate becomes 0, which falls into the unsupported-rate branch below.
        val sampleRate = call.argument<Int>("sampleRate") ?: 0
        val developerToken = call.argument<String>("developerToken")
        // The checks run in order, so a call missing both the clip and the token is answered with
        // "no clip".
        if (pcm == null || pcm.isEmpty()) {
          result.success(buildResponse(status = "error", message = "no clip"))
          return
        }
        if (developerToken.isNullOrEmpty()) {
          result.success(buildResponse(status = "unavailable", message = "no developer token"))
          return
        }
        val shazamRate = when (sampleRate) {
          16000 -> AudioConfig.SAMPLE_RATE_16000
          32000 -> AudioConfig.SAMPLE_RATE_32000
          44100 -> AudioConfig.SAMPLE_RATE_44100
          48000 -> AudioConfig.SAMPLE_RATE_48000
          else -> {
            result.success(buildResponse(status = "error", message = "unsupported sample rate $sampleRate"))
            return
          }
        }
        // Match on the scope's IO dispatcher, respond on the main thread.
        scope.launch {
          // Catching Throwable here means a failed cast or an error thrown by the library still
          // produces one reply for this call.
          val out = try {
            match(pcm, shazamRate, developerToken)
          } catch (t: Throwable) {
            buildResponse(status = "error", message = t.message ?: t.javaClass.simpleName)
          }
          mainHandler.post { result.success(out) }
        }
      }
      else -> result.notImplemented()
    }
  }

  /**
   * The map always holds all three keys, with items empty and message null when they are not
   * given.
   */
  internal fun buildResponse(
    status: String,
    items: List<Map<String, Any?>> = emptyList(),
    message: String? = null,
  ): Map<String, Any?> = mapOf("status" to status, "items" to items, "message" to message)

  private companion object {
    const val CHANNEL = "com.example.spinjam/shazam"
  }
}
