// Stand-in for the song-recognition kit's timeline of delayed results and the events it is built on.
package com.sytavio.shazamkit.internal.session.streaming.timerange

import kotlinx.coroutines.flow.Flow
import match.MatchResult

interface Timeline {
    fun delayedResults(): Flow<MatchResult>
}

interface TimelineEvents {
    /** The first event time after timeMs, or null when there is none. */
    fun findNextEventTime(timeMs: Double): Double?

    /** The items valid at timeMs. */
    fun findMatchedMediaItemsValidAt(timeMs: Double): MatchResult
}
