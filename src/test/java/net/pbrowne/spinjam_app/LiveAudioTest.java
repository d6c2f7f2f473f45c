/*
 * Tests the live audio channel for microphone and internal capture through MainActivity. setUp has
 * every AudioRecord read draw from the eight-byte pcm array, so a stream that sends those bytes
 * once has delivered all the sound there is; listen gathers the PCM events into one buffer.
 * Answers to call are recorded in order as "ok" plus the value, an error code or "none", after a
 * single idle. consent grants the record permission and answers the screen capture dialog with a
 * projection binder so internal capture can start.
 */
package net.pbrowne.spinjam_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.IAudioService;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Looper;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LiveAudioTest {
    private static final String CH = "net.example.spinjam/live_audio";
    /**
     * The whole sound every AudioRecord read can return; a streaming test passes once these 8
     * bytes have arrived.
     */
    private final byte[] pcm = {1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Each answer in arrival order, so tests check both the values and their order.
     */
    private final List<String> answers = new ArrayList<>();
    private final ByteArrayOutputStream events = new ByteArrayOutputStream();
    private ActivityController<MainActivity> controller;
    private ShadowApplication app;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = shadowOf(RuntimeEnvironment.getApplication());
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // How many pcm bytes have been handed out; each read gives the smaller of the
            // requested size and what is left, and 0 once all 8 are gone.
            int at;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int n = Math.min(size, pcm.length - at);
                if (n == 0) LockSupport.parkNanos(1_000_000); // a read waits for more sound
                System.arraycopy(pcm, at, data, offset, n);
                at += n;
                return n;
            }
        });
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * A null source sends an empty map rather than null arguments.
     */
    private void call(String method, String source) {
        controller.get().getFlutterEngine().getDartExecutor().invokeMethod(CH, method,
                source == null ? Map.of() : Map.of("source", source), new MethodChannel.Result() {
                    public void success(Object r) { answers.add("ok " + r); }
                    public void error(String code, String m, Object d) { answers.add(code); }
                    public void notImplemented() { answers.add("none"); }
                });
        // One idle only; answers that wait for a permission result, an activity result or a timer
        // come later.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void listen() {
        controller.get().getFlutterEngine().getDartExecutor().listen(CH + "/pcm", new EventChannel.EventSink() {
            public void success(Object e) { events.writeBytes((byte[]) e); }
            public void error(String code, String m, Object d) { }
            public void endOfStream() { }
        });
    }

    private void awaitEvents() throws InterruptedException {
        // Up to 200 rounds of 10 ms until all 8 bytes have arrived; the test's own assertion then
        // reports what did.
        for (int i = 0; i < 200 && events.size() < pcm.length; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The screen capture dialog answers OK with the system's projection token. */
    private void consent() {
        app.grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        call("requestAccess", "internal");
        Binder token = new Binder();
        // The proxy answers asBinder with the token and any other method with true, 0 or null by
        // its return type, so the binder can be read back as a projection.
        token.attachInterface((IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (p, m, a) -> m.getName().equals("asBinder") ? token
                        : m.getReturnType() == boolean.class ? true : m.getReturnType() == int.class ? 0 : null),
                IMediaProjection.Stub.DESCRIPTOR);
        // The binder travels under the projection extra key and is delivered with RESULT_OK under
        // the request code the internal request waits on.
        Intent data = new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        controller.get().onActivityResult(19521, Activity.RESULT_OK, data);
    }

    @Test
    public void isSupported() {
        call("isSupported", "microphone");
        call("isSupported", "internal");
        call("isSupported", "radio");
        // Microphone and internal are supported, any other source is not.
        assertEquals(List.of("ok true", "ok true", "ok false"), answers);
    }

    @Test
    public void requestAccessMicrophoneAnswersTheGrant() {
        call("requestAccess", "microphone");
        app.grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // A grant result of 0 is PERMISSION_GRANTED; the request is answered from this result.
        controller.get().onRequestPermissionsResult(19522,
                new String[]{android.Manifest.permission.RECORD_AUDIO}, new int[]{0});
        assertEquals(List.of("ok true"), answers);
    }

    @Test
    public void requestAccessInternalAnswersTheConsent() {
        consent();
        assertEquals(List.of("ok true"), answers);
    }

    @Test
    public void microphoneStreamsPcmUntilStopped() throws Exception {
        app.grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        listen();
        // start answers at once and the microphone stream runs through the mic service.
        call("start", "microphone");
        awaitEvents();
        assertArrayEquals(pcm, events.toByteArray());
        assertEquals(LiveMicService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        call("stop", null);
        // A second stop is still answered null; only one service stop is checked.
        call("stop", null);
        assertEquals(LiveMicService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertEquals(List.of("ok null", "ok null", "ok null"), answers);
    }

    @Test
    public void internalStreamsPcmFromTheCaptureService() throws Exception {
        // Swaps AudioManager's cached service for a proxy that answers registerAudioPolicy with
        // "id" and passes every other call to the real service.
        IAudioService audio = ReflectionHelpers.callStaticMethod(AudioManager.class, "getService");
        ReflectionHelpers.setStaticField(AudioManager.class, "sService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IAudioService.class}, (p, m, a) -> m.getName().equals("registerAudioPolicy") ? "id" : m.invoke(audio, a)));
        consent();
        listen();
        call("start", "internal");
        Intent started = app.getNextStartedService();
        assertEquals(LiveCaptureService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records a started service, so the test creates it from the recorded
        // intent and runs its start command itself.
        ServiceController<LiveCaptureService> service =
                Robolectric.buildService(LiveCaptureService.class, started).create().startCommand(0, 1);
        awaitEvents();
        service.destroy();
        // consent's answer, then start's, which comes only once the capture service runs.
        assertEquals(List.of("ok true", "ok null"), answers);
        assertArrayEquals(pcm, events.toByteArray());
    }

    @Test
    public void startRefusesWithoutConsentOrSource() {
        call("start", "internal");
        call("start", "radio");
        // internal without consent gives NO_CONSENT, and an unknown source gives BAD_ARGS.
        assertEquals(List.of("NO_CONSENT", "BAD_ARGS"), answers);
    }

    /** The device reports 80 ms of output latency. */
    @Implements(className = "android.media.AudioSystem")
    public static class LatencyShadow {
        /**
         * Applied only to the test that names it in Config; every stream reports the same latency.
         */
        @Implementation
        protected static int getOutputLatency(int stream) { return 80; }
    }

    @Test
    @Config(shadows = LatencyShadow.class)
    public void outputLatencyIsTheDevicesInSeconds() {
        // 80 ms comes back as 0.08 seconds.
        call("outputLatency", null);
        assertEquals(List.of("ok 0.08"), answers);
    }

    @Test
    public void stopAnswersAWaitingInternalStart() {
        consent();
        call("start", "internal");
        // stop answers the waiting start with CAPTURE_STOPPED before answering itself.
        call("stop", null);
        // Running the clock past five seconds shows the stopped start gets no later
        // CAPTURE_FAILED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals(List.of("ok true", "CAPTURE_STOPPED", "ok null"), answers);
    }

    @Test
    public void internalStartTimesOutAfterFiveSeconds() {
        consent();
        call("start", "internal");
        // No capture service runs, so start keeps waiting; at 4900 ms it still has no answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(List.of("ok true"), answers);
        // By 5100 ms the five-second limit has passed and start answers CAPTURE_FAILED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of("ok true", "CAPTURE_FAILED"), answers);
    }

    @Test
    public void replacedRequestIsAnsweredFalse() {
        call("requestAccess", "microphone");
        app.grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // The second request replaces the first, which is answered false; with the permission now
        // granted, the second answers true without any permission result being delivered.
        call("requestAccess", "microphone");
        assertEquals(List.of("ok false", "ok true"), answers);
    }

    @Test
    public void requestOutlivesAConfigurationChange() {
        call("requestAccess", "microphone");
        controller.get().getFlutterEngine().detachFromActivityForConfigChanges();
        // The pending request must survive detaching and reattaching, since the permission result
        // arrives afterwards.
        controller.get().getFlutterEngine().reattachToActivityForConfigChanges(controller.get());
        app.grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        controller.get().onRequestPermissionsResult(19522,
                new String[]{android.Manifest.permission.RECORD_AUDIO}, new int[]{0});
        assertEquals(List.of("ok true"), answers);
    }

    @Test
    public void detachedActivityAnswersThePendingRequestFalse() {
        call("requestAccess", "microphone");
        // Fully detaching answers the pending request false straight away.
        controller.get().getFlutterEngine().detachFromActivity();
        assertEquals(List.of("ok false"), answers);
    }
}
