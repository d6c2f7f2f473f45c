/*
 * Holds the samples and duration that decodeToMono returns.
 */
package app.audio2;

public final class SampleBuffer {
    public final float[] samples;
    public final double duration;

    public SampleBuffer(float[] samples, double duration) {
        this.samples = samples;
        this.duration = duration;
    }
}
