package net.pbrowne.spinjam_app;

import app.audio2.MediaStorePlugin;
import app.audio2.ShazamPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

/** The app's one activity: a FlutterActivity whose engine carries the app's own plugins. */
public class MainActivity extends FlutterActivity {
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new MediaStorePlugin());
        flutterEngine.getPlugins().add(new ShazamPlugin());
    }
}
