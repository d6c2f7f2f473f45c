package app.audio2;

import io.flutter.plugin.common.MethodChannel.Result;
import app.runtime.ErrorInfo;
import app.runtime.TrackInfo;

public final class LoadTask implements Runnable {
    public final AudioDecodePlugin decoder;
    public final String path;
    public final String format;
    public final int track;
    public final Result callback;

    public LoadTask(AudioDecodePlugin decoder, String path, String format, int track, Result callback) {
        this.decoder = decoder;
        this.path = path;
        this.format = format;
        this.track = track;
        this.callback = callback;
    }

    @Override
    public void run() {
        var decoder = this.decoder;
        var path = this.path;
        var format = this.format;
        var track = this.track;
        var result = new TrackInfo();
        var err = new ErrorInfo();
        try {
            // The decode runs on the thread calling run; only the outcome is posted to the main
            // handler.
            result.frames = decoder.decodeToFile(track, path, format);
        } catch (Throwable ex) {
            // getMessage can be null, so the class name stands in; DecodeTask treats a non-null
            // message as failure.
            var msg = ex.getMessage();
            err.message = msg != null ? msg : ex.getClass().getSimpleName();
        }
        decoder.mainHandler.post(new DecodeTask(err, callback, result, track));
    }
}
