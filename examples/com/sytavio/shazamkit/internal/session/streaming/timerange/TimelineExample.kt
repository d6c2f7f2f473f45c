package com.sytavio.shazamkit.internal.session.streaming.timerange

import com.sytavio.shazamkit.internal.TimeProviderBasedOffsetTimestamp
import com.sytavio.shazamkit.internal.injector.TimeProviderInjector
import kotlinx.coroutines.runBlocking
import match.MatchResult
import match.MatchedItem
import org.junit.Test
import signature.GeneratedSignature

/**
 * Example: the kit's TimeRangesBasedTimeline over a mix whose time ranges (ms into the mix) hold three
 * songs. The first match found "Intro" at offset 1000 with a 3000 ms signature; the timeline then waits
 * for each later range boundary and prints the delayed result valid there.
 * Run: mvn -o -q -B test -Dtest=TimelineExample
 */
class TimelineExample {
    private class Range(val startMs: Double, val endMs: Double, val title: String)

    private val ranges = listOf(Range(0.0, 4300.0, "Intro"), Range(4300.0, 4700.0, "Second Song"), Range(4700.0, 5000.0, "Outro"))
    private val clock = TimeProviderInjector.timeProvider()
    private var audioStartMs = clock.currentTimeMillis()
    private val signature = GeneratedSignature(ByteArray(0), 3000, TimeProviderBasedOffsetTimestamp(clock, audioStartMs))

    private fun item(title: String, offset: Double?) =
        MatchedItem(title, "DJ Example", null, null, null, null, null, null, null, emptyList(), offset, signature.offsetTimestamp)

    private val events = object : TimelineEvents {
        override fun findNextEventTime(timeMs: Double) =
            ranges.flatMap { listOf(it.startMs, it.endMs) }.filter { it > timeMs }.minOrNull()

        override fun findMatchedMediaItemsValidAt(timeMs: Double): MatchResult {
            val items = ranges.filter { timeMs >= it.startMs && timeMs < it.endMs }.map { item(it.title, null) }
            return if (items.isEmpty()) MatchResult.NoMatch(signature) else MatchResult.Match(items, signature)
        }
    }

    @Test
    fun run() = runBlocking {
        val timeline = TimeRangesBasedTimeline(
            MatchResult.Match(listOf(item("Intro", 1000.0)), signature), events,
            { r, offset -> MatchResult.Match(r.matchedItems.map { it.copy(timeOffset = offset) }, r.signature) },
            { r, waitedMs ->
                audioStartMs += waitedMs.toLong()
                val at = TimeProviderBasedOffsetTimestamp(clock, audioStartMs)
                println("waited ${waitedMs.toLong()} ms")
                MatchResult.Match(r.matchedItems.map { it.copy(offsetTimestamp = at) }, r.signature)
            })
        timeline.delayedResults().collect { r ->
            println("delayed result: " + r.matchedItems.map { "${it.title} at offset ${it.timeOffset} ms" }.ifEmpty { "no match" })
        }
    }
}
