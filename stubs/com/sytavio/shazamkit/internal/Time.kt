// Stand-in for the song-recognition kit's clock and the timestamp a signature's audio was recorded at.
package com.sytavio.shazamkit.internal

fun interface TimeProvider {
    fun currentTimeMillis(): Long
}

interface OffsetTimestamp {
    fun getTimePassedSinceTimestampInMs(): Long
}

class TimeProviderBasedOffsetTimestamp(private val timeProvider: TimeProvider, private val timestampMs: Long) : OffsetTimestamp {
    override fun getTimePassedSinceTimestampInMs() = timeProvider.currentTimeMillis() - timestampMs
}
