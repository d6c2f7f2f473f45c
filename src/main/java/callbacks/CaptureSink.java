package callbacks;

import app.audio2.LiveAudioPlugin;
import app.audio2.ServiceRunnable;

/**
 * LiveCaptureService.bridge: how the capture service reaches the plugin that started it. Both
 * reports run on the plugin's main thread.
 */
public final class CaptureSink {
    public final Object receiver;
    public final int kind;

    public CaptureSink(Object receiver, int kind) {
        this.receiver = receiver;
        this.kind = kind;
    }

    /** The playback capture records: the waiting start is answered. */
    public void started() {
        LiveAudioPlugin plugin = (LiveAudioPlugin) receiver;
        plugin.mainHandler.post(new ServiceRunnable(plugin, 2));
    }

    /** The capture ended on the system's side (the projection stopped). */
    public void stopped() {
        LiveAudioPlugin plugin = (LiveAudioPlugin) receiver;
        plugin.mainHandler.post(new ServiceRunnable(plugin, 1));
    }
}
