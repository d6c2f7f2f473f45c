/*
 * Keeps state across write calls so that consecutive chunks join into one stream. position carries
 * the fractional read offset over to the next chunk. prevL and prevR hold the last frame of the
 * previous chunk. The output byte buffer is reused and replaced only when a chunk needs more room.
 * Chunks must be written in stream order.
 */
package app.audio2;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Converts interleaved stereo float samples to 16-bit little-endian PCM, resampling linearly by the input/output rate ratio. */
public final class ResamplingWriter {
    public double position = 0;
    public final double ratio;
    public final boolean identity;
    public float prevL, prevR;
    public boolean started;
    public byte[] buffer = new byte[0];

    public ResamplingWriter(int inRate, int outRate) {
        // Input frames advanced per output frame; for example 44100 to 48000 gives 0.91875.
        this.ratio = (double) inRate / outRate;
        this.identity = inRate == outRate;
    }

    public static short toPcm16s(float v) {
        // For example 1.0 becomes 32767, while -1.5 gives -49150 and is clamped to -32768.
        int i = Math.round(v * 32767.0f);
        return (short) (i > 32767 ? 32767 : i < -32768 ? -32768 : i);
    }

    public int write(float[] samples, BufferedOutputStream out) throws IOException {
        int inFrames = samples.length / 2;
        if (inFrames == 0) return 0;

        if (!started) {
            // Seeds the carried frame; position starts at 0, so the first chunk never reads it.
            prevL = samples[0]; prevR = samples[1];
            started = true;
        }

        double r = ratio;
        boolean id = identity;
        // The estimated output frame count plus 4 frames of slack; each frame takes 4 bytes.
        int est = id ? inFrames : (int)(inFrames / r) + 4;
        int needed = est * 4; // stereo * 2 bytes
        if (buffer.length < needed) buffer = new byte[needed];

        ByteBuffer bb = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        int count = 0;

        if (id) {
            for (int i = 0; i < inFrames; i++) {
                bb.putShort(toPcm16s(samples[i * 2])); bb.putShort(toPcm16s(samples[i * 2 + 1]));
                count++;
            }
        } else {
            // Stops one frame short because interpolation reads idx+1; the rest of that span is
            // covered on the next call.
            while (position < inFrames - 1) {
                int idx = (int) Math.floor(position);
                float frac = (float) (position - idx);
                // A negative position left over from the last chunk gives idx -1, which
                // interpolates from the previous chunk's last frame.
                float l0 = idx < 0 ? prevL : samples[idx * 2];
                float r0 = idx < 0 ? prevR : samples[idx * 2 + 1];
                float l1 = samples[(idx + 1) * 2];
                float r1 = samples[(idx + 1) * 2 + 1];
                bb.putShort(toPcm16s(l0 + (l1 - l0) * frac));
                bb.putShort(toPcm16s(r0 + (r1 - r0) * frac));
                count++;
                position += r;
            }
            // Rebases position onto the next chunk; it ends in [-1, r-1), e.g. [-1, -0.08125) for
            // ratio 0.91875.
            position -= inFrames;
        }

        prevL = samples[(inFrames - 1) * 2];
        prevR = samples[(inFrames - 1) * 2 + 1];

        out.write(buffer, 0, count * 4);
        return count;
    }
}
