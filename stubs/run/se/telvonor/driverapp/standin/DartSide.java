// Plain stand-in of the Dart side of the method channels (the Flutter app is not in this tree): it sends method calls
// on the channels of a running FlutterActivity and collects their replies, running the main thread and the activity
// host while it waits.
package se.telvonor.driverapp.standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartSide {
    public static final String CHANNEL_PREFIX = "driverapp.flutter.io/";

    /** One reply: success with its value, error with code, message and details, or notImplemented. */
    public static class Reply {
        public final String kind;
        public final Object value;
        public final String code;
        public final String message;

        Reply(String kind, Object value, String code, String message) {
            this.kind = kind;
            this.value = value;
            this.code = code;
            this.message = message;
        }

        @Override
        public String toString() {
            switch (kind) {
                case "success": return "success " + value;
                case "error": return "error " + code + " " + message + (value == null ? "" : " " + value);
                default: return kind;
            }
        }
    }

    public final ActivityHost host;
    private final FlutterActivity activity;

    public DartSide(FlutterActivity activity) {
        this.activity = activity;
        this.host = new ActivityHost(activity);
    }

    /** Sends a call; each reply goes to onReply as it arrives. */
    public void send(String channel, String method, Object arguments, Consumer<Reply> onReply) {
        activity.getFlutterEngine().getDartExecutor().send(CHANNEL_PREFIX + channel, new MethodCall(method, arguments),
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        onReply.accept(new Reply("success", result, null, null));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        onReply.accept(new Reply("error", errorDetails, errorCode, errorMessage));
                    }

                    @Override
                    public void notImplemented() {
                        onReply.accept(new Reply("notImplemented", null, null, null));
                    }
                });
    }

    /** Sends a call and waits (running the app) until its first reply or the timeout; null if none came. */
    public Reply call(String channel, String method, Map<String, ?> arguments, long timeoutMs) {
        List<Reply> replies = new CopyOnWriteArrayList<>();
        send(channel, method, arguments, replies::add);
        waitFor(() -> !replies.isEmpty(), timeoutMs);
        return replies.isEmpty() ? null : replies.get(0);
    }

    /** Runs the app (main thread, its clock keeping pace, activities started and finished) until the condition holds or the time is up. */
    public boolean waitFor(java.util.function.BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            host.pump();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); // the main thread's clock keeps pace
        }
    }
}
