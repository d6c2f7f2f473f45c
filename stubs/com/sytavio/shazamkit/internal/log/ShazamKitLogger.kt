// Stand-in for the song-recognition kit's logger.
package com.sytavio.shazamkit.internal.log

import android.util.Log

object ShazamKitLogger {
    fun lazyLog(message: () -> String) {
        Log.d("ShazamKit", message())
    }
}
