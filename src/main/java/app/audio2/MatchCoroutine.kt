// ShazamKit's signature and session factories are internal to the library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.audio2

import com.sytavio.shazamkit.internal.injector.session.fixed.MatcherProviderInjector
import com.sytavio.shazamkit.internal.session.SigxBasedSignatureGenerator
import com.sytavio.shazamkit.internal.session.fixed.MatcherBasedSession

internal suspend fun ShazamPlugin.match(
  pcm: ByteArray,
  sampleRate: k5.a_2,
  developerToken: String,
): Map<String, Any?> {
  val session = k5.p_2(a9.b_2(developerToken, 15))
  // Signature or session failures become an error response rather than an exception.
  val signature = when (val signatureResult = SigxBasedSignatureGenerator.create(sampleRate)) {
    is k5.t_2 -> {
      val builder = signatureResult.a as k5.w_2
      // The whole buffer is appended in one call, timestamped with the current wall-clock time.
      builder.append(pcm, pcm.size, System.currentTimeMillis())
      builder.generateSignature()
    }
    is k5.s_2 -> return buildResponse(
      status = "error",
      message = "signature: ${(signatureResult.a as k5.q_2).message}",
    )
  }
  val matcher = when (val sessionResult = MatcherBasedSession.create(session, MatcherProviderInjector.matcherProvider())) {
    is k5.t_2 -> sessionResult.a as k5.o_2
    is k5.s_2 -> return buildResponse(
      status = "error",
      message = "session: ${(sessionResult.a as k5.q_2).message}",
    )
  }
  // Each outcome maps to one status: "match", "noMatch" or "error".
  return when (val result = matcher.match(signature)) {
    is k5.i_2 -> {
      // Items are flattened to plain values the method channel can encode; URLs become strings and
      // missing fields stay null.
      val items = result.a.map { item ->
        mapOf(
          "title" to item.title,
          "artist" to item.artist,
          "isrc" to item.isrc,
          "appleMusicId" to item.appleMusicID,
          "shazamId" to item.shazamID,
          "artworkUrl" to item.artworkURL?.toString(),
          "webUrl" to item.webURL?.toString(),
          "subtitle" to item.subtitle,
          "genres" to item.genres,
          "matchOffsetMs" to item.c?.toDouble(),
          "predictedCurrentMatchOffsetMs" to
            item.c?.minus(item.d.getTimePassedSinceTimestampInMs())?.toDouble(),
        )
      }
      buildResponse(status = "match", items = items)
    }
    is k5.j_2 -> buildResponse(status = "noMatch")
    is k5.h_2 -> buildResponse(
      status = "error",
      message = result.a.message ?: "match failed",
    )
  }
}
