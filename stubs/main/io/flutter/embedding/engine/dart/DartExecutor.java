// Plain stand-in of Flutter's Dart executor: the messenger between the Android side and the Dart side. The Dart side
// (here the console in stubs/run, or a test) sends a method call on a channel with send(...).
package io.flutter.embedding.engine.dart;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    // A call from the Dart side: a channel nobody listens on answers notImplemented, and a handler that throws a
    // RuntimeException answers an error with the exception's message, as Flutter's channels do. Any other exception (a
    // checked one that Kotlin code lets out) is logged and answered with an empty reply, as Flutter's messenger does: the
    // Dart side takes it as notImplemented.
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, result);
        } catch (RuntimeException e) {
            result.error("error", e.getMessage(), e.getClass().getName());
        } catch (Exception e) {
            Log.e("DartExecutor", "The handler of " + channel + " threw", e);
            result.notImplemented();
        }
    }
}
