// Stand-in for the song-recognition kit's injector of the wall clock.
package com.sytavio.shazamkit.internal.injector

import com.sytavio.shazamkit.internal.TimeProvider

object TimeProviderInjector {
    fun timeProvider() = TimeProvider { System.currentTimeMillis() }
}
