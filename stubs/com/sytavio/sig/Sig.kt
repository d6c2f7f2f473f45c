// Stand-in for the options of the kit's native signature library (SigX): type, sample rate, options.
package com.sytavio.sig

enum class SigType { PROGRESSIVE }

enum class SigOptions { NORMAL }

enum class SampleRate(val hz: Int) {
    RATE_16000(16000), RATE_32000(32000), RATE_44100(44100), RATE_48000(48000);

    companion object {
        @JvmStatic
        fun fromInt(hz: Int): SampleRate =
            entries.firstOrNull { it.hz == hz } ?: throw IllegalArgumentException("unsupported sample rate $hz")
    }
}
