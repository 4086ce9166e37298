/*
 * Drives the preload channel end to end. It adds URL, vid and video-model tasks, each reporting on
 * its own event channel named by kind and hashCode, and it cancels tasks by key, by video id or
 * all at once. It also clears the cache and lets Dart choose which variants of an HLS master
 * playlist are preloaded. The last tests call SourceUtils and Utils directly to check how Dart
 * maps become sources, resolutions and encode types, and which malformed values raise
 * IllegalArgumentException.
 */
package com.bytedance.ve.vodflutter.vod_player_flutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bytedance.ve.vodflutter.vod_player_flutter.utils.SourceUtils;
import com.bytedance.ve.vodflutter.vod_player_flutter.utils.Utils;
import com.ss.ttvideoengine.Resolution;
import com.ss.ttvideoengine.source.VidPlayAuthTokenSource;
import com.ss.ttvideoengine.source.VideoModelSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;

public class PreloadTest extends HostTest {
    /** Listens to the task's channel, invokes the add method, and returns the value of the task's first event. */
    private JSONObject add(String kind, int hashCode, String method, String args) throws Exception {
        // The kind and the hashCode name the channel: kind URL and hashCode 101 give
        // com.vevideoengine.preloadTaskURL.eventchannel_101. Listening comes before the add call,
        // so the listener is in place before the task can report.
        String channel = "com.vevideoengine.preloadTask" + kind + ".eventchannel_" + hashCode;
        line("{'listen': '" + channel + "'}");
        assertEquals("reply " + method + " success null", call(PRELOAD, method, args));
        return event(await("event " + channel + " "));
    }

    private JSONObject addUrl(int hashCode, String key, String url, int preloadSize) throws Exception {
        // The videoId is the key with a vid- prefix: key pre-a gives vid-pre-a, which the first
        // test expects back in the event.
        return add("URL", hashCode, "ls_addTaskWithURLItem", "{'key': '" + key + "', 'videoId': 'vid-" + key
                + "', 'preloadSize': " + preloadSize + ", 'priorityLevel': 0, 'hashCode': " + hashCode + ", 'urls': ['" + url + "']}");
    }

    private JSONObject addVid(int hashCode, String vid, String abrHash) throws Exception {
        // abrHash is either empty or a fragment that names an ABR startup config. Either way it is
        // spliced inside the map, so one builder makes tasks with and without a config. Resolution
        // 2 is what the task asks for when no ABR pick overrides it.
        return add("Vid", hashCode, "ls_addTaskWithVidItem", "{'vid': '" + vid + "', 'playAuthToken': 't', 'preloadSize': 1000,"
                + " 'priorityLevel': 0, 'hashCode': " + hashCode + ", 'resolution': 2, 'codecType': 0" + abrHash + "}");
    }

    private JSONObject addModel(int hashCode, String source, String abrHash) throws Exception {
        return add("VideoModel", hashCode, "ls_addTaskWithVideoModelItem", "{'preloadSize': 1000, 'priorityLevel': 0,"
                + " 'hashCode': " + hashCode + ", 'videoModelSource': " + source + abrHash + "}");
    }

    @Test
    public void urlItemCachesTheFirstBytes() throws Exception {
        File source = media("a.mp4", 100_000);
        JSONObject info = addUrl(101, "pre-a", source.toURI().toString(), 1000).getJSONObject("params").getJSONObject("info");
        // The 1000-byte preload of a 100000-byte file reports the whole resource as mediaSize,
        // while cacheSizeFromZero stops at the 1000 limit. taskType is 1, and a URL item's info
        // carries no resolution key.
        assertEquals("onDidEnd pre-a vid-pre-a 1000 100000 1000 1 false", "onDidEnd " + info.get("key") + " " + info.get("videoId") + " "
                + info.get("preloadSize") + " " + info.get("mediaSize") + " " + info.get("cacheSizeFromZero") + " "
                + info.get("taskType") + " " + info.has("resolution"));
        // The cached file must hold exactly the first 1000 bytes of the source, not more.
        assertArrayEquals(Arrays.copyOf(Files.readAllBytes(source.toPath()), 1000),
                Files.readAllBytes(new File(info.getString("localFilePath")).toPath()));
    }

