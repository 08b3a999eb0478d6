// Stand-in for the engine's BinaryMessenger: where a channel's handler is registered by name.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
