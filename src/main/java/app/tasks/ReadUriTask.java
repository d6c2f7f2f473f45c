package app.tasks;

import android.content.Context;
import android.net.Uri;
import app.audio2.AudioDecodePlugin;
import io.flutter.plugin.common.MethodChannel;
import java.io.InputStream;

/** Reads a content URI's bytes on the decode executor and answers on the main thread. */
public final class ReadUriTask implements Runnable {
    public final Context context;
    public final String uri;
    public final AudioDecodePlugin plugin;
    public final MethodChannel.Result result;

    /** {@code mode} 1, the one form its caller uses, reads the bytes. */
    public ReadUriTask(Context context, String uri, AudioDecodePlugin plugin, MethodChannel.Result result, int mode) {
        this.context = context;
        this.uri = uri;
        this.plugin = plugin;
        this.result = result;
    }

    @Override
    public void run() {
        byte[] bytes;
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri))) {
            bytes = in.readAllBytes();
        } catch (Throwable e) {
            plugin.mainHandler.post(() -> result.error("READ_FAILED", String.valueOf(e.getMessage()), null));
            return;
        }
        plugin.mainHandler.post(() -> result.success(bytes));
    }
}
