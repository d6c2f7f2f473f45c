package app.network;

import app.audio2.AudioSource;
import app.audio2.LiveAudioPlugin;

/** Main-thread delivery of a value, selected by kind. */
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
