/*
 * Registers the app's six plugins (decode, recognition, live capture, remote playback, file
 * picking and media store) on the engine the activity configures. Their method channels therefore
 * exist on that engine. The tests reach the media store channel through this activity's engine.
 */
package net.pbrowne.spinjam_app;

import app.audio2.AudioDecodePlugin;
import app.audio2.FilePickerPlugin;
import app.audio2.LiveAudioPlugin;
import app.audio2.MediaStorePlugin;
import app.audio2.ShazamPlugin;
import app.audio2.SpotifyRemotePlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

/** The app's one activity: a FlutterActivity whose engine carries the app's own plugins. */
public class MainActivity extends FlutterActivity {
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new AudioDecodePlugin());
        flutterEngine.getPlugins().add(new ShazamPlugin());
        flutterEngine.getPlugins().add(new LiveAudioPlugin());
        flutterEngine.getPlugins().add(new SpotifyRemotePlugin());
        flutterEngine.getPlugins().add(new FilePickerPlugin());
        flutterEngine.getPlugins().add(new MediaStorePlugin());
    }
}
