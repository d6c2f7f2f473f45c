// Stand-in for on_audio_query's PluginProvider, the audio-query plugin's state that the bundled
// AudioQueryViewModel reads: the current call and result (set by the plugin on each request) and
// its context. The plugin itself is outside; its example sets these before startQuery.
package com.lucasjosino.on_audio_query;

import android.content.Context;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;

public final class PluginProvider {
    public static MethodCall callRef;
    public static MethodChannel.Result resultRef;
    public static WeakReference<Context> contextRef;

    private PluginProvider() {
    }
}
