/*
 * Implements several one-argument Kotlin callbacks in one class, choosing behaviour from the kind
 * fixed at construction. Kinds 0 and 1 hand captured bytes and capture errors to the plugin
 * registered on LiveCaptureService.bridge by posting tasks to its main handler. Kinds 2 and 3
 * issue player calls on a SpotifyConnection and return the call result. Any other kind returns a
 * random number.
 */
package app.audio2;

import callbacks.CaptureSink;

import com.spotify.protocol.types.PlaybackPosition;

import errors.ErrorTask;

import net.pbrowne.spinjam_app.LiveCaptureService;

/** Single-argument callbacks, selected by kind. */
public final class CallbackRouter implements kotlin.jvm.functions.Function1<Object, Object> {
    /**
     * Fixed for the instance; invoke switches on it, and the argument must have the type that case
     * casts to, or the cast throws.
     */
    public final int kind;

    public CallbackRouter(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (kind) {
            case 0:
                {
                    // captured bytes go to the plugin on the main thread
                    byte[] bytes = (byte[]) arg;
                    CaptureSink sink = LiveCaptureService.bridge;
                    // With no sink registered, as after stopCapture clears the bridge, the bytes
                    // are dropped and nothing is posted.
                    if (sink != null) {
                        LiveAudioPlugin plugin = (LiveAudioPlugin) sink.receiver;
                        plugin.mainHandler.post(new ByteWriteTask(plugin, bytes, 1));
                    }
                    return kotlin.Unit.INSTANCE;
                }
            case 1:
                {
                    // a capture error is reported as CAPTURE_FAILED on the main thread
                    String message = (String) arg;
                    CaptureSink sink = LiveCaptureService.bridge;
                    if (sink != null) {
                        LiveAudioPlugin plugin = (LiveAudioPlugin) sink.receiver;
                        plugin.mainHandler.post(new ErrorTask(plugin, "CAPTURE_FAILED", message, 3));
                    }
                    return kotlin.Unit.INSTANCE;
                }
            case 2:
                {
                    connection.SpotifyConnection remote = (connection.SpotifyConnection) arg;
                    calls.CallResult callResult = remote.playerApi.call();
                    return callResult;
                }
            case 3:
                {
                    connection.SpotifyConnection remote = (connection.SpotifyConnection) arg;
                    // Asks the player to move to position 0 and returns the pending call result to
                    // the caller.
                    calls.CallResult callResult = remote.playerApi.sendCommand("com.spotify.set_playback_position", new PlaybackPosition(0L));
                    return callResult;
                }
            default:
                {
                    return kotlin.random.Random.Default.nextInt() + 65536;
                }
        }
    }
}
