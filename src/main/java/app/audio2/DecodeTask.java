/*
 * Runs one of two jobs, chosen by the constructor used. In mode 0 it decodes a byte array with
 * AudioDecodePlugin.decodeToMono. It then posts either an error reply or a ResultMessage through
 * the plugin's mainHandler. In mode 1 it is posted by LoadTask and answers the Flutter Result with
 * the load error or a map of frames, sampleRate and channels. The fields source and data change
 * type with the mode, and run casts them to match it.
 */
package app.audio2;

import app.callback.ResultMessage;
import io.flutter.plugin.common.MethodChannel.Result;
import kotlin.collections.MapsKt;
import app.runtime.ErrorInfo;
import app.runtime.TrackInfo;
import kotlin.Pair;
import java.io.Serializable;

public final class DecodeTask implements Runnable {
    /**
     * Only 0 or 1, fixed by the constructor; it picks the casts used in run.
     */
    public final int mode;

    // AudioDecodePlugin in mode 0 (decodeToMono), ErrorInfo in mode 1 (decodeToFile)
    public final Object source;

    public final Result result;
    /**
     * A byte[] in mode 0 and a TrackInfo in mode 1.
     */
    public final Serializable data;
    public final int sampleRate;

    /** Mode 0: decodeToMono async decode. */
    public DecodeTask(AudioDecodePlugin plugin, byte[] bytes, int sampleRate, Result result) {
        this.mode = 0;
        this.source = plugin;
        this.data = bytes;
        this.sampleRate = sampleRate;
        this.result = result;
    }

    /** Mode 1: decodeToFile result callback. */
    public DecodeTask(ErrorInfo holder, Result result, TrackInfo track, int sampleRate) {
        this.mode = 1;
        this.source = holder;
        this.result = result;
        this.data = track;
        this.sampleRate = sampleRate;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> {
                SampleBuffer buf = null;
                // A decode failure is answered with its message; otherwise a ResultMessage is
                // posted, so the result always gets a reply.
                try {
                    buf = AudioDecodePlugin.decodeToMono((byte[]) data, sampleRate);
                } catch (Throwable error) {
                    // Falls back to the exception's simple class name, so result.error never gets
                    // a null message.
                    String message = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
                    ((AudioDecodePlugin) source).mainHandler.post(() -> result.error("DECODE_FAILED", message, null));
                    // Returning here keeps the success ResultMessage below from also being posted.
                    return;
                }
                ((AudioDecodePlugin) source).mainHandler.post(new ResultMessage(buf, result, sampleRate));
            }
            case 1 -> {
                var track = (TrackInfo) data;
                var loadErr = ((ErrorInfo) source).message;
                // LoadTask sets message only when decodeToFile threw, so non-null means failure.
                if (loadErr != null) {
                    result.error("DECODE_FAILED", loadErr, null);
                } else {
                    // channels is reported as 2 whatever the input was.
                    result.success(MapsKt.mapOf(
                            new Pair<>("frames", track.frames),
                            new Pair<>("sampleRate", sampleRate),
                            new Pair<>("channels", 2)));
                }
            }
        }
    }
}
