/*
 * Each start command turns the screen capture consent into a playback recording. The service goes
 * foreground with the media projection type and tears down any earlier capture. It then builds a
 * MediaProjection from the resultCode and data extras and records media, game and unknown usage
 * into an AudioCapture. Success is reported through bridge.started. On failure the partial state
 * is torn down, an error goes out through CallbackRouter(1), and the service stops itself. The
 * projection, its stop callback and the capture are shared with shutdown, which onDestroy also
 * calls.
 */
package net.pbrowne.spinjam_app;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.audio2.AudioCapture;
import app.audio2.CallbackRouter;
import app.audio2.ProjectionStopCallback;

import callbacks.CaptureSink;

/**
 * Foreground service that records the device's playback (Android 10+) through the media projection
 * that the user consented to. PCM and errors go to the plugin through {@link #bridge}.
 */
public class LiveCaptureService extends Service {
    /** The plugin's sink while an internal capture runs; null when nobody listens. */
    public static volatile CaptureSink bridge;

    private MediaProjection projection;
    private ProjectionStopCallback stopCallback;
    private AudioCapture capture;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Going foreground with the media projection type comes before getMediaProjection, because
        // the platform expects a projection to be obtained from a running foreground service of
        // that type.
        startForeground(2, LiveMicService.notification(this, "Capturing playback"),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        // A repeated start would otherwise leave the earlier projection and recorder running.
        // Passing false keeps the plugin from being told that capture stopped.
        shutdown(false);
        try {
            MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
            // A missing resultCode extra reads as 0. When the consent did not grant a projection,
            // null comes back and is turned into an exception on the next line.
            projection = manager.getMediaProjection(intent.getIntExtra("resultCode", 0),
                    (Intent) intent.getParcelableExtra("data"));
            if (projection == null) throw new IllegalStateException("media projection refused");
            stopCallback = new ProjectionStopCallback(this);
            projection.registerCallback(stopCallback, new Handler(Looper.getMainLooper()));
            AudioPlaybackCaptureConfiguration config =
                    new AudioPlaybackCaptureConfiguration.Builder(projection)
                            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                            .addMatchingUsage(AudioAttributes.USAGE_GAME)
                            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                            .build();
            // the same 16 kHz mono PCM16 as the microphone
            AudioRecord recorder = new AudioRecord.Builder()
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(16000)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .build())
                    .setAudioPlaybackCaptureConfig(config)
                    .build();
            capture = new AudioCapture(recorder, new CallbackRouter(0), new CallbackRouter(1));
            capture.start();
        } catch (RuntimeException error) {
            // This releases whatever was built before the throw. For example, if the AudioRecord
            // build fails, the projection is already registered and is stopped here.
            shutdown(false);
            // reaches the plugin's failInternal as CAPTURE_FAILED
            new CallbackRouter(1).invoke(String.valueOf(error.getMessage()));
            stopSelf();
            // With START_NOT_STICKY the system does not restart the service with a null intent,
            // which the extras reads above could not handle.
            return START_NOT_STICKY;
        }
        // bridge is volatile and can be cleared at any time, so it is read once and the local copy
        // is both null-checked and used.
        CaptureSink sink = bridge;
        if (sink != null) sink.started();
        return START_NOT_STICKY;
    }

    /** Ends the capture and the projection; with notify the plugin hears that capture stopped. */
    public void shutdown(boolean notify) {
        // Each field is cleared before it is stopped, so a second call (for example onDestroy
        // after stopSelf) finds nothing left and stops nothing twice.
        AudioCapture c = capture;
        capture = null;
        if (c != null) c.stop();
        MediaProjection p = projection;
        projection = null;
        if (p != null) {
            p.unregisterCallback(stopCallback);
            p.stop();
        }
        CaptureSink sink = bridge;
        if (notify && sink != null) sink.stopped();
    }

    @Override
    public void onDestroy() {
        shutdown(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
