/*
 * Turns a stream of 16-bit PCM chunks into audio signatures by feeding them to a native SigX
 * instance while keeping a running total of appended audio. Callers append buffers, then either
 * read a signature at once or suspend until enough audio has arrived. Reset and shutdown zero the
 * totals so a new capture starts from nothing. The companion loads the native libraries and builds
 * the generator on a background dispatcher, wrapping any load error in a failure result. Append,
 * reset and shutdown lock on the instance, so their updates to the shared timestamp and total do
 * not interleave.
 */
package com.sytavio.shazamkit.internal.session

import android.text.format.DateUtils
import com.sytavio.shazamkit.internal.OffsetTimestamp
import com.sytavio.shazamkit.internal.TimeProvider
import com.sytavio.shazamkit.internal.TimeProviderBasedOffsetTimestamp
import com.sytavio.shazamkit.internal.injector.TimeProviderInjector
import com.sytavio.shazamkit.internal.injector.session.AudioDurationCalculatorInjector
import com.sytavio.shazamkit.internal.log.ShazamKitLogger
import com.sytavio.shazamkit.internal.session.streaming.StreamingSignatureGenerator
import com.sytavio.sig.SampleRate
import com.sytavio.sig.SigOptions
import com.sytavio.sig.SigType
import com.sytavio.sigx.SigX
import signature.AudioConfig
import signature.CoreErrorType
import signature.CoreLoadError
import signature.CreationFailure
import signature.CreationSuccess
import signature.GeneratedSignature
import signature.GeneratorCreationResult
import signature.SignatureGenerator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

internal class SigxBasedSignatureGenerator(
    private val sigX: SigX,
    private val calculateAudioDurationFromByteLength: (byteLength: Int) -> Long,
    private val timeProvider: TimeProvider
) : SignatureGenerator, StreamingSignatureGenerator {

    /**
     * Base for signature offsets; 0 means no chunk has been recorded since creation, the last
     * reset or the last shutdown.
     */
    private var firstFlowedChunkTimestamp: Long = 0L

    private var isShutdown = false

    /**
     * Running total of appended audio in milliseconds, kept as a state flow so suspended callers
     * resume as it grows.
     */
    private val audioDurationFlow = MutableStateFlow(0L)

    /**
     * Built afresh on each read, so a signature carries the first-chunk timestamp current at the
     * moment it is produced.
     */
    private val offsetTimestamp: OffsetTimestamp
        get() = TimeProviderBasedOffsetTimestamp(timeProvider, firstFlowedChunkTimestamp)

    @Synchronized
    override fun append(
        audioBuffer: ByteArray,
        bufferLength: Int,
        audioRecordTimestampMs: Long
    ) {
        // Only the first chunk after a clear sets the base timestamp; later chunks leave it
        // unchanged.
        if (firstFlowedChunkTimestamp == 0L) {
            firstFlowedChunkTimestamp = audioRecordTimestampMs
        }
        // SigX takes a sample count, not bytes: a 4096-byte buffer holds 2048 two-byte samples.
        sigX.flow(audioBuffer, bufferLength / ENCODING_PCM_16BIT_BYTE_ALLOCATION)
        // The calculator comes from the same audio config in create, so the total grows with the
        // bytes appended at that rate.
        audioDurationFlow.value += calculateAudioDurationFromByteLength(bufferLength)
    }

    /**
     * Allow JVM compatible timely disposal of any resources held by the [SigX]
     */
    fun finalize() {
        sigX.close()
    }

    override fun generateSignature(): GeneratedSignature =
        try {
            // Duration is SigX's reported seconds scaled to milliseconds, e.g. 2.5 s becomes 2500
            // ms.
            GeneratedSignature(
                sigX.signature!!,
                (sigX.sampleSeconds * DateUtils.SECOND_IN_MILLIS).toLong(),
                offsetTimestamp
            )
        } catch (exception: Exception) {
            ShazamKitLogger.lazyLog { "Signature generation error $exception" }
            // A null signature throws on the non-null assertion and lands here, so callers get an
            // empty signature with zero duration instead of an exception.
            GeneratedSignature(byteArrayOf(), 0L, offsetTimestamp)
        }

    override suspend fun generateSignatureWithAtLeastDurationMs(durationMs: Long): GeneratedSignature {
        // Suspends until the total strictly exceeds the request: with 3000 ms asked, a total of
        // exactly 3000 keeps waiting until another append pushes it past.
        audioDurationFlow.first { it > durationMs }
        return generateSignature()
    }

    override fun getAudioDurationMs(): Long = audioDurationFlow.value

    /**
     * Clears native state and totals so the same instance can capture again; a failed native reset
     * is only logged, and the totals are still zeroed.
     */
    @Synchronized
    internal fun reset() {
        try {
            sigX.reset()
            this.isShutdown = false
        } catch (exception: Exception) {
            ShazamKitLogger.lazyLog { "Unable to reset ShazamKit Core component." }
        }

        firstFlowedChunkTimestamp = 0L
        audioDurationFlow.value = 0L
    }

    @Synchronized
    internal fun shutdown() {
        // Zeroes the totals but leaves the native SigX open; only finalize closes it.
        this.isShutdown = true
        this.firstFlowedChunkTimestamp = 0L
        this.audioDurationFlow.value = 0L
    }

    companion object {

        /**
         * Bytes per sample of 16-bit PCM audio
         */
        internal const val ENCODING_PCM_16BIT_BYTE_ALLOCATION = 2

        internal fun prepareSigX(audioConfig: AudioConfig): SigX {

            // Loading the native libraries is blocking, so this runs on a background dispatcher.
            // Libraries are loaded only while SigX reports them unloaded, so repeated creation
            // skips this.
            if (!SigX.isLoaded()) {
                for (lib in SigX.libToLoad) {
                    System.loadLibrary(lib)
                }
            }
            val sigX = SigX(
                SigType.PROGRESSIVE,
                SampleRate.fromInt(audioConfig.sampleRateInHz),
                SigOptions.NORMAL
            )

            return sigX
        }

        /**
         * Any throwable from loading libraries or constructing SigX, such as a missing native
         * library, becomes a CreationFailure instead of propagating to the caller.
         */
        internal suspend fun create(audioSampleRateInHz: AudioConfig): GeneratorCreationResult =
            withContext(Dispatchers.Default) {
                runCatching { prepareSigX(audioSampleRateInHz) }.fold(
                    onSuccess = {
                        CreationSuccess(
                            SigxBasedSignatureGenerator(
                                sigX = it,
                                calculateAudioDurationFromByteLength = AudioDurationCalculatorInjector.audioDurationCalculator(
                                    audioSampleRateInHz
                                ),
                                timeProvider = TimeProviderInjector.timeProvider()
                            )
                        )
                    },
                    onFailure = {
                        CreationFailure(
                            CoreLoadError(
                                CoreErrorType.ERROR_LOADING_SHAZAM_CORE,
                                it
                            )
                        )
                    }
                )
            }
    }
}
