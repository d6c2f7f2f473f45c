/*
 * Drives MainActivity under Robolectric from a script of JSON lines and prints each reply, event
 * and service change. run reads the file and hands each line to step, which tests keys in a fixed
 * order and reaches the activity through activity(), launching it on first use. Most steps end by
 * draining the main looper, and runServices then acts as the system: it creates, starts and
 * destroys the services the app asked for. Successful replies are kept in seen, so a later step
 * can pass them back as "$key" arguments.
 */
package net.pbrowne.spinjam_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ClipData;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.IAudioService;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.android.providers.media.MediaProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

/**
 * The example: plays the Dart side and the user. It starts MainActivity under Robolectric, runs the
 * script of JSON lines named by -Dscript (one step a line) and prints one line per reply or event.
 * Not a test: surefire runs it only when asked by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleDriver {
    /**
     * Null until a step first needs the activity or a launch step runs; each launch step builds a
     * new one here.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Activities the app started for a result, gathered by userAsked in start order; screenCapture
     * and runStartedActivity take the newest and drop the rest.
     */
    private final Deque<ShadowActivity.IntentForResult> startedForResult = new ArrayDeque<>();
    /**
     * Running services by class name; static so the static runServices and stopService can share
     * it.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script", "");
        // Without -Dscript the method returns at once, so a plain test run does nothing.
        if (script.isEmpty()) return;
        // Registered before any step, so queries on the media authority reach MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        for (String line : Files.readAllLines(Paths.get(script))) {
            // Blank lines and lines starting with # are comments in the script.
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            step(JsonParser.parseString(line).getAsJsonObject());
        }
        // Only an activity that was built gets torn down; the final pause, stop and destroy run in
        // that order.
        if (controller != null) controller.pause().stop().destroy();
        System.out.println("done");
    }

    private MainActivity activity() {
        if (controller == null) launch(new Intent(Intent.ACTION_MAIN));
        return controller.get();
    }

    private DartExecutor dart() {
        return activity().getFlutterEngine().getDartExecutor();
    }

    private void launch(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
    }

    /**
     * The else-if chain tests keys in this order: an object with several known keys runs only the
     * first, and one with none prints unknown step.
     */
    private void step(JsonObject s) throws Exception {
        if (s.has("call")) {
            String channel = s.get("call").getAsString();
            String method = s.get("method").getAsString();
            // A one-element array, so the anonymous Result can set it and the wait loop below can
            // read it.
            boolean[] answered = {false};
            // Snapshots taken before the call, together with startedBefore, so userAsked can later
            // tell whether this call itself prompted the user.
            Object permissionsAsked = shadowOf(activity()).getLastRequestedPermission();
            // Drains activities already started for a result into the deque before counting it;
            // with null and 0 its answer is not used.
            userAsked(null, 0);
            int startedBefore = startedForResult.size();
            String tag = "reply " + channel + "." + method + ": ";
            dart().invokeMethod(channel, method, toJava(s.get("args")), new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    answered[0] = true;
                    // Only successful replies are remembered, with an empty prefix, for "$"
                    // references in later steps.
                    remember("", result);
                    System.out.println(tag + "success " + show(result));
                }

                @Override
                public void error(String code, String message, Object details) {
                    answered[0] = true;
                    System.out.println(tag + "error " + code + ": " + message);
                }

                @Override
                public void notImplemented() {
                    answered[0] = true;
                    System.out.println(tag + "notImplemented");
                }
            });
            // Waits up to 30 s of real time in 10 ms passes, until a reply comes or the app asks
            // the user. Each pass also moves the main looper and runs services, so background work
            // can answer.
            long end = System.currentTimeMillis() + 30_000;
            while (!answered[0] && !userAsked(permissionsAsked, startedBefore) && System.currentTimeMillis() < end) pass(10);
            // A call still pending reports whether it is held by a prompt or simply unanswered. A
            // reply that arrives later is still printed by the Result above.
            if (!answered[0]) System.out.println(tag + (userAsked(permissionsAsked, startedBefore) ? "waits for the user" : "no reply yet"));
        } else if (s.has("listen")) {
            String channel = s.get("listen").getAsString();
            boolean set = dart().listen(channel, new EventChannel.EventSink() {
                @Override
                public void success(Object event) {
                    System.out.println("event " + channel + ": " + show(event));
                }

                @Override
                public void error(String code, String message, Object details) {
                    System.out.println("event " + channel + ": error " + code + ": " + message);
                }

                @Override
                public void endOfStream() {
                    System.out.println("event " + channel + ": end of stream");
                }
            });
            if (!set) System.out.println("no stream handler on " + channel);
            // Draining the main looper lets work posted by the subscription run before the next
            // step.
            idle();
        } else if (s.has("cancel")) {
            dart().cancel(s.get("cancel").getAsString());
            idle();
        } else if (s.has("launch")) {
            // Builds a fresh activity from the described intent and replaces controller.
            launch(intent(s.getAsJsonObject("launch")));
        } else if (s.has("grant")) {
            Application app = RuntimeEnvironment.getApplication();
            // Granted at the application level: no prompt and no result callback follow.
            for (JsonElement p : s.getAsJsonArray("grant")) shadowOf(app).grantPermissions(p.getAsString());
        } else if (s.has("activityResult")) {
            JsonObject r = s.getAsJsonObject("activityResult");
            // A missing or JSON-null data field delivers the result with no intent.
            Intent data = r.has("data") && !r.get("data").isJsonNull() ? intent(r.getAsJsonObject("data")) : null;
            activity().onActivityResult(r.get("requestCode").getAsInt(), r.get("resultCode").getAsInt(), data);
            idle();
        } else if (s.has("permissionResult")) {
            JsonObject r = s.getAsJsonObject("permissionResult");
            JsonArray names = r.getAsJsonArray("permissions");
            JsonArray grants = r.getAsJsonArray("grants");
            // The two arrays keep their own lengths; permissions and grants pair up by index.
            String[] permissions = new String[names.size()];
            int[] results = new int[grants.size()];
            for (int i = 0; i < permissions.length; i++) permissions[i] = names.get(i).getAsString();
            for (int i = 0; i < results.length; i++) results[i] = grants.get(i).getAsInt();
            // Calling onRequestPermissionsResult directly skips the framework dispatch that
            // normally clears this Activity flag. While the flag stays set, Activity ignores any
            // new permission request.
            ReflectionHelpers.setField(activity(), "mHasCurrentPermissionsRequest", false); // the prompt closes
            activity().onRequestPermissionsResult(r.get("requestCode").getAsInt(), permissions, results);
            idle();
        } else if (s.has("intent")) {
            // Makes sure the activity exists, so controller is set before newIntent.
            activity();
            controller.newIntent(intent(s.getAsJsonObject("intent")));
            idle();
        } else if (s.has("document")) {
            JsonObject d = s.getAsJsonObject("document");
            // Registers the URI with DocumentStore; a missing name falls back to the file's own
            // name.
            DocumentStore.serve(Uri.parse(d.get("uri").getAsString()), d.get("file").getAsString(),
                    d.has("name") ? d.get("name").getAsString() : null);
        } else if (s.has("runStartedActivity")) {
            runStartedActivity();
        } else if (s.has("wait")) {
            // Real time passes in 10 ms slices, so background threads and the main looper both
            // move on.
            long end = System.currentTimeMillis() + s.get("wait").getAsLong();
            while (System.currentTimeMillis() < end) pass(10);
        } else if (s.has("catalogServer")) {
            // [songs] starts the catalog server stand-in holding them and points the setting at it; null stops it.
            String url = catalogserver.CatalogServer.serve(s.get("catalogServer").isJsonArray() ? s.getAsJsonArray("catalogServer") : null);
            // Only a started server changes the property; a null URL leaves the previous value
            // set.
            if (url != null) System.setProperty("shazamkit.catalog.url", url);
        } else if (s.has("install")) {
            // The package manager then reports an installed package with this name and no other
            // details.
            android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
            info.packageName = s.get("install").getAsString();
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        } else if (s.has("sameBytes")) {
            JsonArray p = s.getAsJsonArray("sameBytes");
            // Both paths go through toJava, so either may be a "$key" reference to an earlier
            // reply; the cast needs a string.
            System.out.println("same bytes: " + Arrays.equals(Files.readAllBytes(Paths.get((String) toJava(p.get(0)))),
                    Files.readAllBytes(Paths.get((String) toJava(p.get(1))))));
        } else if (s.has("attach")) {
            // The named class needs a public no-argument constructor; it joins the running engine
            // like any plugin, e.g. AudioQueryExample.
            activity().getFlutterEngine().getPlugins().add((io.flutter.embedding.engine.plugins.FlutterPlugin)
                    Class.forName(s.get("attach").getAsString()).getDeclaredConstructor().newInstance());
        } else if (s.has("audioRecordSource")) {
            // the microphone and the playback capture: every recorder reads this PCM file, then nothing more
            byte[] pcm = Files.readAllBytes(Paths.get(s.get("audioRecordSource").getAsString()));
            // One source per AudioRecord, each with its own read position, so every recorder
            // starts at the first byte of the same data.
            Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = new ConcurrentHashMap<>();
            ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new ShadowAudioRecord.AudioRecordSource() {
                int at;

                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    // Hands out at most size bytes; e.g. with 10000 bytes and size 4096, reads
                    // return 4096, 4096, 1808, then 0 from then on.
                    int n = Math.min(size, pcm.length - at);
                    if (n > 0) {
                        System.arraycopy(pcm, at, data, offset, n);
                        at += n;
                        return n;
                    }
                    // Once the data runs out, each read sleeps briefly and returns 0 instead of
                    // ending, so the recording stays open and silent.
                    try {
                        Thread.sleep(10); // a read waits for more sound
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag, so the reading thread can still see it and
                        // stop.
                        Thread.currentThread().interrupt();
                    }
                    return 0;
                }
            }));
            // the system's audio service accepts the playback capture policy of a projection
            IAudioService audio = ReflectionHelpers.callStaticMethod(AudioManager.class, "getService");
            // Replaces the cached audio service with a proxy: registerAudioPolicy gets a fixed
            // string back, and every other call is forwarded to the service obtained above.
            ReflectionHelpers.setStaticField(AudioManager.class, "sService", Proxy.newProxyInstance(
                    IAudioService.class.getClassLoader(), new Class<?>[]{IAudioService.class}, (proxy, method, args) ->
                            method.getName().equals("registerAudioPolicy") ? "playback-capture" : method.invoke(audio, args)));
        } else if (s.has("screenCapture")) {
            // the user answers the screen capture dialog; the system's answer carries the projection token
            ShadowActivity.IntentForResult next = takeLastStartedForResult();
            // Expects the app to have started the capture dialog for a result; with none, next is
            // null.
            System.out.println("dialog " + next.intent.getComponent());
            Intent data = null;
            // Any answer but allow cancels: the result carries RESULT_CANCELED and no data.
            if (s.get("screenCapture").getAsString().equals("allow")) {
                data = new Intent();
                // The token travels under the platform's media projection extra, where a consent
                // result carries it.
                data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projectionToken());
            }
            activity().onActivityResult(next.requestCode, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
            idle();
        } else {
            System.out.println("unknown step " + s);
        }
    }

    /** Whether the app has asked the user since: a permission prompt, or an activity started for a result. */
    private boolean userAsked(Object permissionsAsked, int startedBefore) {
        ShadowActivity shadow = shadowOf(activity());
        // Moves each activity newly started for a result from the shadow's queue into
        // startedForResult, so none is lost between checks.
        for (ShadowActivity.IntentForResult r; (r = shadow.getNextStartedActivityForResult()) != null; ) startedForResult.add(r);
        // Compared by reference, so every new permission request counts as asking the user, even
        // one for the same permissions.
        return startedForResult.size() > startedBefore || shadow.getLastRequestedPermission() != permissionsAsked;
    }

    /** The system's media projection behind one consent: it can project audio until stopped. */
    private static IBinder projectionToken() {
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder": return token;
                        // Reports a valid projection that may capture audio; video and secure
                        // video capture are refused.
                        case "canProjectAudio": case "isValid": return true;
                        case "getTaskId": case "applyVirtualDisplayFlags": return 0;
                        case "canProjectVideo": case "canProjectSecureVideo": return false;
                        default: return null;
                    }
                });
        // attachInterface makes queryLocalInterface on this binder return the proxy, so
        // IMediaProjection.Stub.asInterface in the same process hands it back directly.
        token.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR);
        return token;
    }

    /** The system's part: a service that the app started runs, one that it or the app stopped is destroyed. */
    private static void runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Handles each start the app requested. The first one for a class creates the service;
        // every start calls onStartCommand with flags 0 and start id 1.
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            ServiceController<? extends Service> service = services.get(i.getComponent().getClassName());
            if (service == null) {
                try {
                    // Built from the class named in the started intent's component; a class that
                    // cannot be found is rethrown unchecked.
                    service = Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(i.getComponent().getClassName(), service);
                System.out.println("service started " + i.getComponent().getShortClassName());
            }
            service.withIntent(i).startCommand(0, 1);
        }
        // Stop requests are matched by class name; stopService ignores one for a service that is
        // not running.
        for (Intent i; (i = app.getNextStoppedService()) != null; ) stopService(i.getComponent().getClassName());
        // Iterates a copy of the keys because stopService removes entries during the loop.
        for (String name : new ArrayList<>(services.keySet())) {
            // A service that stopped itself is destroyed in the same pass.
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) stopService(name);
        }
    }

    private static void stopService(String name) {
        ServiceController<? extends Service> service = services.remove(name);
        if (service == null) return;
        service.destroy();
        // Prints the name from its last dot, e.g. a.b.Foo prints .Foo.
        System.out.println("service stopped " + name.substring(name.lastIndexOf('.')));
    }

    /** The activity that the app started for a result last; the earlier ones are dropped. */
    private ShadowActivity.IntentForResult takeLastStartedForResult() {
        // Gathers pending started activities first, so the newest one is included.
        userAsked(null, 0);
        // pollLast gives null on an empty deque; clearing drops the older requests, so each one is
        // answered at most once.
        ShadowActivity.IntentForResult last = startedForResult.pollLast();
        startedForResult.clear();
        return last;
    }

    /** The activity that the app last started for a result runs; its answer goes back to MainActivity. */
    private void runStartedActivity() throws Exception {
        ShadowActivity.IntentForResult next = takeLastStartedForResult();
        // An intent with no component cannot be built here, so it is reported the same way as no
        // activity at all.
        if (next == null || next.intent.getComponent() == null) {
            System.out.println("no activity was started for a result");
            return;
        }
        Class<? extends Activity> type = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("started " + type.getSimpleName() + " for request " + next.requestCode);
        // The started activity runs its full setup with the intent it received.
        Activity other = Robolectric.buildActivity(type, next.intent).setup().get();
        idle();
        ShadowActivity shadow = shadowOf(other);
        // The request code comes from the original start; the result code and intent are whatever
        // the shadow recorded from the other activity.
        activity().onActivityResult(next.requestCode, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** {action, uris, uri, clip}: SEND puts one uri as EXTRA_STREAM, SEND_MULTIPLE all, VIEW sets the data. */
    private static Intent intent(JsonObject o) {
        Intent intent = o.has("action") ? new Intent(o.get("action").getAsString()) : new Intent();
        ArrayList<Uri> uris = new ArrayList<>();
        if (o.has("uris")) for (JsonElement u : o.getAsJsonArray("uris")) uris.add(Uri.parse(u.getAsString()));
        String action = intent.getAction() == null ? "" : intent.getAction();
        // SEND with no uris gets no stream; SEND_MULTIPLE always gets the list, even when it is
        // empty.
        if (action.equals(Intent.ACTION_SEND) && !uris.isEmpty()) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else if (!uris.isEmpty()) {
            // Other actions take the first uri as data; any further uris are not used.
            intent.setData(uris.get(0));
        }
        if (o.has("flags")) intent.addFlags(o.get("flags").getAsInt());
        // An explicit uri is applied after the uris handling, so it overrides any data set from
        // them.
        if (o.has("uri")) intent.setData(Uri.parse(o.get("uri").getAsString()));
        if (o.has("clip")) {
            ClipData clip = null;
            for (JsonElement u : o.getAsJsonArray("clip")) {
                ClipData.Item item = new ClipData.Item(Uri.parse(u.getAsString()));
                if (clip == null) clip = new ClipData("documents", new String[]{"*/*"}, item);
                else clip.addItem(item);
            }
            intent.setClipData(clip);
        }
        return intent;
    }

    /** JSON to the values the standard codec gives: Integer or Long, Double, String, List, Map; {"file": p} is p's bytes. */
    static Object toJava(JsonElement e) throws Exception {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement x : e.getAsJsonArray()) list.add(toJava(x));
            return list;
        }
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            // Only an object whose single key is file is read as bytes; alongside other keys, file
            // is an ordinary map entry.
            if (o.size() == 1 && o.has("file")) return Files.readAllBytes(Paths.get(o.get("file").getAsString()));
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> x : o.entrySet()) map.put(x.getKey(), toJava(x.getValue()));
            return map;
        }
        if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
        // A string starting with $ is looked up in seen by the rest of its name, e.g. "$id" reads
        // key id of an earlier map reply. An unknown key gives null.
        if (e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("$")) return seen.get(e.getAsString().substring(1));
        if (e.getAsJsonPrimitive().isString()) return e.getAsString();
        String n = e.getAsString();
        // A number with a point or an exponent becomes a Double, e.g. 1.0 or 1e3.
        if (n.contains(".") || n.contains("e") || n.contains("E")) return e.getAsDouble();
        long l = e.getAsLong();
        // Fits-in-int numbers become Integer, e.g. 5, while 3000000000 stays Long. The casts to
        // Object stop the conditional from widening the int back to long.
        return l == (int) l ? (Object) (int) l : (Object) l;
    }

    /** Keeps the values replied so far for a later step: "$key" of a map, "$i.key" of item i of a list, "$" a plain value. */
    private static final Map<String, Object> seen = new HashMap<>();

    /**
     * Later replies overwrite earlier values under the same key; nothing here removes entries.
     */
    private static void remember(String prefix, Object v) {
        int i = 0;
        // A map stores each entry under prefix plus key, one level deep, with nested maps kept as
        // values. A list item's prefix is only its index and a dot, so a plain item is stored as
        // "0." and a nested list reuses the same index keys.
        if (v instanceof Map) for (Map.Entry<?, ?> x : ((Map<?, ?>) v).entrySet()) seen.put(prefix + x.getKey(), x.getValue());
        else if (v instanceof List) for (Object x : (List<?>) v) remember((i++) + ".", x);
        else seen.put(prefix, v);
    }

    /** Prints a value; an array of more than 16 items prints as its type, length and first values. */
    static String show(Object v) {
        if (v == null) return "null";
        // Arrays show their component type, length and at most the first 8 elements, followed by
        // "..." when longer.
        if (v.getClass().isArray()) {
            int n = Array.getLength(v);
            StringBuilder b = new StringBuilder(v.getClass().getComponentType().getSimpleName() + "[" + n + "] [");
            for (int i = 0; i < Math.min(n, 8); i++) b.append(i > 0 ? ", " : "").append(Array.get(v, i));
            return b.append(n > 8 ? ", ...]" : "]").toString();
        }
        if (v instanceof Map) {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<?, ?> x : ((Map<?, ?>) v).entrySet()) {
                // b.length() > 1 once anything follows the brace, so a separator goes before every
                // entry but the first.
                b.append(b.length() > 1 ? ", " : "").append(x.getKey()).append('=').append(show(x.getValue()));
            }
            return b.append('}').toString();
        }
        if (v instanceof List) {
            StringBuilder b = new StringBuilder("[");
            for (Object x : (List<?>) v) b.append(b.length() > 1 ? ", " : "").append(show(x));
            return b.append(']').toString();
        }
        // Strings are quoted, so they can be told apart from numbers and null.
        return v instanceof String ? "\"" + v + "\"" : v.toString();
    }

    /** Lets background work run for ms of real time while the main looper's clock moves with it. */
    private static void pass(long ms) throws InterruptedException {
        // Sleeping first gives other threads real time; idleFor then runs main-looper tasks due
        // within the same span, so delayed posts fire.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // Services are started or stopped on every pass, so a long wait also delivers them.
        runServices();
    }

    private static void idle() {
        // The looper runs both before and after runServices, so tasks that start services and
        // tasks those services post are all done.
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
