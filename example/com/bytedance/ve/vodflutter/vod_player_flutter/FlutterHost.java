/*
 * Stands in for the Flutter engine and for Dart under Robolectric. The plug-in registers its
 * handlers through setMessageHandler, and line() delivers the calls from a calls file or a test to
 * them. Whatever the plug-in sends back through send() or a reply is printed as a "call", "event"
 * or "reply" line. Standard output is kept line by line in OUT and counted byte by byte in
 * sWritten, and settle() watches that count to see when the engine threads have gone quiet. A
 * channel that was asked to listen is remembered, so a handler that registers later, as after a
 * detach and attach, still gets its listen call.
 */
package com.bytedance.ve.vodflutter.vod_player_flutter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the Flutter engine's part, and no more, under Robolectric: attaches the plug-in with the
 * application context, then plays Dart's side from the JSON lines of the file that -Dcalls names
 * (the README tells their format), printing what Dart would hear.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHost implements BinaryMessenger {
    /**
     * Leaves characters such as < and = unescaped and writes null map values, so the printed lines
     * show values the way Dart would get them.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    /** Every line written to standard output: the host's lines and the SDK's log lines. */
    public static final List<String> OUT = Collections.synchronizedList(new ArrayList<>());
    /**
     * Counts every byte written to standard output. settle() compares snapshots of this count
     * rather than OUT's size, so a line that is still being written also counts as activity.
     */
    private static final AtomicLong sWritten = new AtomicLong();

    static {
        // Keeps what is written to standard output, so that settle() sees when the engine threads
        // have gone quiet and tests can read it.
        PrintStream original = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            // Holds the bytes of the line not yet ended. They are decoded as UTF-8 only at the
            // newline, so a character split over several writes comes out whole.
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            // Synchronized because engine threads and the test thread print at the same time;
            // without it, bytes from two lines could land in one buffer.
            @Override
            public synchronized void write(int b) {
                sWritten.incrementAndGet();
                original.write(b);
                if (b == '\n') {
                    OUT.add(line.toString(StandardCharsets.UTF_8));
                    line.reset();
                } else {
                    line.write(b);
                }
            }
        }, true));
    }

    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private final Set<String> listening = new HashSet<>();
    /**
     * Replies for the calls the plug-in makes to Dart, keyed "channel method"; a call with no
     * entry is answered as notImplemented.
     */
    private final Map<String, Object> answers = new HashMap<>();
    private final VodPlayerFlutterPlugin plugin = new VodPlayerFlutterPlugin();
    private FlutterPlugin.FlutterPluginBinding binding;

    @Test
    public void run() throws Exception {
        attach();
        // Each line is settled before the next one is read, so the output a line causes is printed
        // before the next line runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (!line.isBlank()) {
                line(line);
                settle();
            }
        }
    }

    public void attach() {
        binding = new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), this);
        plugin.onAttachedToEngine(binding);
    }

    /** Plays one line of a calls file. */
    public void line(String line) throws JSONException {
        JSONObject json = new JSONObject(line);
        if (json.has("listen")) {
            // Recorded before listening, so that if the channel has no handler yet,
            // setMessageHandler sends the listen call when one arrives.
            listening.add(json.getString("listen"));
            listen(json.getString("listen"));
        } else if (json.has("answer")) {
            // The key matches the one send() builds; for example, answer "ch" with method "m"
            // gives "ch m".
            answers.put(json.getString("answer") + " " + json.getString("method"), decode(json.opt("reply")));
        } else if (json.optBoolean("detach")) {
            plugin.onDetachedFromEngine(binding);
        } else if (json.optBoolean("attach")) {
            attach();
        } else {
            String method = json.getString("method");
            BinaryMessageHandler handler = handlers.get(json.getString("channel"));
            // The envelope is null for notImplemented, a one-element list holding the value for
            // success, or a list whose first two elements are the error code and message. For
            // example, [7] prints "reply m success 7".
            BinaryReply reply = envelope -> {
                List<?> result = (List<?>) envelope;
                System.out.println("reply " + method + (result == null ? " notImplemented" : result.size() == 1
                        ? " success " + GSON.toJson(result.get(0)) : " error " + result.get(0) + " " + result.get(1)));
            };
            // A channel with no handler is answered as notImplemented.
            if (handler == null) {
                reply.reply(null);
            } else {
                handler.onMessage(new MethodCall(method, decode(json.opt("args"))), reply);
            }
        }
    }

    /** Runs the main looper until nothing new has come for about half a second. */
    public void settle() throws InterruptedException {
        long seen = -1;
        long quietSince = 0;
        // Keeps going while bytes are still arriving or while less than 500 ms have passed since
        // the last one. seen starts at -1, so the first pass always takes a snapshot and starts
        // the clock; output arriving every 300 ms keeps the loop running.
        while (seen != sWritten.get() || System.nanoTime() - quietSince < 500_000_000L) {
            if (seen != sWritten.get()) {
                seen = sWritten.get();
                quietSince = System.nanoTime();
            }
            // Idling the main looper delivers what the plug-in posted to the main thread, such as
            // the events that SampleEventChannel queues.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        // A MethodCall is the plug-in calling Dart. Anything else is taken to be an event: a list
        // whose first element is the event's value.
        if (message instanceof MethodCall) {
            MethodCall call = (MethodCall) message;
            System.out.println("call " + channel + " " + call.method + " " + GSON.toJson(call.arguments));
            String key = channel + " " + call.method;
            // The reply is given at once on the calling thread, so a synchronous invoke made on
            // the main thread already has its answer when invokeMethod returns.
            callback.reply(answers.containsKey(key) ? Collections.singletonList(answers.get(key)) : null);
        } else {
            System.out.println("event " + channel + " " + GSON.toJson(((List<?>) message).get(0)));
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        // A null handler is how detach clears a channel.
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
            if (listening.contains(channel)) {
                listen(channel);
            }
        }
    }

    private void listen(String channel) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler != null) {
            // An EventChannel's handler starts its stream on a "listen" call; the reply to that
            // call is ignored.
            handler.onMessage(new MethodCall("listen", null), reply -> { });
        }
    }

    /** JSON as Dart's standard codec hands it to Android. */
    private static Object decode(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, decode(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(decode(((JSONArray) json).get(i)));
            }
            return list;
        }
        // Strings, numbers and booleans pass through as org.json parsed them, and JSONObject.NULL
        // becomes null. For example, {"a":[1,null]} decodes to a HashMap holding a=[1, null].
        return json == JSONObject.NULL ? null : json;
    }
}
