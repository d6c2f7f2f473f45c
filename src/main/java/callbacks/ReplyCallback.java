package callbacks;

import calls.CallResult;

import io.flutter.plugin.common.MethodChannel.Result;

/**
 * A remote call's answer to the Dart call: kind 2 is the success of a command, 1 a failed play,
 * 3 a failed command, 4 a failed queue.
 */
public final class ReplyCallback implements CallResult.ResultCallback, CallResult.ErrorCallback {
    private final Result result;
    private final int kind;

    public ReplyCallback(Result result, int kind) {
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void onResult(Object data) {
        result.success(null);
    }

    @Override
    public void onError(Throwable error) {
        result.error(kind == 1 ? "PLAY_FAILED" : kind == 4 ? "QUEUE_FAILED" : "COMMAND_FAILED", error.getMessage(), null);
    }
}
