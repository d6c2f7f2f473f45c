/*
 * Tests the audio decode channel and two helpers it uses. WAV bytes built in memory are decoded to
 * mono samples or to a PCM file, and a served content URI is read back byte for byte.
 * ResamplingWriter is checked for giving the same output whether fed whole or in chunks, and
 * downmixToStereo is checked on one- and six-channel input. Channel calls go through the activity
 * made for each test instance and wait for their answer by polling.
 */
package net.pbrowne.spinjam_app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.net.Uri;
import android.os.Looper;
import app.audio2.AudioDecodePlugin;
import app.audio2.ResamplingWriter;
import io.flutter.plugin.common.MethodChannel;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioDecodeTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** A 16-bit WAV file's bytes: a ramp, the same value on every channel. */
    private static byte[] wav(int rate, int channels, int frames) {
        // Fills the 44-byte header in little-endian order: the RIFF size is 36 plus the data
        // bytes, the format chunk is 16 bytes of PCM format 1, the byte rate is rate times
        // channels times 2 and the block align is channels times 2, for 16-bit samples.
        ByteBuffer b = ByteBuffer.allocate(44 + frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x46464952).putInt(36 + frames * channels * 2).putInt(0x45564157).putInt(0x20746d66).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).putInt(0x61746164).putInt(frames * channels * 2);
        // i / channels is the frame number, so every channel of a frame gets the same value, and
        // the ramp wraps at 2000; for stereo, samples 0 to 3 are 0, 0, 1, 1.
        for (int i = 0; i < frames * channels; i++) b.putShort((short) (i / channels % 2000));
        return b.array();
    }

    /**
     * Answers are a value, an error code or "notImplemented"; a null success cannot be told from
     * no answer and waits out the loop, up to 2000 rounds of 5 ms.
     */
    private Object call(String method, Map<String, Object> args) throws Exception {
        Object[] reply = {null};
        activity.getFlutterEngine().getDartExecutor().invokeMethod("spinjam/audio_decode", method, args,
                new MethodChannel.Result() {
                    public void success(Object r) { reply[0] = r; }
                    public void error(String code, String msg, Object d) { reply[0] = code; }
                    public void notImplemented() { reply[0] = "notImplemented"; }
                });
        for (int i = 0; i < 2000 && reply[0] == null; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reply[0];
    }

    @Test
    public void decodeToMonoPcm() throws Exception {
        // One second of stereo at 44100 Hz asked for at 22050 Hz gives 22050 mono samples and a
        // duration of 1.0.
        Map<?, ?> r = (Map<?, ?>) call("decodeToMonoPcm", Map.of("bytes", wav(44100, 2, 44100), "sampleRate", 22050));
        assertEquals(22050, ((float[]) r.get("samples")).length);
        assertEquals(1.0, (Double) r.get("duration"), 1e-9);
    }

    @Test
    public void decodeToPcmFile() throws Exception {
        File in = File.createTempFile("decode", ".wav"), out = new File(in.getPath() + ".pcm");
        // 4410 frames at 44100 Hz is 0.1 s, which at 48000 Hz comes to 4800 frames, give or take
        // 2.
        Files.write(in.toPath(), wav(44100, 2, 4410));
        Map<?, ?> r = (Map<?, ?>) call("decodeToPcmFile", Map.of("uri", "file://" + in.getPath(), "outPath", out.getPath(), "sampleRate", 48000));
        long frames = (Long) r.get("frames");
        assertEquals(4800, frames, 2);
        // Each frame in the file is two channels of 2 bytes, so the file holds frames times 4
        // bytes.
        assertEquals(frames * 4, out.length());
        assertEquals(2, r.get("channels"));
    }

    @Test
    public void readUriBytes() throws Exception {
        File f = File.createTempFile("doc", ".wav");
        Files.write(f.toPath(), wav(8000, 1, 100));
        // Makes the content URI resolve to the temp file, so the plugin's read can be compared
        // with the file's bytes.
        DocumentStore.serve(Uri.parse("content://test.docs/1"), f.getPath(), null);
        assertArrayEquals(Files.readAllBytes(f.toPath()), (byte[]) call("readUriBytes", Map.of("uri", "content://test.docs/1")));
    }

    @Test
    public void resamplingCarriesOverBetweenChunks() throws Exception {
        float[] ramp = new float[2000];
        // A ramp from 0 up to just under 0.5, smooth enough that chunked and whole resampling
        // should agree.
        for (int i = 0; i < ramp.length; i++) ramp[i] = i / 4000f;
        ByteArrayOutputStream whole = new ByteArrayOutputStream(), split = new ByteArrayOutputStream();
        BufferedOutputStream a = new BufferedOutputStream(whole), b = new BufferedOutputStream(split);
        // n starts as the count from writing all 2000 samples at once with one writer.
        int n = new ResamplingWriter(44100, 48000).write(ramp, a);
        ResamplingWriter w = new ResamplingWriter(44100, 48000);
        // A second writer gets the same samples as two halves; its two counts must add up to the
        // first, leaving n at 0, and the samples must then match within 1.
        n -= w.write(java.util.Arrays.copyOf(ramp, 1000), b) + w.write(java.util.Arrays.copyOfRange(ramp, 1000, 2000), b);
        // Both buffers are flushed before their bytes are read.
        a.flush();
        b.flush();
        assertEquals(0, n);
        short[] x = shorts(whole.toByteArray()), y = shorts(split.toByteArray());
        for (int i = 0; i < x.length; i++) assertEquals(x[i], y[i], 1);
    }

    private static short[] shorts(byte[] bytes) {
        // Reads the bytes as little-endian 16-bit samples, dropping an odd last byte.
        short[] s = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }

    @Test
    public void downmixOfOneAndSixChannels() {
        // Two mono samples in native order; 16384 and -8192 are 0.5 and -0.25 of full scale, and
        // each appears on both left and right. flip readies the buffer for reading.
        ByteBuffer mono = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putShort((short) 16384).putShort((short) -8192);
        assertArrayEquals(new float[]{0.5f, 0.5f, -0.25f, -0.25f},
                AudioDecodePlugin.downmixToStereo(1, mono.flip(), AudioFormat.ENCODING_PCM_16BIT), 1e-6f);
        // One frame of six float channels folds down to a single stereo pair.
        ByteBuffer six = ByteBuffer.allocate(24).order(ByteOrder.nativeOrder());
        for (float v : new float[]{0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f}) six.putFloat(v);
        assertArrayEquals(new float[]{0.3f, 0.4f},
                AudioDecodePlugin.downmixToStereo(6, six.flip(), AudioFormat.ENCODING_PCM_FLOAT), 1e-6f);
    }
}
