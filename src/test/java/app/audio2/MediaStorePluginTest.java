/*
 * Robolectric tests that call the "spinjam/media_store" channel on MainActivity's engine and wait
 * for each reply. They cover isSupported, writing bytes or a file into a folder, a failed copy
 * leaving no row, a paged song query, and exists, delete and deleteAll. Each test uses a freshly
 * registered MediaProvider, so the first insert in a test gets id 1.
 */
package app.audio2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;

import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import net.pbrowne.spinjam_app.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaStorePluginTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        // The provider is registered before the activity is built, so the plugin's content
        // resolver reaches it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Calls the channel and waits for the reply: the value, or "CODE: message" for an error. */
    private Object call(String method, Map<String, Object> args) throws Exception {
        Object[] reply = new Object[1];
        activity.getFlutterEngine().getDartExecutor().invokeMethod("spinjam/media_store", method, args, new MethodChannel.Result() {
            // A null success is stored as the string "null", so an answered call is never mistaken
            // for a pending one.
            public void success(Object result) { reply[0] = result == null ? "null" : result; }
            public void error(String code, String message, Object details) { reply[0] = code + ": " + message; }
            public void notImplemented() { reply[0] = "notImplemented"; }
        });
        // The main looper is idled before each sleep, so a reply that is already posted returns
        // without waiting. The wait is at most 500 × 10 ms.
        for (int i = 0; i < 500 && reply[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (reply[0] == null) Thread.sleep(10);
        }
        return reply[0];
    }

    private Object write(String name, String folder) throws Exception {
        // The example WAV is read relative to the test's working directory.
        return call("write", Map.of("name", name, "relativePath", folder, "bytes", Files.readAllBytes(Paths.get("examples/media/blue.wav"))));
    }

    @Test
    public void isSupported() throws Exception {
        assertEquals(true, call("isSupported", null));
    }

    @Test
    public void write() throws Exception {
        // The insert answers with an external_primary URI. The song query below reports URIs under
        // "external" instead.
        assertEquals("content://media/external_primary/audio/media/1", write("a.wav", "Music/A"));
    }

    @Test
    public void writeFromFile() throws Exception {
        assertEquals("content://media/external_primary/audio/media/1",
                call("writeFromFile", Map.of("path", "examples/media/amber.wav", "name", "b.wav", "relativePath", "Music/A")));
    }

    @Test
    public void writeFromFileFailedCopyLeavesNoRow() throws Exception {
        Object reply = call("writeFromFile", Map.of("path", "/nonexistent/c.wav", "name", "c.wav", "relativePath", "Music/A"));
        // A missing source file gives a MEDIA_STORE_FAILED error. The zero count that follows
        // shows that the row inserted for it was removed.
        assertTrue(String.valueOf(reply).startsWith("MEDIA_STORE_FAILED: "));
        try (Cursor rows = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void querySongs() throws Exception {
        write("b.wav", "Music/A");
        call("writeFromFile", Map.of("path", "examples/media/amber.wav", "name", "a.wav", "relativePath", "Music/A"));
        // With two rows, offset 1 and limit 1 return only the second. That row is b.wav, "Blue
        // Morning", yet its id is 1 because it was written first. So the plugin's order is not
        // insertion order: a.wav comes first.
        List<?> page = (List<?>) call("querySongs", Map.of("limit", 1, "offset", 1));
        assertEquals(1, page.size());
        Map<?, ?> song = (Map<?, ?>) page.get(0);
        assertEquals("Blue Morning", song.get("title"));
        // 250 ms is the duration of blue.wav as the plugin reports it.
        assertEquals(250L, song.get("durationMs"));
        assertEquals("content://media/external/audio/media/1", song.get("uri"));
    }

    @Test
    public void exists() throws Exception {
        // exists takes the URI string that write returned.
        assertEquals(true, call("exists", Map.of("ref", write("a.wav", "Music/A"))));
    }

    @Test
    public void delete() throws Exception {
        Object ref = write("a.wav", "Music/A");
        call("delete", Map.of("ref", ref));
        assertEquals(false, call("exists", Map.of("ref", ref)));
    }

    @Test
    public void deleteAll() throws Exception {
        write("a.wav", "Music/A");
        // The folder is given with a trailing slash. Afterward a querySongs call with no paging
        // arguments returns an empty list.
        call("deleteAll", Map.of("relativePath", "Music/A/"));
        assertEquals(List.of(), call("querySongs", Map.of()));
    }
}
