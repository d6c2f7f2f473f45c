/*
 * Tests the import channel's picker, share and file helpers through MainActivity. Before each test
 * two temp files are served as content documents under the test.docs authority; MISSING is never
 * served, so it is a document that cannot be read. send posts a call and hands back its answer box
 * without waiting, so a test can deliver an activity result first and await the box after. Shares
 * arriving with the launch intent or a later intent are imported in the background and collected
 * with takePendingShares.
 */
package net.pbrowne.spinjam_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The import plugin on spinjam/import, reached through MainActivity's engine. */
@RunWith(RobolectricTestRunner.class)
public class FileImportTest {
    private static final Uri D1 = Uri.parse("content://test.docs/d/1");
    private static final Uri D2 = Uri.parse("content://test.docs/d/2");
    private static final Uri MISSING = Uri.parse("content://test.docs/d/404");
    /**
     * The contents of D1, whose length of 5 is the size the picker reports.
     */
    private final byte[] one = {1, 2, 3, 4, 5};
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void serve() throws Exception {
        File a = File.createTempFile("one", ".wav"), b = File.createTempFile("two", ".wav");
        Files.write(a.toPath(), one);
        Files.write(b.toPath(), new byte[]{9, 8, 7});
        DocumentStore.serve(D1, a.getPath(), "one.wav");
        DocumentStore.serve(D2, b.getPath(), "two.wav");
        // Registers DocumentStore as the provider for the test.docs authority that all three URIs
        // use.
        Robolectric.setupContentProvider(DocumentStore.class, "test.docs");
    }

    private void launch(Intent intent) {
        // setup takes the activity through create, start and resume; the controller is kept so
        // later intents can be delivered to the same activity.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    private Object[] send(String method, Object args) {
        Object[] box = new Object[1];
        activity.getFlutterEngine().getDartExecutor().invokeMethod("spinjam/import", method, args, new MethodChannel.Result() {
            // A null result is stored as the string "null", so the box stays null only while no
            // answer has come.
            public void success(Object r) { box[0] = r == null ? "null" : r; }
            public void error(String code, String message, Object details) { box[0] = "error " + code; }
            public void notImplemented() { box[0] = "notImplemented"; }
        });
        return box;
    }

    private static Object await(Object[] box) throws Exception {
        // Up to 1000 rounds of 5 ms; returns null if the answer never came.
        for (int i = 0; i < 1000 && box[0] == null; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return box[0];
    }

    private Object call(String method, Object args) throws Exception {
        return await(send(method, args));
    }

    private List<Map<String, Object>> pick(Intent data) throws Exception {
        // The picker call is sent first and its result delivered straight after, before any
        // waiting.
        Object[] box = send("openDocuments", null);
        // No data means a cancelled picker; any data is delivered as RESULT_OK, under the request
        // code every picker test uses.
        activity.onActivityResult(21315, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        return (List<Map<String, Object>>) await(box);
    }

    private static Intent clip(Uri... uris) {
        // The first URI starts the clip with an empty label and the rest are added as items, so at
        // least one URI is needed.
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    /** Waits for the background import of a share, then takes the pending shares. */
    private List<?> shares() throws Exception {
        List<?> got = List.of();
        for (int i = 0; i < 500 && got.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            // Each call hands out and clears the pending shares, so polling stops on the first
            // non-empty list; an empty list after 500 rounds means nothing arrived.
            got = (List<?>) call("takePendingShares", null);
        }
        return got;
    }

    @Test
    public void pickerImportsTwoDocumentsAndKeepsTheirGrants() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // Two documents in one clip result, answered in the clip's order.
        List<Map<String, Object>> got = pick(clip(D1, D2));
        assertEquals(2, got.size());
        assertEquals(Arrays.asList(D1.toString(), true, "one.wav", 5L),
                Arrays.asList(got.get(0).get("uri"), got.get(0).get("persisted"), got.get(0).get("displayName"), got.get(0).get("sizeBytes")));
        // The temp copy holds the document's bytes.
        assertArrayEquals(one, Files.readAllBytes(new File((String) got.get(0).get("tempPath")).toPath()));
        assertEquals("two.wav", got.get(1).get("displayName"));
        // One persisted grant per picked document.
        assertEquals(2, call("persistedGrantCount", null));
    }

    @Test
    public void cancelledPickerAnswersEmptyList() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(List.of(), pick(null));
    }

    @Test
    public void secondPickerWhileOneIsOpenIsBusy() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // This first picker call is left open, so the second one finds it pending.
        send("openDocuments", null);
        assertEquals("error BUSY", call("openDocuments", null));
    }

    @Test
    public void pickerCallOutlivesAConfigurationChange() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        Object[] box = send("openDocuments", null);
        // Detaching and reattaching for a configuration change must keep the open call, which the
        // result afterwards still answers.
        activity.getFlutterEngine().detachFromActivityForConfigChanges();
        activity.getFlutterEngine().reattachToActivityForConfigChanges(activity);
        activity.onActivityResult(21315, Activity.RESULT_OK, new Intent().setData(D1));
        assertEquals(D1.toString(), ((List<Map<String, Object>>) await(box)).get(0).get("uri"));
    }

    @Test
    public void pickerResultWithDataOnlyIsImported() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // Without clip data, the single URI in the intent's data is imported.
        assertEquals(D2.toString(), pick(new Intent().setData(D2)).get(0).get("uri"));
    }

    @Test
    public void unreadableDocumentIsLeftOut() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // The unreadable document is dropped and the readable one after it is still imported.
        List<Map<String, Object>> got = pick(clip(MISSING, D1));
        assertEquals(1, got.size());
        assertEquals(D1.toString(), got.get(0).get("uri"));
    }

    @Test
    public void sharesAtLaunchAndToTheRunningActivityAreHandedOutOnce() throws Exception {
        launch(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, D1));
        // The launch share is imported once.
        assertEquals(1, shares().size());
        // Taking shares again gives nothing, since the first take cleared them.
        assertEquals(List.of(), call("takePendingShares", null));
        Intent multiple = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(D2, D1)));
        // A second share sent to the running activity carries two URIs.
        controller.newIntent(multiple);
        assertEquals(2, shares().size());
    }

    @Test
    public void fileUriShareIsIgnored() throws Exception {
        // A file: URI in a share is not imported, so nothing is pending.
        launch(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/a.wav")));
        assertEquals(List.of(), call("takePendingShares", null));
    }

    @Test
    public void existsChecksPathsAndContentUris() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        File cached = File.createTempFile("in_", ".wav", activity.getCacheDir());
        // A plain file path in the cache directory counts, as does a content URI that resolves; an
        // unserved content URI does not.
        assertEquals(true, call("exists", Map.of("uri", cached.getPath())));
        assertEquals(true, call("exists", Map.of("uri", D1.toString())));
        assertEquals(false, call("exists", Map.of("uri", MISSING.toString())));
    }

    @Test
    public void releaseGrantDropsIt() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // Picking D1 first persists its grant, which releaseGrant then drops.
        pick(clip(D1));
        call("releaseGrant", Map.of("uri", D1.toString()));
        assertEquals(0, call("persistedGrantCount", null));
    }

    @Test
    public void privateImportDirExists() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(true, new File((String) call("privateImportDir", null)).isDirectory());
    }
}
