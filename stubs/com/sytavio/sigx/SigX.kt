// Stand-in for SigX, the kit's native signature library, which can't be had here. It computes the
// signature in plain JVM code from the 16-bit PCM it is fed: the sample rate, the sample count and a
// SHA-256 digest of the samples, so the same audio gives the same bytes. Nothing native is loaded:
// isLoaded() answers true, so the caller never reaches System.loadLibrary(libToLoad).
package com.sytavio.sigx

import com.sytavio.sig.SampleRate
import com.sytavio.sig.SigOptions
import com.sytavio.sig.SigType
import java.io.Closeable
import java.nio.ByteBuffer
import java.security.MessageDigest

class SigX(val type: SigType, private val rate: SampleRate, val options: SigOptions) : Closeable {
    private var digest = MessageDigest.getInstance("SHA-256")
    private var samples = 0L

    /** Feeds sampleCount 16-bit samples from the start of pcm. */
    fun flow(pcm: ByteArray, sampleCount: Int) {
        digest.update(pcm, 0, sampleCount * 2)
        samples += sampleCount
    }

    /** Null until some audio has been fed. */
    val signature: ByteArray?
        get() = if (samples == 0L) null else ByteBuffer.allocate(44).putInt(rate.hz).putLong(samples)
            .put((digest.clone() as MessageDigest).digest()).array()

    val sampleSeconds: Double get() = samples.toDouble() / rate.hz

    fun reset() {
        digest.reset()
        samples = 0L
    }

    override fun close() = reset()

    companion object {
        @JvmField
        val libToLoad = listOf("sigx")

        @JvmStatic
        fun isLoaded() = true
    }
}
