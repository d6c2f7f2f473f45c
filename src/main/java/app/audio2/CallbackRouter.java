package app.audio2;

import callbacks.CaptureSink;

import com.spotify.protocol.types.PlaybackPosition;

import errors.ErrorTask;

import net.pbrowne.spinjam_app.LiveCaptureService;

/** Single-argument callbacks, selected by kind. */
public final class CallbackRouter implements n7.l_2 {
    public final int kind;

    public CallbackRouter(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object arg) {
        // Kinds 0 and 1 route capture output to the plugin. Kinds 2 and 3 make remote calls.
        switch (kind) {
            case 0:
                {
                    // captured bytes go to the plugin on the main thread
                    byte[] bytes = (byte[]) arg;
                    // The bridge is read once into a local. When it is null no capture is running
                    // and the bytes are dropped.
                    CaptureSink sink = LiveCaptureService.bridge;
                    if (sink != null) {
                        LiveAudioPlugin plugin = (LiveAudioPlugin) sink.receiver;
                        plugin.mainHandler.post(new PluginTask(plugin, bytes, 1));
                    }
                    return a7.j_2.a;
                }
            case 1:
                {
                    // a capture error is reported as CAPTURE_FAILED on the main thread
                    String message = (String) arg;
                    // As with bytes, an error that arrives after the bridge is cleared is dropped.
                    CaptureSink sink = LiveCaptureService.bridge;
                    if (sink != null) {
                        LiveAudioPlugin plugin = (LiveAudioPlugin) sink.receiver;
                        plugin.mainHandler.post(new ErrorTask(plugin, "CAPTURE_FAILED", message, 3));
                    }
                    return a7.j_2.a;
                }
            case 2:
                {
                    n5.b_2 remote = (n5.b_2) arg;
                    p5.b_2 callResult = remote.a.call();
                    return callResult;
                }
            case 3:
                {
                    n5.b_2 remote = (n5.b_2) arg;
                    // Sets the playback position to 0.
                    p5.b_2 callResult = remote.a.j("com.spotify.set_playback_position", new PlaybackPosition(0L));
                    return callResult;
                }
            default:
                {
                    return r7.d_2.m.a() + 65536;
                }
        }
    }
}
