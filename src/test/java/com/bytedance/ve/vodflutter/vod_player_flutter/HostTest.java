package com.bytedance.ve.vodflutter.vod_player_flutter;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs each test against the plug-in attached to a FlutterHost, and detaches it after. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    static final String DOWNLOAD = "com.vevideoengine.downloadtask.methodchannel";
    static final String PRELOAD = "com.vevideoengine.preloadtask.methodchannel";
    static final String STRATEGY = "com.vevideoengine.ttvideoenginestrategy.methodchannel";
    static final String ABR = "com.vevideoengine.ttvideoabr.methodchannel";
    static final String ENGINE = "com.vevideoengine.ttvideoengine.methodchannel";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    final FlutterHost host = new FlutterHost();

    @Before
    public void attach() throws Exception {
        FlutterHost.OUT.clear();
        host.attach();
        System.setProperty("ttvideoengine.vod.dir", tmp.getRoot().getPath());
    }

    @After
    public void detach() throws Exception {
        host.line("{\"detach\": true}");
    }

    /** Plays a calls-file line written with ' for ". */
    void line(String json) throws Exception {
        host.line(json.replace('\'', '"'));
    }

    /** Invokes a method with arguments written with ' for ", and returns its reply line. */
    String call(String channel, String method, String args) throws Exception {
        int from = FlutterHost.OUT.size();
        line("{'channel': '" + channel + "', 'method': '" + method + "', 'args': " + args + "}");
        return find(from, "reply " + method + " ");
    }

    /** Runs the main looper until a line holding each fragment has come, and returns it. */
    String await(String... fragments) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            String found = find(0, fragments);
            if (found != null) {
                return found;
            }
        }
        fail("no line with " + String.join(", ", fragments));
        return null;
    }

    static String find(int from, String... fragments) {
        synchronized (FlutterHost.OUT) {
            next:
            for (String line : FlutterHost.OUT.subList(from, FlutterHost.OUT.size())) {
                for (String fragment : fragments) {
                    if (!line.contains(fragment)) {
                        continue next;
                    }
                }
                return line;
            }
        }
        return null;
    }

    /** A map as Dart's codec hands it to Android. */
    static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The value of an event line of a preload item's channel. */
    static JSONObject event(String line) throws Exception {
        return new JSONObject(line.substring(line.indexOf('{')));
    }

    /** A file of size random bytes. */
    File media(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File file = tmp.newFile(name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** A VOD model of vid, in the service's folder, with a 600 kbit/s stream at resolution 0 and a 1500 kbit/s one at 2. */
    String model(String vid, File low, File high) throws Exception {
        String json = ("{'vid': '" + vid + "', 'duration': 30, 'playInfoList': ["
                + "{'urls': ['" + low.toURI() + "'], 'cacheKey': '" + vid + "-0', 'bitrate': 600000, 'resolution': 0},"
                + "{'urls': ['" + high.toURI() + "'], 'cacheKey': '" + vid + "-2', 'bitrate': 1500000, 'resolution': 2}]}").replace('\'', '"');
        Files.write(new File(tmp.getRoot(), vid + ".json").toPath(), json.getBytes());
        return json;
    }
}
