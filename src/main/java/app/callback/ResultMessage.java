package app.callback;

import app.audio2.SampleBuffer;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;

/** Answers a mono decode on the main thread: its samples, their rate and duration, or an error when nothing decoded. */
public final class ResultMessage implements Runnable {
    public final SampleBuffer buffer;
    public final MethodChannel.Result result;
    public final int sampleRate;

    public ResultMessage(SampleBuffer buffer, MethodChannel.Result result, int sampleRate) {
        this.buffer = buffer;
        this.result = result;
        this.sampleRate = sampleRate;
    }

    @Override
    public void run() {
        if (buffer == null) {
            result.error("DECODE_FAILED", "no audio decoded", null);
            return;
        }
        result.success(MapsKt.mapOf(
                new Pair<>("samples", buffer.samples),
                new Pair<>("sampleRate", sampleRate),
                new Pair<>("duration", buffer.duration)));
    }
}
