// ShazamKit's signature and session factories are internal to the library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.audio2

import com.sytavio.shazamkit.internal.catalog.shazam.ShazamCatalog
import com.sytavio.shazamkit.internal.injector.session.fixed.MatcherProviderInjector
import com.sytavio.shazamkit.internal.session.SigxBasedSignatureGenerator
import com.sytavio.shazamkit.internal.session.fixed.MatcherBasedSession
import match.MatchResult
import signature.AudioConfig
import signature.CreationFailure
import signature.CreationSuccess
import signature.SignatureGenerator

/**
 * Turns one PCM clip into a response map in three stages: it builds a signature, opens a matcher
 * session, then maps the match result. A failure to create the signature or the session returns
 * early as an "error" response whose message is prefixed with the failing stage. Exceptions thrown
 * inside these calls are not caught here and reach the caller.
 */
internal suspend fun ShazamPlugin.match(
  pcm: ByteArray,
  sampleRate: AudioConfig,
  developerToken: String,
): Map<String, Any?> {
  val session = ShazamCatalog { developerToken }
  val signature = when (val signatureResult = SigxBasedSignatureGenerator.create(sampleRate)) {
    is CreationSuccess -> {
      // The cast assumes the success payload is a SignatureGenerator. Any other type throws
      // ClassCastException, which the catch in ShazamPlugin turns into an "error" reply.
      val builder = signatureResult.data as SignatureGenerator
      // The whole clip is appended in one call, with its full byte length and the current
      // wall-clock time as its timestamp, before the signature is generated.
      builder.append(pcm, pcm.size, System.currentTimeMillis())
      builder.generateSignature()
    }
    is CreationFailure -> return buildResponse(
      status = "error",
      message = "signature: ${signatureResult.reason.message}",
    )
  }
  // The session pairs the token-backed catalog with the injected matcher provider. A failure here
  // yields a "session:" error, and matching is never attempted.
  val matcher = when (val sessionResult = MatcherBasedSession.create(session, MatcherProviderInjector.matcherProvider())) {
    is CreationSuccess -> sessionResult.data as MatcherBasedSession
    is CreationFailure -> return buildResponse(
      status = "error",
      message = "session: ${sessionResult.reason.message}",
    )
  }
  // Each MatchResult branch ends in buildResponse, so the result always carries the status, items
  // and message keys. An Error with no exception message falls back to "match failed".
  return when (val result = matcher.match(signature)) {
    is MatchResult.Match -> {
      // Each matched item becomes one map, and nullable fields stay as null values rather than
      // being dropped. predictedCurrentMatchOffsetMs adds the milliseconds passed since
      // offsetTimestamp to timeOffset: with a timeOffset of 12000 and 3000 ms passed, it is
      // 15000.0. It is null whenever timeOffset is null.
      val items = result.matchedItems.map { item ->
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
          "matchOffsetMs" to item.timeOffset?.toDouble(),
          "predictedCurrentMatchOffsetMs" to
            item.timeOffset?.plus(item.offsetTimestamp.getTimePassedSinceTimestampInMs())?.toDouble(),
        )
      }
      buildResponse(status = "match", items = items)
    }
    is MatchResult.NoMatch -> buildResponse(status = "noMatch")
    is MatchResult.Error -> buildResponse(
      status = "error",
      message = result.exception.message ?: "match failed",
    )
  }
}
