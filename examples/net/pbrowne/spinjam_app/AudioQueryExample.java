package net.pbrowne.spinjam_app;

import app.audio.AudioQueryViewModel;

import com.lucasjosino.on_audio_query.PluginProvider;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;

/**
 * The example's audio-query plugin, as the bundled library's own plugin (outside) runs the search:
 * on queryWithFilters it sets the provider's call, result and context, then starts the view model's
 * query. Attach it with the driver step {"attach": "net.pbrowne.spinjam_app.AudioQueryExample"}.
 */
public class AudioQueryExample implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private FlutterPluginBinding binding;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        this.binding = binding;
        new MethodChannel(binding.getBinaryMessenger(), "com.lucasjosino.on_audio_query").setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (!call.method.equals("queryWithFilters")) {
            result.notImplemented();
            return;
        }
        PluginProvider.contextRef = new WeakReference<>(binding.getApplicationContext());
        PluginProvider.callRef = call;
        PluginProvider.resultRef = result;
        new AudioQueryViewModel().startQuery();
    }
}
