// Stand-in for the Flutter embedding's BinaryMessenger, which the host implements. The real one
// carries codec-encoded bytes; this one carries the decoded values themselves (HashMap, ArrayList,
// Integer/Long, Double, Boolean, String), a MethodCall for a call, and as a reply a list of one
// value for success, of three (code, message, details) for an error, or null for notImplemented.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void send(String channel, Object message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
