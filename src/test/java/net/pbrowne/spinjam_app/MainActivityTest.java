/*
 * Starts MainActivity under Robolectric, sends two calls on the shazam method channel through the
 * engine's Dart executor, and checks the app's replies in the order they come.
 */
package net.pbrowne.spinjam_app;

import static org.junit.Assert.assertEquals;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final List<String> replies = new ArrayList<>();
    /**
     * Turns every reply into one string, so one list comparison checks the whole sequence; an
     * error keeps only its code, so its message and details go unchecked.
     */
    private final MethodChannel.Result recorder = new MethodChannel.Result() {
        @Override
        public void success(Object result) {
            replies.add("success " + result);
        }

        @Override
        public void error(String code, String message, Object details) {
            replies.add("error " + code);
        }

        @Override
        public void notImplemented() {
            replies.add("notImplemented");
        }
    };

    @Test
    public void callReachesItsPluginAndUnknownMethodIsNotImplemented() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        dart.invokeMethod("com.example.spinjam/shazam", "isAvailable", null, recorder);
        dart.invokeMethod("com.example.spinjam/shazam", "noSuchMethod", null, recorder);
        // Runs straight after the calls, so both replies must already be recorded, in the order
        // the calls were made.
        assertEquals(List.of("success true", "notImplemented"), replies);
    }
}
