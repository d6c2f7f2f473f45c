/*
 * Robolectric tests for the filtered audio search. Each test seeds a MediaProvider with two titled
 * songs and sets PluginProvider's context, result and call statics, which AudioQueryViewModel
 * reads when startQuery runs. The tests check one matching row for a title search, and the
 * exception messages for an unknown withType and an unknown args value.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;
import com.lucasjosino.on_audio_query.PluginProvider;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioQueryViewModelTest {
    /**
     * This is the one slot each result callback writes: the value on success, the code on error.
     */
    private final Object[] reply = new Object[1];

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Context context = RuntimeEnvironment.getApplication();
        // Only "Blue Morning" contains "morn" when case is ignored, so the search below expects
        // exactly one row.
        for (String title : new String[]{"Amber Road", "Blue Morning"}) {
            ContentValues row = new ContentValues();
            row.put("_display_name", title + ".wav");
            row.put("title", title);
            context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        }
        PluginProvider.contextRef = new WeakReference<>(context);
        PluginProvider.resultRef = new MethodChannel.Result() {
            public void success(Object result) { reply[0] = result; }
            public void error(String code, String message, Object details) { reply[0] = code; }
            public void notImplemented() { reply[0] = "notImplemented"; }
        };
    }

    private void startQuery(int withType, int args, String value) {
        // The call arguments are read from PluginProvider.callRef, so it must be set before the
        // view model is created.
        PluginProvider.callRef = new MethodCall("queryWithFilters", Map.of("withType", withType, "args", args, "argsVal", value));
        new AudioQueryViewModel().startQuery();
    }

    @Test
    public void searchesSongsByTitle() throws Exception {
        startQuery(0, 0, "morn");
        // The loop polls up to 500 times at 10 ms each, about 5 seconds. It idles the main looper
        // each time so that a reply posted there runs.
        for (int i = 0; i < 500 && reply[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<?> rows = (List<?>) reply[0];
        assertEquals(1, rows.size());
        assertEquals("Blue Morning", ((Map<?, ?>) rows.get(0)).get("title"));
    }

    @Test
    public void unknownWithTypeFails() {
        // An out-of-range withType throws from startQuery itself, before any query runs, so no
        // polling is needed.
        assertEquals("[checkWithFiltersType] value don't exist!", assertThrows(Exception.class, () -> startQuery(7, 0, "x")).getMessage());
    }

    @Test
    public void unknownArgsFails() {
        // With withType 0, an args value of 9 is rejected with the songs argument message.
        assertEquals("[checkSongsArgs] value don't exist!", assertThrows(Exception.class, () -> startQuery(0, 9, "x")).getMessage());
    }
}
