package callbacks;

import io.flutter.plugin.common.MethodChannel;

/** A reply posted to the main thread; kind 3: MediaSaveTask's refused insert. */
public final class ResultRunnable implements Runnable {
    private final MethodChannel.Result result;
    private final int kind;

    public ResultRunnable(MethodChannel.Result result, int kind) {
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 3) result.error("INSERT_FAILED", "MediaStore refused the insert", null);
    }
}
