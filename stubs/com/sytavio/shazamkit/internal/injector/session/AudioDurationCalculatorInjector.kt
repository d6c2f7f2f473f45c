// Stand-in for the song-recognition kit's injector of the duration of a length of 16-bit mono PCM.
package com.sytavio.shazamkit.internal.injector.session

import signature.AudioConfig

object AudioDurationCalculatorInjector {
    fun audioDurationCalculator(config: AudioConfig): (Int) -> Long =
        { byteLength -> byteLength / 2 * 1000L / config.sampleRateInHz }
}
