/*
 * Loads items with fetchItems on the IO dispatcher, then sends them to a Flutter MethodChannel
 * result.
 */
package app.audio

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import io.flutter.plugin.common.MethodChannel.Result

class ItemFetcher(private val source: AudioQueryViewModel, private val callback: Result, private val mode: Int) {
    suspend fun invoke(scope: CoroutineScope) {
        val loaded = withContext(Dispatchers.IO) {
            fetchItems(source, mode)
        }
        // Runs after withContext returns, so success is called back on the caller's dispatcher
        // rather than IO.
        callback.success(loaded)
    }
}
