// Stand-in for the Flutter embedding's BinaryMessenger: the Flutter engine is not here, so channel
// handlers are registered by name and the Dart side (DartExecutor) reaches them in-process.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);
}
