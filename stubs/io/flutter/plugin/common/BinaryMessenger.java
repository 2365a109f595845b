// Stand-in for Flutter's messenger between the app and the Dart side. The Dart side (tests, the
// example) sends a MethodCall to a channel's handler with send() and reads what the app invoked
// on its channels in invoked.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    /** The calls that the app invoked on its channels, oldest first. */
    public final List<MethodCall> invoked = new ArrayList<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void invokeMethod(String channel, MethodCall call, MethodChannel.Result callback) {
        invoked.add(call);
    }

    /**
     * Sends a call from the Dart side. As Flutter does, a RuntimeException thrown by the handler
     * is answered as the error "error" with its message.
     */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, result);
        } catch (RuntimeException e) {
            result.error("error", e.getMessage(), null);
        }
    }
}
