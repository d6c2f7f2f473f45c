// Stand-in for the device's MediaExtractor under Robolectric (a shadow, registered in
// src/test/resources/robolectric.properties): a 16-bit PCM WAV file, read from a path or from a
// content:// or file:// Uri, is one audio/raw track at the file's own rate and channel count; other
// bytes fail as the device's extractor does. Robolectric's MediaCodec then decodes audio/raw with
// its pass-through codec, which hands the samples on unchanged.
package device.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class ShadowWavExtractor {
    private MediaFormat format;
    private byte[] data = new byte[0];
    private int rate = 1, frameBytes = 2, position, lastRead;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) { read(in); }
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) { read(in); }
    }

    private void read(InputStream in) throws IOException {
        byte[] file = in.readAllBytes();
        ByteBuffer b = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        // "RIFF" .... "WAVE", then chunks: "fmt " (format, channels, rate, ..., bits) and "data".
        if (file.length < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) {
            throw new IOException("Failed to instantiate extractor.");
        }
        int channels = 0, bits = 0;
        for (int at = 12; at + 8 <= file.length; ) {
            int id = b.getInt(at), size = b.getInt(at + 4), body = at + 8;
            if (id == 0x20746d66) {
                channels = b.getShort(body + 2);
                rate = b.getInt(body + 4);
                bits = b.getShort(body + 14);
            } else if (id == 0x61746164 && channels > 0 && bits == 16) {
                data = Arrays.copyOfRange(file, body, Math.min(file.length, body + size));
                frameBytes = channels * 2;
                format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels);
                format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            }
            at = body + size + (size & 1);
        }
    }

    @Implementation
    protected int getTrackCount() {
        return format == null ? 0 : 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        if (format == null || index != 0) throw new IllegalArgumentException("no track " + index);
        return format;
    }

    /** Whole frames, as many as the buffer takes from offset on. */
    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (position >= data.length) return -1;
        lastRead = Math.min(buffer.capacity() - offset, data.length - position) / frameBytes * frameBytes;
        buffer.position(offset);
        buffer.put(data, position, lastRead);
        return lastRead;
    }

    @Implementation
    protected long getSampleTime() {
        return position >= data.length ? -1 : (long) (position / frameBytes) * 1_000_000L / rate;
    }

    @Implementation
    protected boolean advance() {
        position += lastRead;
        lastRead = 0;
        return position < data.length;
    }
}
