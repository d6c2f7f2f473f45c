package app.network;

import app.audio2.AudioSource;
import app.audio2.FilePickerPlugin;
import app.audio2.LiveAudioPlugin;

import io.flutter.plugin.common.MethodChannel;

import java.util.List;

/**
 * A value posted back to the main thread, selected by kind: 10 answers the waiting openDocuments call
 * with the imported list; 11 adds imported shares to the plugin's pendingShares for
 * takePendingShares; 12 reports a microphone capture error.
 */
public final class DispatchRunnable implements Runnable {
    public final Object target;
    public final int kind;
    public final Object value;

    public DispatchRunnable(Object target, int kind, Object value) {
        this.target = target;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void run() {
        switch (kind) {
            case 10:
                ((MethodChannel.Result) target).success(value);
                break;
            case 11:
                ((FilePickerPlugin) target).pendingShares.addAll((List<?>) value);
                break;
            case 12: {
                // a microphone capture error: its read loop has ended, so the capture stops
                LiveAudioPlugin plugin = (LiveAudioPlugin) target;
                if (plugin.captureSource == AudioSource.MIC) plugin.stopCapture();
                if (plugin.eventSink != null) plugin.eventSink.error("CAPTURE_FAILED", (String) value, null);
                return;
            }
        }
    }
}
