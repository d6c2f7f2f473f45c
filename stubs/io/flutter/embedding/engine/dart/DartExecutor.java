// Stand-in for the Flutter engine's DartExecutor, the BinaryMessenger that plugins get: the Dart
// side is not here, so channel handlers are kept by name and invokeMethod, listen and cancel reach
// them in-process, as the Dart side's calls would.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private final Map<String, ActiveSink> activeSinks = new HashMap<>();

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) methodHandlers.remove(channel);
        else methodHandlers.put(channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel);
        else streamHandlers.put(channel, handler);
    }

    /** A call from the Dart side; a channel with no handler answers notImplemented. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (Exception e) {
            // As the engine does, a handler's exception becomes an error reply.
            reply.error("error", e.getMessage(), null);
        }
    }

    /** The Dart side listens; false when no handler is set on the channel. */
    public boolean listen(String channel, EventChannel.EventSink events) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) return false;
        ActiveSink previous = activeSinks.remove(channel);
        if (previous != null) {
            previous.active = false;
            handler.onCancel();
        }
        ActiveSink sink = new ActiveSink(events);
        activeSinks.put(channel, sink);
        handler.onListen(sink);
        return true;
    }

    /** The Dart side cancels; events sent after this are dropped. */
    public boolean cancel(String channel) {
        ActiveSink sink = activeSinks.remove(channel);
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (sink == null || handler == null) return false;
        sink.active = false;
        handler.onCancel();
        return true;
    }

    /** Passes events on until the stream is cancelled or ended. */
    private static final class ActiveSink implements EventChannel.EventSink {
        private final EventChannel.EventSink events;
        volatile boolean active = true;

        ActiveSink(EventChannel.EventSink events) {
            this.events = events;
        }

        @Override
        public void success(Object event) {
            if (active) events.success(event);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (active) events.error(errorCode, errorMessage, errorDetails);
        }

        @Override
        public void endOfStream() {
            if (!active) return;
            active = false;
            events.endOfStream();
        }
    }
}
