// Stand-in for the song-recognition kit's signature API: the four sample rates, the generator and
// the result of creating a generator or session.
package signature

import com.sytavio.shazamkit.internal.OffsetTimestamp

enum class AudioConfig(val sampleRateInHz: Int) {
    SAMPLE_RATE_16000(16000), SAMPLE_RATE_32000(32000), SAMPLE_RATE_44100(44100), SAMPLE_RATE_48000(48000)
}

class GeneratedSignature(val dataRepresentation: ByteArray, val durationInMs: Long, val offsetTimestamp: OffsetTimestamp)

interface SignatureGenerator {
    fun append(audioBuffer: ByteArray, bufferLength: Int, audioRecordTimestampMs: Long)
    fun generateSignature(): GeneratedSignature
}

enum class CoreErrorType { ERROR_LOADING_SHAZAM_CORE }

class CoreLoadError(val type: CoreErrorType, cause: Throwable) : Exception("$type: ${cause.message}", cause)

sealed class GeneratorCreationResult

class CreationSuccess(val data: Any) : GeneratorCreationResult()

class CreationFailure(val reason: CoreLoadError) : GeneratorCreationResult()
