package errors;

import app.audio2.LiveAudioPlugin;

/** Main-thread report of an internal capture failure: it answers the waiting start. */
public final class ErrorTask implements Runnable {
    public final LiveAudioPlugin plugin;
    public final String code;
    public final String message;
    public final int kind;

    public ErrorTask(LiveAudioPlugin plugin, String code, String message, int kind) {
        this.plugin = plugin;
        this.code = code;
        this.message = message;
        this.kind = kind;
    }

    @Override
    public void run() {
        plugin.failInternal(code, message);
    }
}
