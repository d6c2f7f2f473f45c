// Stand-in for the song-recognition kit's match results: a match with its items, no match, an error.
package match

import com.sytavio.shazamkit.internal.OffsetTimestamp
import java.net.URL
import signature.GeneratedSignature

sealed class MatchResult(val matchedItems: List<MatchedItem>, val signature: GeneratedSignature) {
    class Match(items: List<MatchedItem>, signature: GeneratedSignature) : MatchResult(items, signature)
    class NoMatch(signature: GeneratedSignature) : MatchResult(emptyList(), signature)
    class Error(val exception: Exception, signature: GeneratedSignature) : MatchResult(emptyList(), signature)
}

/** timeOffset: where in the song the signature starts, in ms; offsetTimestamp: when its audio was recorded. */
data class MatchedItem(
    val title: String?,
    val artist: String?,
    val isrc: String?,
    val appleMusicID: String?,
    val shazamID: String?,
    val artworkURL: URL?,
    val webURL: URL?,
    val videoURL: URL?,
    val subtitle: String?,
    val genres: List<String>,
    val timeOffset: Double?,
    val offsetTimestamp: OffsetTimestamp,
)
