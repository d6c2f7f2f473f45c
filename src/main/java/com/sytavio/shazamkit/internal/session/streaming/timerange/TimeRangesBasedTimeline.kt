package com.sytavio.shazamkit.internal.session.streaming.timerange

import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import match.MatchResult
import match.MatchedItem

/**
 * A [Timeline] based on time ranges.
 *
 * Delayed results are emitted at the event times of [timelineEvents], each carrying the
 * [MatchedItem]s that are valid at that time.
 *
 * @param timelineEvents The events whose times drive the delayed results.
 */
internal class TimeRangesBasedTimeline(
  private val matchResult: MatchResult,
  private val timelineEvents: TimelineEvents,
  private val updateMatchOffset: (MatchResult, Double) -> MatchResult,
  private val delayMatchAudioStartTimestamp: (MatchResult, Double) -> MatchResult
) : Timeline {
  // Offset of the first matched item; the delayed chain starts from it.
  private val creationOffset = matchResult.matchedItems.firstOrNull()?.timeOffset?.toDouble()
  private val sigDurationInMs = matchResult.signature.durationInMs

  override fun delayedResults(): Flow<MatchResult> {
    val creationOffset = creationOffset ?: return emptyFlow()

    return flow {
      // The search starts where the creation signature ends, e.g. offset 1000 plus 3000 ms gives
      // 4000.
      var previousEventTs = creationOffset + sigDurationInMs

      // Stop as soon as the coroutine is no longer active.
      if (currentCoroutineContext()[Job]?.isActive == false) {
        return@flow
      }

      // With no event after the signature's end, the flow completes without emitting.
      var nextEventTs = timelineEvents.findNextEventTime(previousEventTs) ?: return@flow
      var sleepMs = nextEventTs - previousEventTs

      // toLong truncates any fractional millisecond of the gap.
      delay(sleepMs.toLong())

      while (true) {
        val eventTs = nextEventTs

        val matchedItems = timelineEvents.findMatchedMediaItemsValidAt(eventTs)
        // The reported offset is the start of a signature window ending at the event, e.g. event
        // 5500 with a 3000 ms signature gives 2500.
        val patchedOffsetMatch = updateMatchOffset(matchedItems, eventTs - sigDurationInMs)
        // The audio start timestamp is shifted by the wait before this event, not by the total
        // elapsed time.
        val delayedMatch = delayMatchAudioStartTimestamp(patchedOffsetMatch, sleepMs)
        emit(delayedMatch)

        if (currentCoroutineContext()[Job]?.isActive == false) {
          break
        }

        previousEventTs = eventTs
        nextEventTs = timelineEvents.findNextEventTime(previousEventTs) ?: break
        sleepMs = nextEventTs - previousEventTs

        delay(sleepMs.toLong())
      }
    }
  }
}