    @Test
    public void unreadableUrlEndsWithAnError() throws Exception {
        // A file URI that points to no file makes the load fail. The failure reaches Dart as
        // onDidEnd with error code -1, not as onCancel.
        JSONObject event = addUrl(102, "pre-missing", new File(tmp.getRoot(), "missing").toURI().toString(), 1000);
        assertEquals("onDidEnd -1", event.get("event") + " " + event.getJSONObject("params").getJSONObject("error").get("code"));
    }

    @Test
    public void vidAndVideoModelItemsTakeTheAbrPick() throws Exception {
        // This uses a 1000000 bandwidth ABR config at hashCode 103. Vid and model tasks that name
        // that config expect the resolution 0 stream (key suffix -0), while tasks without it keep
        // the resolution 2 they asked for.
        String model = model("pre-v", media("low.mp4", 2000), media("high.mp4", 2000));
        assertEquals("reply createStartupConfig success null", call(ABR, "createStartupConfig", "{'hashCode': 103, 'bandwidth': 1000000}"));
        String withAbr = ", 'abrStartupConfigHashCode': 103";
        assertEquals("pre-v-0 0", info(addVid(104, "pre-v", withAbr)));
        assertEquals("pre-v-2 2", info(addVid(105, "pre-v", "")));

        // The playInfoList is cut out of the JSON model from its first '[', its keys are renamed
        // to pre-m and its quotes are made single so it fits the args string. The next line drops
        // the final character so the list can be followed by the test's own closing brace.
        String playInfoList = model.substring(model.indexOf('[')).replace("pre-v-", "pre-m-").replace('"', '\'');
        String source = "{'vid': 'pre-m', 'duration': 30, 'resolution': 2, 'playInfoList': " + playInfoList.substring(0, playInfoList.length() - 1);
        assertEquals("pre-m-0 0", info(addModel(106, source + "}", withAbr)));
        assertEquals("pre-m-2 2", info(addModel(107, source + "}", "")));
        // A jsonModel passed as a quoted JSON string keeps the model's own pre-v keys. With no ABR
        // config, the resolution 2 stream is taken.
        assertEquals("pre-v-2 2", info(addModel(108, "{'resolution': 2, 'jsonModel': " + JSONObject.quote(model).replace('"', '\'') + "}", "")));
    }

    /**
     * Reduces an event to key and resolution, for example "pre-v-2 2".
     */
    private static String info(JSONObject event) throws Exception {
        JSONObject info = event.getJSONObject("params").getJSONObject("info");
        return info.get("key") + " " + info.get("resolution");
    }

    @Test
    public void cancelByKeyByVideoIdAndAllEndTheirTasks() throws Exception {
        // A 300000-byte file with preloadSize 300000 needs several blocks, so each task is still
        // running when its cancel arrives.
        String url = media("long.mp4", 300_000).toURI().toString();
        String[] cancels = {"ls_cancelTaskByKey 'pre-c1'", "ls_cancelTaskByVideoId 'vid-pre-c2'", "ls_cancelAllTask null"};
        for (int i = 1; i <= 3; i++) {
            // Task i uses hashCode 11i, key pre-ci and video id vid-pre-ci, and the i-th cancel
            // below targets task i.
            line("{'listen': 'com.vevideoengine.preloadTaskURL.eventchannel_11" + i + "'}");
            call(PRELOAD, "ls_addTaskWithURLItem", "{'key': 'pre-c" + i + "', 'videoId': 'vid-pre-c" + i
                    + "', 'preloadSize': 300000, 'priorityLevel': 0, 'hashCode': 11" + i + ", 'urls': ['" + url + "']}");
        }
        for (int i = 1; i <= 3; i++) {
            // Each cancel entry splits at its one space into method and args, so the args must not
            // contain a space.
            String[] methodAndArgs = cancels[i - 1].split(" ");
            call(PRELOAD, methodAndArgs[0], methodAndArgs[1]);
            // Each cancel must end its own task with an onCancel event whose object holds only the
            // event name.
            await("event com.vevideoengine.preloadTaskURL.eventchannel_11" + i + " {\"event\":\"onCancel\"}");
        }
    }

