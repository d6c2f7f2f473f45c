/*
 * Runs background work chosen by kind. Kind 10 invokes its target as a Kotlin Function0. Kind 11
 * drives an AudioCapture. It reads PCM from the capture's recorder while isRecording holds, hands
 * each chunk to dataSink and failures to errorSink, and then stops and releases the recorder. Any
 * other kind does nothing.
 */
package app.network;

import app.audio2.AudioCapture;

import java.util.Arrays;

import kotlin.jvm.functions.Function0;

/** Background work, selected by kind: 10 runs an import task's Function0, 11 is AudioCapture's read loop. */
public final class CallbackRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public CallbackRunnable(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 10:
                ((Function0<?>) target).invoke();
                break;
            case 11: {
                // AudioCapture's read loop: 100 ms chunks of 16 kHz mono PCM16 while recording
                AudioCapture capture = (AudioCapture) target;
                // At 16000 samples a second and 2 bytes per sample, 100 ms is 16000 × 2 × 0.1 =
                // 3200 bytes.
                byte[] buffer = new byte[3200];
                try {
                    // isRecording is checked once per pass, so after another thread clears it the
                    // loop ends when the current read returns.
                    while (capture.isRecording) {
                        int n = capture.recorder.read(buffer, 0, buffer.length);
                        // A negative count is an AudioRecord error code rather than a length, so
                        // it is reported and reading stops.
                        if (n < 0) {
                            capture.errorSink.invoke("AudioRecord.read failed: " + n);
                            break;
                        }
                        // The chunk is copied to exactly n bytes because the buffer is overwritten
                        // on the next read. An empty read sends nothing.
                        if (n > 0) capture.dataSink.invoke(Arrays.copyOf(buffer, n));
                    }
                } catch (RuntimeException error) {
                    capture.errorSink.invoke(String.valueOf(error.getMessage()));
                } finally {
                    // stop can throw when the recorder is not recording, so it is guarded. That
                    // keeps release always reached, and once released the recorder cannot be used
                    // again.
                    try {
                        capture.recorder.stop();
                    } catch (IllegalStateException ignored) {
                        // never started or already stopped
                    }
                    capture.recorder.release();
                }
                return;
            }
        }
    }
}
