/*
 * Exercises the Spotify remote method channel and its player_state event channel through a real
 * MainActivity. setUp makes AsyncTasks run inline and builds the activity; call gives each request
 * its own slot in answers, and replies counts every answer across calls. Tests that play music
 * first install the Spotify package, connect and listen, after which state reads the newest player
 * state event. Login is completed by running the LoginActivity that authorize starts and handing
 * its result back to the main activity.
 */
package app.audio2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.spotify.sdk.android.auth.LoginActivity;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.pbrowne.spinjam_app.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SpotifyRemotePluginTest {
    private static final String CH = "spinjam/spotify_remote";
    /**
     * The arguments a valid authorize or connect call takes; tests drop or blank one key to reach
     * BAD_ARGS.
     */
    private static final Map<String, Object> APP = Map.of("clientId", "c", "redirectUri", "app://cb");
    private MainActivity a;
    /**
     * One slot per call, holding "none" until that call is answered, so a late answer still lands
     * in its own slot.
     */
    private final List<Object> answers = new ArrayList<>();
    /**
     * Counts answers across all calls, so a second answer to one call shows up as an extra count.
     */
    private int replies;
    /**
     * Every player_state event in order; an error event is stored as a map holding only its code.
     */
    private final List<Map<?, ?>> states = new ArrayList<>();

    @Before
    public void setUp() {
        // AsyncTasks then run on the calling thread as soon as they are executed, so idling the
        // main looper is enough to finish them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The call's last answer: its value, or the error code; "none" while unanswered. */
    private Object call(String method, Object args) {
        answers.add("none");
        // The index is captured for the callback, since later calls add more slots.
        int i = answers.size() - 1;
        a.getFlutterEngine().getDartExecutor().invokeMethod(CH, method, args, new MethodChannel.Result() {
            public void success(Object r) { answers.set(i, r); replies++; }
            public void error(String code, String m, Object d) { answers.set(i, code); replies++; }
            public void notImplemented() { answers.set(i, "notImplemented"); replies++; }
        });
        // A single idle; an answer that waits on something else, such as login, leaves the slot at
        // "none".
        idle();
        return answers.get(i);
    }

    private void install() {
        PackageInfo p = new PackageInfo();
        p.packageName = "com.spotify.music";
        // Registers the Spotify package name with the shadow package manager; the first test shows
        // isSpotifyInstalled turning true once this runs.
        shadowOf(a.getPackageManager()).installPackage(p);
    }

    private void connectAndListen() {
        install();
        // connect needs the package in place and answers null on success; the event listener is
        // added only after that.
        assertEquals(null, call("connect", APP));
        a.getFlutterEngine().getDartExecutor().listen(CH + "/player_state", new EventChannel.EventSink() {
            public void success(Object e) { states.add((Map<?, ?>) e); }
            public void error(String c, String m, Object d) { states.add(Map.of("error", c)); }
            public void endOfStream() {}
        });
    }

    private Object state(String key) {
        // Throws if no event has arrived yet.
        return states.get(states.size() - 1).get(key);
    }

    private void login() {
        // The login intent authorize started; building LoginActivity from it and setting it up
        // lets that activity set its own result, which goes back under the same request code.
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        ShadowActivity login = shadowOf(Robolectric.buildActivity(LoginActivity.class, next.intent).setup().get());
        a.onActivityResult(next.requestCode, login.getResultCode(), login.getResultIntent());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void isSpotifyInstalledOnceItsPackageIs() {
        assertEquals(false, call("isSpotifyInstalled", null));
        install();
        assertEquals(true, call("isSpotifyInstalled", null));
    }

    @Test
    public void authorizeAnswersWithTheLoginTokens() {
        // authorize does not answer until login finishes, so its slot still reads "none".
        assertEquals("none", call("authorize", APP));
        login();
        // Slot 0 belongs to the authorize call.
        Map<?, ?> tokens = (Map<?, ?>) answers.get(0);
        assertNotNull(tokens.get("accessToken"));
        assertNotNull(tokens.get("refreshToken"));
        assertEquals(3600, tokens.get("expiresIn"));
    }

    @Test
    public void authorizeWithAnEmptyRedirectUriIsRefused() {
        assertEquals("BAD_ARGS", call("authorize", Map.of("clientId", "c", "redirectUri", "")));
    }

    @Test
    public void aSecondLoginResultIsNotAnsweredAgain() {
        call("authorize", APP);
        login();
        // resultCode 0 is RESULT_CANCELED; this second result for the login request code must not
        // produce another answer, so replies stays at 1.
        a.onActivityResult(SpotifyRemotePlugin.LOGIN_REQUEST_CODE, 0, null);
        idle();
        assertEquals(1, replies);
    }

    @Test
    public void connectNeedsAClientIdAndThenConnects() {
        install();
        assertEquals("BAD_ARGS", call("connect", Map.of("redirectUri", "app://cb")));
        assertEquals(null, call("connect", APP));
    }

    @Test
    public void listeningBringsThePlayerState() {
        connectAndListen();
        // Both values go in one map so a failure shows them together; uri is checked apart because
        // Map.of rejects null values.
        assertEquals(Map.of("positionMs", 0L, "isPaused", true), Map.of("positionMs", state("positionMs"), "isPaused", state("isPaused")));
        assertEquals(null, state("uri"));
    }

    @Test
    public void playUrisPlaysTheFirstAndQueuesTheRestForSkipNext() {
        connectAndListen();
        // Three uris: the first plays at once and the other two come up in turn on each skipNext.
        assertEquals(null, call("playUris", Map.of("uris", List.of("spotify:track:a", "spotify:track:b", "spotify:track:c"))));
        assertEquals("spotify:track:a", state("uri"));
        assertEquals(null, call("skipNext", null));
        assertEquals("spotify:track:b", state("uri"));
        call("skipNext", null);
        assertEquals("spotify:track:c", state("uri"));
    }

    @Test
    public void aFailedPlayAnswersWithAnError() {
        connectAndListen();
        // A single uri without the spotify:track: form used by the other tests.
        assertEquals("PLAY_FAILED", call("playUris", Map.of("uris", List.of("track-a"))));
    }

    @Test
    public void pauseAndResumeFlipIsPaused() {
        connectAndListen();
        call("playUris", Map.of("uris", List.of("spotify:track:a")));
        assertEquals(null, call("pause", null));
        assertEquals(true, state("isPaused"));
        assertEquals(null, call("resume", null));
        assertEquals(false, state("isPaused"));
    }

    @Test
    public void seekToStartSetsPositionZero() {
        connectAndListen();
        call("playUris", Map.of("uris", List.of("spotify:track:a")));
        // Advancing the looper clock by two seconds lets the played track's position reach 2000
        // ms, which pause then reports.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        call("pause", null);
        assertEquals(2000L, state("positionMs"));
        assertEquals(null, call("seekToStart", null));
        assertEquals(0L, state("positionMs"));
    }

    @Test
    public void disconnectAnswersAndLaterCallsAreNotConnected() {
        connectAndListen();
        assertEquals(null, call("disconnect", null));
        // Once disconnected, a call needing the connection answers NOT_CONNECTED instead of
        // acting.
        assertEquals("NOT_CONNECTED", call("pause", null));
    }
}