    @Test
    public void clearAllCachesRemovesTheFilesAndTheFolderUnlessFalse() throws Exception {
        String url = media("clear.mp4", 1000).toURI().toString();
        File cached = new File(addUrl(121, "pre-clear", url, 1000).getJSONObject("params").getJSONObject("info").getString("localFilePath"));
        assertTrue(cached.exists());
        // false deletes the cached files but keeps the cache folder, while null removes the folder
        // as well.
        call(PRELOAD, "ls_clearAllCaches", "false");
        assertEquals(false + " " + true, cached.exists() + " " + cached.getParentFile().exists());
        call(PRELOAD, "ls_clearAllCaches", "null");
        assertFalse(cached.getParentFile().exists());
    }

    @Test
    public void hlsMasterPlaylistAsksDartWhichUrlsToPreload() throws Exception {
        File chosen = media("720.mp4", 3000);
        File master = tmp.newFile("master.m3u8");
        Files.write(master.toPath(), ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=600000,RESOLUTION=640x360\n360.mp4\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1500000,RESOLUTION=1280x720\n720.mp4\n").getBytes());
        // Dart is set to answer onMasterM3U8PlaylistSelectPreloadUrls with a one-entry list naming
        // the 720 file. The quotes are escaped twice so that they survive inside the args string.
        line("{'answer': '" + PRELOAD + "', 'method': 'onMasterM3U8PlaylistSelectPreloadUrls', 'reply': '[{\\'url\\': \\'" + chosen.toURI() + "\\'}]'}");
        JSONObject info = addUrl(131, "pre-hls", master.toURI().toString(), 1000).getJSONObject("params").getJSONObject("info");
        // The logged call is split at its first three spaces, so the fourth piece is its argument,
        // a JSON string. Wrapping that string as the value of key a lets getString unquote it
        // before it is parsed.
        JSONObject asked = new JSONObject(new JSONObject("{\"a\":" + find(0, "onMasterM3U8PlaylistSelectPreloadUrls").split(" ", 4)[3] + "}").getString("a"));
        // The second variant is the 1500000-bandwidth 720 stream. Its relative url is resolved
        // against the playlist's location, which is why it equals the chosen file's URI.
        assertEquals(chosen.toURI() + " 1500000", asked.getJSONArray("variants").getJSONObject(1).get("url") + " "
                + asked.getJSONArray("variants").getJSONObject(1).get("bandwidth"));
        // mediaSize and the cached bytes come from the chosen variant, not from the playlist file.
        assertEquals(3000, info.getLong("mediaSize"));
        assertArrayEquals(Arrays.copyOf(Files.readAllBytes(chosen.toPath()), 1000),
                Files.readAllBytes(new File(info.getString("localFilePath")).toPath()));
    }

    @Test
    public void map2VideoModelSourceTakesJsonModelOrPlayInfoListAndRejectsBadMaps() {
        HashMap<String, Object> stream = map("urls", new ArrayList<>(List.of("file:/s")), "bitrate", 5, "resolution", 2);
        // The source's resolution 2 comes back as Resolution.SuperHigh, and the model keeps the
        // vid and the duration 7.
        VideoModelSource source = SourceUtils.map2VideoModelSource(map("vid", "m", "duration", 7, "playInfoList", new ArrayList<>(List.of(stream)), "resolution", 2));
        assertEquals("m 7 5 SuperHigh", source.vid() + " " + source.videoModel().getVideoInfo(null).mVideoDuration + " "
                + source.videoModel().getVideoInfo(Resolution.SuperHigh).getValueInt(3) + " " + source.resolution());
        // When jsonModel is present the map's own vid is ignored: the vid comes from the JSON, and
        // resolution stays null because none is given.
        source = SourceUtils.map2VideoModelSource(map("vid", "ignored", "jsonModel", "{\"vid\": \"j\", \"playInfoList\": []}"));
        assertEquals("j null", source.vid() + " " + source.resolution());

        // The map is rejected when it is null, when jsonModel does not parse, when the vid is
        // empty, or when resolution is 28, one past the last valid index.
        assertThrows(IllegalArgumentException.class, () -> SourceUtils.map2VideoModelSource(null));
        assertThrows(IllegalArgumentException.class, () -> SourceUtils.map2VideoModelSource(map("jsonModel", "not json")));
        assertThrows(IllegalArgumentException.class, () -> SourceUtils.map2VideoModelSource(map("vid", "")));
        assertThrows(IllegalArgumentException.class, () -> SourceUtils.map2VideoModelSource(map("vid", "m", "resolution", 28)));
    }

    @Test
    public void streamItemDefaultsMissingValuesAndRejectsWrongOnes() {
        SourceUtils.StreamItem item = new SourceUtils.StreamItem(map());
        // An empty map gives an empty url list, a null cache key, bitrate 0 and a null resolution.
        // A non-numeric width or a negative resolution throws instead.
        assertEquals("[] null 0 null", item.getUrls() + " " + item.getCacheKey() + " " + item.getBitrate() + " " + item.getResolution());
        assertThrows(IllegalArgumentException.class, () -> new SourceUtils.StreamItem(null));
        assertThrows(IllegalArgumentException.class, () -> new SourceUtils.StreamItem(map("width", "wide")));
        assertThrows(IllegalArgumentException.class, () -> new SourceUtils.StreamItem(map("resolution", -1)));
    }

    @Test
    public void utilsGettersRejectWrongTypes() {
        // Each entry breaks one getter's rule: a string where a number is wanted, a number where a
        // string is, an empty string under the non-empty flag, a list holding null, a list of
        // non-maps, and a map whose key is not a string.
        HashMap<String, Object> map = map("s", "x", "n", 1, "empty", "", "list", new ArrayList<>(Arrays.asList("a", null)),
                "maps", new ArrayList<>(List.of(1)), "keys", new ArrayList<>(List.of(new TreeMap<>(Collections.singletonMap(1, 1)))));
        assertThrows(IllegalArgumentException.class, () -> Utils.getInteger(map, "s", 0));
        assertThrows(IllegalArgumentException.class, () -> Utils.getLong(map, "s", 0L, false));
        assertThrows(IllegalArgumentException.class, () -> Utils.getString(map, "n", null));
        assertThrows(IllegalArgumentException.class, () -> Utils.getString(map, "empty", null, true));
        assertThrows(IllegalArgumentException.class, () -> Utils.getStringList(map, "list"));
        assertThrows(IllegalArgumentException.class, () -> Utils.getHashMapList(map, "s", false));
        assertThrows(IllegalArgumentException.class, () -> Utils.getHashMapList(map, "maps", false));
        assertThrows(IllegalArgumentException.class, () -> Utils.getHashMapList(map, "keys", false));
        // The trailing true makes a missing key an error instead of falling back to the default.
        assertThrows(IllegalArgumentException.class, () -> Utils.getInteger(map, "missing", 0, true));
    }

    @Test
    public void resolutionAndEncodeTypeTablesGoBothWays() throws Exception {
        // Resolutions 0 through 27 round-trip through both tables and match the enum's own index.
        for (int i = 0; i < 28; i++) {
            Resolution resolution = SourceUtils.int2Resolution(i);
            assertEquals(i + " " + i, SourceUtils.resolution2Int(resolution) + " " + resolution.getIndex());
        }
        assertThrows(IllegalArgumentException.class, () -> SourceUtils.int2Resolution(28));
        assertThrows(IllegalArgumentException.class, () -> SourceUtils.resolution2Int(null));
        // Encode types 0, 3 and 4 are accepted and written back under encodeType, while 1 is
        // rejected.
        for (int encodeType : new int[] {0, 3, 4}) {
            VidPlayAuthTokenSource source = new VidPlayAuthTokenSource.Builder().setEncodeType(SourceUtils.int2EncodeType(encodeType)).build();
            assertEquals(encodeType, new JSONObject(SourceUtils.strategySource2JSON(source)).getInt("encodeType"));
        }
        assertThrows(IllegalArgumentException.class, () -> SourceUtils.int2EncodeType(1));
    }
}
