// Plain stand-in of Flutter's messenger interface: channels register their handlers on it.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
