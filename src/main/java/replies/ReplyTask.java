package replies;

import io.flutter.plugin.common.MethodChannel;

/** A reply posted to the main thread: kind 13 answers the row's uri as a string, kind 14 MEDIA_STORE_FAILED. */
public final class ReplyTask implements Runnable {
    private final MethodChannel.Result result;
    private final int kind;
    private final Object value;

    public ReplyTask(MethodChannel.Result result, int kind, Object value) {
        this.result = result;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void run() {
        if (kind == 13) result.success(value.toString());
        else if (kind == 14) result.error("MEDIA_STORE_FAILED", ((Throwable) value).getMessage(), null);
    }
}
