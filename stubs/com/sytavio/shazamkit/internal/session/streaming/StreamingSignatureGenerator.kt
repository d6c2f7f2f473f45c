// Stand-in for the song-recognition kit's streaming side of a signature generator.
package com.sytavio.shazamkit.internal.session.streaming

import signature.GeneratedSignature

interface StreamingSignatureGenerator {
    suspend fun generateSignatureWithAtLeastDurationMs(durationMs: Long): GeneratedSignature
    fun getAudioDurationMs(): Long
}
