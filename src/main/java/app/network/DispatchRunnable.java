package app.network;

import app.audio2.FilePickerPlugin;

import io.flutter.plugin.common.MethodChannel;

import java.util.List;

/**
 * A value posted back to the main thread: kind 10 answers the waiting openDocuments call with the
 * imported list; kind 11 adds imported shares to the plugin's pendingShares for takePendingShares.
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
        }
    }
}
