/*
 * Calls decodeToFile on the plugin with the given rate and paths, recording either the frame count
 * or the failure message. It then posts a mode-1 DecodeTask to the plugin's mainHandler, which
 * replies through callback.
 */
package app.audio2;

import io.flutter.plugin.common.MethodChannel.Result;
import app.runtime.ErrorInfo;
import app.runtime.TrackInfo;

public final class LoadTask implements Runnable {
    public final AudioDecodePlugin decoder;
    public final String path;
    public final String outPath;
    public final int sampleRate;
    public final Result callback;

    public LoadTask(AudioDecodePlugin decoder, String path, String outPath, int sampleRate, Result callback) {
        this.decoder = decoder;
        this.path = path;
        this.outPath = outPath;
        this.sampleRate = sampleRate;
        this.callback = callback;
    }

    @Override
    public void run() {
        var result = new TrackInfo();
        var err = new ErrorInfo();
        try {
            result.frames = decoder.decodeToFile(sampleRate, path, outPath);
        } catch (Throwable ex) {
            var msg = ex.getMessage();
            // Uses the class name when the exception has no message, so a failure always leaves a
            // non-null message.
            err.message = msg != null ? msg : ex.getClass().getSimpleName();
        }
        // Posted on both success and failure, so callback always gets a reply.
        decoder.mainHandler.post(new DecodeTask(err, callback, result, sampleRate));
    }
}
