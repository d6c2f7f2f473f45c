/*
 * Bridges Flutter to Android audio capture: control calls arrive on a method channel and PCM
 * packets leave on an event channel. Dart first calls requestAccess, which gathers RECORD_AUDIO
 * and, for internal capture, media projection consent through the permission and activity result
 * listeners; the granted projection consent is stored for start. Microphone capture runs an
 * AudioRecord in the plugin and answers start at once. Internal capture hands the consent to
 * LiveCaptureService and answers later, through the capture sink, a failure or a five-second
 * timeout. Every start, stop, cancel and engine detach first goes through stopCapture, the shared
 * teardown.
 */
package app.audio2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import callbacks.CaptureSink;

import consent.ProjectionConsent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import net.pbrowne.spinjam_app.LiveCaptureService;
import net.pbrowne.spinjam_app.LiveMicService;

/**
 * Live audio capture for Flutter: control calls on {@code net.example.spinjam/live_audio},
 * PCM packets on {@code .../pcm}. Sources are the microphone and, from Android 10,
 * internal playback through a media projection.
 */
public final class LiveAudioPlugin implements EventChannel.StreamHandler, MethodChannel.MethodCallHandler,
        PluginRegistry.RequestPermissionsResultListener, PluginRegistry.ActivityResultListener, FlutterPlugin, ActivityAware {
    /**
     * Bound to the main looper; capture callbacks post their work to it, and the internal start
     * timeout is scheduled on it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public Context context;
    public Activity activity;
    public ActivityPluginBinding activityBinding;
    public MethodChannel channel;
    public EventChannel eventChannel;
    /**
     * Set while Dart listens on the PCM channel, null otherwise.
     */
    public EventChannel.EventSink eventSink;

    /** current consent request; answered exactly once */
    public MethodChannel.Result pendingResult;
    /**
     * Whether the pending request is for internal capture; read when the permission answer
     * arrives, to decide whether the projection dialog follows.
     */
    public boolean internalRequested;

    /**
     * Set only by a granted projection dialog and cleared by startInternal, so each consent serves
     * one internal start.
     */
    public ProjectionConsent projectionConsent;

    /** at most one source records; whatever starts ends the other */
    public AudioCapture micCapture;
    /**
     * The start call of an internal capture, held until it is answered; stopCapture and
     * failInternal clear it before answering, so it is answered once.
     */
    public MethodChannel.Result internalResult;
    /**
     * Tells stopCapture which service to stop; NONE when nothing runs.
     */
    public AudioSource captureSource = AudioSource.NONE;

    /** posted while an internal capture is starting */
    public final ServiceRunnable captureTimeout = new ServiceRunnable(this, 0);

    /** registered on {@link LiveCaptureService#bridge} while an internal capture runs */
    public final CaptureSink captureSink = new CaptureSink(this, 3);

    @Override
    public final void onAttachedToEngine(FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        // control calls on a method channel, PCM packets on an event channel
        channel = new MethodChannel(binding.getBinaryMessenger(), "net.example.spinjam/live_audio");
        channel.setMethodCallHandler(this);
        eventChannel = new EventChannel(binding.getBinaryMessenger(), "net.example.spinjam/live_audio/pcm");
        eventChannel.setStreamHandler(this);
    }

    @Override
    public final void onDetachedFromEngine(FlutterPluginBinding binding) {
        // the engine is going away: stop any capture before releasing the channels
        stopCapture();
        // Removing the handlers keeps further channel traffic from reaching this instance.
        channel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
        eventSink = null;
        context = null;
    }

    // Event channel handler

    @Override
    public final void onListen(EventChannel.EventSink events) {
        eventSink = events;
    }

    @Override
    public final void onCancel() {
        eventSink = null;
        // With no listener the packets have nowhere to go, so the capture stops too.
        stopCapture();
    }

    // Control-channel handler

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Null when the call carries no source; equals on the literal is then false, so
        // requestAccess and start answer BAD_ARGS with unknown source null.
        String source = (String) call.argument("source");
        switch ((String) call.method) {
            case "isSupported":
                // Internal capture needs API 29, Android 10; any other source, including a missing
                // one, answers false.
                result.success("microphone".equals(source)
                        || ("internal".equals(source) && Build.VERSION.SDK_INT >= 29));
                break;
            case "requestAccess":
                if ("microphone".equals(source)) requestAccess(result, false);
                else if ("internal".equals(source)) requestAccess(result, true);
                else result.error("BAD_ARGS", "unknown source " + source, null);
                break;
            case "start":
                if ("microphone".equals(source)) startMicrophone(result);
                else if ("internal".equals(source)) startInternal(result);
                else result.error("BAD_ARGS", "unknown source " + source, null);
                break;
            case "stop":
                // idempotent: completes even with nothing running.
                stopCapture();
                result.success(null);
                break;
            case "outputLatency":
                // Null when the latency cannot be read.
                result.success(outputLatencySeconds());
                break;
            default:
                result.notImplemented();
        }
    }

    // Permission and consent

    // RECORD_AUDIO, and from API 33 POST_NOTIFICATIONS in the same prompt.
    private static final int MIC_PERMISSION_REQUEST = 19522;
    /**
     * Distinct request codes let the result listeners pick out their own answers and pass others
     * on by returning false.
     */
    private static final int PROJECTION_REQUEST = 19521;

    /**
     * At most one consent request at a time. A new request replaces the old one,
     * which is answered with false. The answer arrives through the permission or
     * activity result.
     */
    public final void requestAccess(MethodChannel.Result result, boolean internal) {
        // The permission prompt and the projection dialog both need an activity.
        if (activity == null) {
            result.error("NO_ACTIVITY", "No attached activity", null);
            return;
        }
        if (internal && Build.VERSION.SDK_INT < 29) {
            result.success(false);
            return;
        }
        // A previous request still waiting is answered false before it is replaced.
        if (pendingResult != null) pendingResult.success(false);
        pendingResult = result;
        internalRequested = internal;
        // Example: an internal request on API 30 without RECORD_AUDIO opens the permission prompt
        // here; onRequestPermissionsResult then opens the projection dialog, and onActivityResult
        // answers. A microphone request with RECORD_AUDIO already granted is answered true at
        // once.
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ArrayList<String> permissions =
                    new ArrayList<>(Arrays.asList(Manifest.permission.RECORD_AUDIO));
            // POST_NOTIFICATIONS exists from API 33 and is added only while it is not yet granted.
            if (Build.VERSION.SDK_INT >= 33
                    && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS);
            }
            activity.requestPermissions(permissions.toArray(new String[0]),
                    MIC_PERMISSION_REQUEST);
            return;
        }
        if (internal) {
            MediaProjectionManager manager =
                    activity.getSystemService(MediaProjectionManager.class);
            // getSystemService can return null; the request is then answered false.
            if (manager == null) {
                resolvePermission(false);
                return;
            }
            activity.startActivityForResult(manager.createScreenCaptureIntent(),
                    PROJECTION_REQUEST);
        } else {
            resolvePermission(true);
        }
    }

    public final void resolvePermission(boolean granted) {
        // pendingResult is cleared before answering, so a request is answered once, and a call
        // with nothing pending does nothing.
        MethodChannel.Result result = pendingResult;
        if (result == null) return;
        pendingResult = null;
        result.success(granted);
    }

    /** Result of the screen capture consent dialog. */
    @Override
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PROJECTION_REQUEST) return false;
        // A result that arrives with no request waiting is still consumed, so it is not passed to
        // other listeners.
        if (pendingResult == null) return true;
        // Both RESULT_OK and an Intent are needed, because the Intent is what the capture service
        // is later started with.
        boolean granted = resultCode == Activity.RESULT_OK && data != null;
        if (granted) {
            ProjectionConsent consent = new ProjectionConsent();
            consent.resultCode = resultCode;
            consent.data = data;
            projectionConsent = consent;
        } else {
            // A refusal also drops an earlier consent that was not yet used.
            projectionConsent = null;
        }
        resolvePermission(granted);
        return true;
    }

    /**
     * Result of the RECORD_AUDIO request. For internal capture a granted permission
     * goes on to the screen capture consent dialog.
     */
    @Override
    public final boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != MIC_PERMISSION_REQUEST) return false;
        if (pendingResult == null) return true;
        // Looked up by name because the array can hold two permissions; an absent entry, as with
        // empty arrays, gives -1 and counts as a refusal.
        int record = Arrays.asList(permissions).indexOf(Manifest.permission.RECORD_AUDIO);
        boolean granted = record >= 0 && record < grantResults.length
                && grantResults[record] == PackageManager.PERMISSION_GRANTED;
        // POST_NOTIFICATIONS does not gate the answer.
        Activity attached = activity;
        // The projection dialog needs an attached activity, read once into a local so the check
        // and its use see the same one.
        if (granted && internalRequested && attached != null) {
            MediaProjectionManager manager =
                    attached.getSystemService(MediaProjectionManager.class);
            if (manager == null) { resolvePermission(false); return true; }
            attached.startActivityForResult(manager.createScreenCaptureIntent(),
                    PROJECTION_REQUEST);
        } else {
            resolvePermission(granted);
        }
        return true;
    }

    // Starting

    private void startMicrophone(MethodChannel.Result result) {
        Context ctx = context;
        if (ctx == null) {
            result.error("NO_CONTEXT", "plugin is detached from the engine", null);
            return;
        }
        // Any running capture ends first, even when this start then fails, so at most one source
        // records.
        stopCapture();
        if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            result.error("NO_CONSENT", "RECORD_AUDIO not granted", null);
            return;
        }
        // getMinBufferSize returns a negative error code for an unsupported configuration, caught
        // by the check below.
        int minBuffer = AudioRecord.getMinBufferSize(16000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minBuffer <= 0) {
            result.error("CAPTURE_FAILED", "16 kHz mono PCM16 is not supported", null);
            return;
        }
        AudioRecord recorder;
        try {
            // The buffer is four minimum buffers but at least 6400 bytes, which is 3200 16-bit
            // samples or 200 ms at 16 kHz mono; a minimum of 1280 bytes gives 5120, raised to
            // 6400.
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    16000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer * 4, 3200 * 2));
        } catch (Exception error) {
            result.error("CAPTURE_FAILED", error.getMessage(), null);
            return;
        }
        // A recorder that failed to initialize is released here, since nothing else holds it.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            result.error("CAPTURE_FAILED", "AudioRecord failed to initialize", null);
            return;
        }
        AudioCapture capture = new AudioCapture(recorder,
                new ValueSink(this, 0), new ValueSink(this, 1));
        try {
            capture.start();
        } catch (IllegalStateException error) {
            // The capture that failed to start is stopped before the error, and micCapture stays
            // null.
            capture.stop();
            result.error("CAPTURE_FAILED", error.getMessage(), null);
            return;
        }
        // Set only after a successful start, so stopCapture knows to stop the microphone and
        // LiveMicService.
        micCapture = capture;
        captureSource = AudioSource.MIC;
        // below Android 8 no microphone service runs and capture stays in the activity
        if (Build.VERSION.SDK_INT < 26) {
            Log.i("LiveAudioPlugin", "no microphone service below Android 8, " +
                    "capture stays in the activity");
        } else {
            // startForegroundService exists only from API 26, which is why older versions skip the
            // service.
            try {
                ctx.startForegroundService(
                        new Intent(ctx, LiveMicService.class)
                                .setAction("net.example.spinjam.live.MIC_START"));
            } catch (Exception error) {
                // the capture runs regardless of the service
                Log.w("LiveAudioPlugin",
                        "microphone service did not start, capture stays in the activity",
                        error);
            }
        }
        // Unlike internal capture, microphone start is answered right away.
        result.success(null);
    }

    /** The result is answered later, through the capture sink or a failure. */
    private void startInternal(MethodChannel.Result result) {
        Context ctx = context;
        if (ctx == null) {
            result.error("NO_CONTEXT", "plugin is detached from the engine", null);
            return;
        }
        stopCapture();
        if (Build.VERSION.SDK_INT < 29) {
            result.error("UNSUPPORTED", "internal capture needs Android 10", null);
            return;
        }
        ProjectionConsent consent = projectionConsent;
        // Both a stored projection consent and RECORD_AUDIO are required; either one missing
        // answers NO_CONSENT.
        if (consent == null
                || ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            result.error("NO_CONSENT", "call requestAccess(internal) first", null);
            return;
        }
        projectionConsent = null; // single use

        // The result is held and the sink put on the bridge before the service starts, so
        // callbacks that read the bridge find this plugin from their first call.
        internalResult = result;
        captureSource = AudioSource.INTERNAL;
        LiveCaptureService.bridge = captureSink;

        Intent intent = new Intent(ctx, LiveCaptureService.class)
                .setAction("net.example.spinjam.live.START")
                .putExtra("resultCode", consent.resultCode)
                .putExtra("data", (Intent) consent.data);
        try {
            ctx.startForegroundService(intent);
        } catch (Exception error) {
            // the service start can be refused
            String detail = error.getMessage();
            // failInternal clears internalResult before calling stopCapture, so this start is
            // answered CAPTURE_FAILED and not CAPTURE_STOPPED.
            failInternal("CAPTURE_FAILED",
                    detail != null ? detail : "service start refused");
            return;
        }
        // Scheduled only once the service start was accepted; stopCapture and failInternal remove
        // it.
        mainHandler.postDelayed(captureTimeout, 5000);
    }

    // Teardown

    public final void stopCapture() {
        // Every step checks or clears its own state, so a second call finds nothing left to do.
        mainHandler.removeCallbacks(captureTimeout);
        // Nor a start that is still waiting: it is answered here, once.
        MethodChannel.Result waiting = internalResult;
        internalResult = null;
        if (waiting != null) waiting.error("CAPTURE_STOPPED", "capture stopped before it started", null);
        if (micCapture != null) micCapture.stop();
        micCapture = null;
        // Which service to stop follows captureSource, which the start methods set only after
        // their checks pass.
        if (captureSource == AudioSource.MIC && context != null)
            context.stopService(new Intent(context, LiveMicService.class));
        if (captureSource == AudioSource.INTERNAL) {
            // first detach, then stop
            LiveCaptureService.bridge = null;
            if (context != null)
                context.stopService(new Intent(context, LiveCaptureService.class));
        }
        // Reset last, after both service checks have read it.
        captureSource = AudioSource.NONE;
    }

    /**
     * Reads the hidden AudioManager.getOutputLatency through reflection, in seconds.
     * Null when it cannot be read or is not positive.
     */
    private Double outputLatencySeconds() {
        Double latency = null;
        try {
            Class<?> manager = AudioManager.class;

            // getMethod finds public methods only; a missing method, a detached context or a
            // failed call all land in the catch and give null.
            java.lang.reflect.Method getLatency =
                    manager.getMethod("getOutputLatency", int.class);
            Object value = getLatency.invoke(context.getSystemService(AudioManager.class), AudioManager.STREAM_MUSIC);
            if (value instanceof Integer) {
                int ms = (Integer) value;
                // Milliseconds to seconds: 45 becomes 0.045; zero or a negative value stays null.
                if (ms > 0) latency = ms / 1000.0;
            }
        } catch (Throwable ignored) {
            // unavailable: answered with null
        }
        return latency;
    }

    @Override
    public final void onAttachedToActivity(ActivityPluginBinding binding) {
        activityBinding = binding;
        ActivityPluginBinding attached = binding;
        activity = attached.getActivity();
        // Both listeners route this activity's results to the callbacks above.
        attached.addActivityResultListener(this);
        attached.addRequestPermissionsResultListener(this);
    }

    @Override
    public final void onDetachedFromActivityForConfigChanges() {
        // A configuration change keeps a pending consent request: its answer reaches the
        // recreated activity.
        MethodChannel.Result waiting = pendingResult;
        pendingResult = null;
        // pendingResult is cleared first so releaseActivity does not answer it false, then
        // restored for the recreated activity.
        releaseActivity();
        pendingResult = waiting;
    }

    @Override
    public final void onDetachedFromActivity() {
        releaseActivity();
    }

    @Override
    public final void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // The new binding is handled as a fresh attach, which registers the listeners again.
        onAttachedToActivity(binding);
    }

    /** no activity means no consent: a pending request is answered with false. */
    public final void releaseActivity() {
        if (pendingResult != null) pendingResult.success(false);
        pendingResult = null;
        // The null checks let this run when no activity was ever attached.
        if (activityBinding != null) activityBinding.removeActivityResultListener(this);
        if (activityBinding != null) activityBinding.removeRequestPermissionsResultListener(this);
        activityBinding = null;
        activity = null;
    }

    /** one failure path for the internal start */
    public final void failInternal(String code, String message) {
        // The timeout is removed even when no start is waiting.
        mainHandler.removeCallbacks(captureTimeout);
        MethodChannel.Result result = internalResult;
        // With no start waiting, nothing is stopped and nothing is answered.
        if (result == null) return;
        internalResult = null;
        stopCapture();
        result.error(code, message, null);
    }
}
