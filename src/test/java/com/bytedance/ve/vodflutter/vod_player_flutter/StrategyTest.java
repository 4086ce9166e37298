/*
 * Exercises the engine strategy through its channel. Each test starts from a cleared strategy and
 * a 2000-byte clip, enables a strategy type, sets the source list and starts at an index. It then
 * waits for log lines saying which of the next sources were preloaded or pre-rendered. Preloading
 * goes through the preload task factory and takes the ABR pick, and pre-rendering asks Dart for an
 * engine by its id. The last test converts Dart source maps of each sourceType straight to JSON.
 */
package com.bytedance.ve.vodflutter.vod_player_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bytedance.ve.vodflutter.vod_player_flutter.utils.SourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class StrategyTest extends HostTest {
    private String url;

    @Before
    public void clearStrategy() throws Exception {
        url = media("clip.mp4", 2000).toURI().toString();
        // Clearing first keeps sources or a strategy left by an earlier test from producing
        // preload or pre-render lines.
        assertEquals("reply clearAllEngineStrategy success null", call(STRATEGY, "clearAllEngineStrategy", "null"));
    }

    private String urlSource(String key) {
        // sourceType 1 is a URL source. The key serves as both vid and cacheKey, so the preload
        // log names the source as key:<key>.
        return "{'sourceType': 1, 'vid': '" + key + "', 'urls': ['" + url + "'], 'urlExpiredTimes': ['99'], 'cacheKey': '" + key + "', 'encodeType': 0}";
    }

    /**
     * scene is always 1 here; only strategyType varies.
     */
    private void enable(int type) throws Exception {
        assertEquals("reply enableEngineStrategy success null", call(STRATEGY, "enableEngineStrategy", "{'strategyType': " + type + ", 'scene': 1}"));
    }

    @Test
    public void preloadStrategyPreloadsTheNextSourcesThroughTheFactoryWithItsAbrPick() throws Exception {
        String model = model("st-v", media("low.mp4", 2000), media("high.mp4", 2000));
        call(ABR, "createStartupConfig", "{'hashCode': 201, 'bandwidth': 2000000}");
        enable(0);
        // The list holds URL st-u0, vid st-v asking for resolution 0, and URL st-u2. The model
        // source st-m is appended after them, at index 3.
        call(STRATEGY, "setStrategyVideoSources", "[" + urlSource("st-u0") + ", {'sourceType': 0, 'vid': 'st-v', 'playAuthToken': 't',"
                + " 'encodeType': 0, 'resolution': 0, 'isDash': false, 'isHLS': false}, " + urlSource("st-u2") + "]");
        call(STRATEGY, "addStrategyVideoSources", "[{'sourceType': 2, 'resolution': 0, 'jsonModel': "
                + JSONObject.quote(model.replace("st-v", "st-m")).replace('"', '\'') + "}]");
        assertEquals("reply setPreloadTaskFactory success true", call(STRATEGY, "setPreloadTaskFactory", "null"));
        assertEquals("reply isPreloadTaskFactorySet success true", call(STRATEGY, "isPreloadTaskFactorySet", "null"));
        // An unknown hashCode and an empty one give different error codes, and 201 matches the
        // config created above.
        assertEquals("reply updatePreloadABRConfigByHash error CONFIG_NOT_FOUND Config not found for hashCode: 999",
                call(STRATEGY, "updatePreloadABRConfigByHash", "999"));
        assertEquals("reply updatePreloadABRConfigByHash error INVALID_ARGUMENT hashCode is required",
                call(STRATEGY, "updatePreloadABRConfigByHash", "''"));
        assertEquals("reply updatePreloadABRConfigByHash success null", call(STRATEGY, "updatePreloadABRConfigByHash", "201"));

        // From index 0 the next two sources are preloaded. st-v takes its -2 stream, the ABR pick
        // at 2000000 bandwidth, although the source asked for 0. From index 2 the appended model
        // source gets the same pick.
        call(STRATEGY, "startPreloadWithIndex", "0");
        await("preload 2 key:st-v-2,");
        await("preload 2 key:st-u2,");
        call(STRATEGY, "startPreloadWithIndex", "2");
        await("preload 2 key:st-m-2,");
    }

    @Test
    public void preRenderHandsTheEngineThatDartCreatedToTheStrategy() throws Exception {
        call(ENGINE, "createEngine", "202");
        // Engine 202 exists before Dart is set to answer onCreatePreRenderEngine with its id, so
        // the strategy receives a registered engine.
        line("{'answer': '" + STRATEGY + "', 'method': 'onCreatePreRenderEngine', 'reply': 202}");
        enable(1);
        call(STRATEGY, "setStrategyVideoSources", "[" + urlSource("st-p0") + ", " + urlSource("st-p1") + "]");
        call(STRATEGY, "startPreloadWithIndex", "0");
        // The Dart call must name the next source, st-p1, and carry its urlExpiredTimes. The
        // backslashes match the quotes as they are escaped in the logged arguments.
        await("call " + STRATEGY + " onCreatePreRenderEngine", "st-p1", "urlExpiredTimes\\\":[\\\"99\\\"]");
        // The ready line names the engine by its hash in hex, which ties it to the engine
        // registered as 202.
        await("pre-render engine " + Integer.toHexString(TTVideoEngineBridge.EngineParams.findEngine(202).hashCode()) + " ready for vid st-p1");
    }

    @Test
    public void strategyTypeChoosesPreloadPreRenderOrBothAndNegativeIndexDoesNothing() throws Exception {
        call(ENGINE, "createEngine", "203");
        line("{'answer': '" + STRATEGY + "', 'method': 'onCreatePreRenderEngine', 'reply': 203}");
        // Strategy type, index, then whether the next source is preloaded and whether it is pre-rendered.
        String[][] runs = {{"2", "-1", "false false"}, {"2", "0", "true true"}, {"3", "0", "false false"},
                {"0", "0", "true false"}, {"1", "0", "false true"}};
        // Type 0 preloads only, 1 only pre-renders, 2 does both and 3 neither, while index -1
        // triggers nothing even under type 2. Each run's key is distinct, so lines from earlier
        // runs cannot match.
        for (String[] run : runs) {
            String key = "st-t" + run[0] + "_" + run[1];
            call(STRATEGY, "clearAllEngineStrategy", "null");
            enable(Integer.parseInt(run[0]));
            call(STRATEGY, "setStrategyVideoSources", "[" + urlSource("st-t") + ", " + urlSource(key) + "]");
            call(STRATEGY, "startPreloadWithIndex", run[1]);
            if (run[2].startsWith("true")) {
                await("preload 2 key:" + key + ",");
            }
            if (run[2].endsWith("true")) {
                await("ready for vid " + key);
            }
            // After settling, both lines are looked up again, so a run expected to give false
            // fails if its line came late.
            host.settle();
            assertEquals(key, run[2], (find(0, "preload 2 key:" + key + ",") != null) + " " + (find(0, "ready for vid " + key) != null));
        }
    }

    @Test
    public void sourcesGoFromDartMapsToJsonForEachKind() throws Exception {
        ArrayList<String> urls = new ArrayList<>(List.of("file:/u"));
        ArrayList<String> expires = new ArrayList<>(List.of("99"));
        // A URL source always gains isHDRSource false, and JSONObject escapes the slash in
        // file:/u.
        assertEquals("{\"sourceType\":1,\"vid\":\"u\",\"urls\":[\"file:\\/u\"],\"cacheKey\":\"k\",\"urlExpiredTimes\":[\"99\"],\"encodeType\":3,\"isHDRSource\":false}",
                SourceUtils.strategySource2JSON(SourceUtils.map2StrategySource(map("sourceType", 1, "vid", "u", "urls", urls,
                        "urlExpiredTimes", expires, "cacheKey", "k", "encodeType", 3))));
        // A vid source's JSON leaves out the isDash and isHLS flags that the map carried.
        assertEquals("{\"sourceType\":0,\"vid\":\"v\",\"playAuthToken\":\"t\",\"encodeType\":4,\"resolution\":10}",
                SourceUtils.strategySource2JSON(SourceUtils.map2StrategySource(map("sourceType", 0, "vid", "v", "playAuthToken", "t",
                        "encodeType", 4, "resolution", 10, "isDash", false, "isHLS", false))));
        HashMap<String, Object> stream = map("urls", urls, "urlExpiredTimes", expires, "cacheKey", "c", "bitrate", 5, "resolution", 2);
        // Inside a model source's streams, urlExpiredTimes is written as expires, and the missing
        // width and height become 0.
        assertEquals("{\"sourceType\":2,\"vid\":\"m\",\"duration\":7,\"resolution\":2,\"playInfoList\":[{\"urls\":[\"file:\\/u\"],"
                        + "\"expires\":[\"99\"],\"cacheKey\":\"c\",\"width\":0,\"height\":0,\"bitrate\":5,\"resolution\":2}]}",
                SourceUtils.strategySource2JSON(SourceUtils.map2StrategySource(map("sourceType", 2, "vid", "m", "duration", 7,
                        "resolution", 2, "playInfoList", new ArrayList<>(List.of(stream))))));
        // An unknown sourceType gives null rather than an exception.
        assertNull(SourceUtils.map2StrategySource(map("sourceType", 5)));
        // Optional keys left out: no encode type, resolution or flags.
        assertEquals("{\"sourceType\":1,\"vid\":\"u\",\"urls\":[\"file:\\/u\"],\"cacheKey\":\"k\",\"isHDRSource\":false}",
                SourceUtils.strategySource2JSON(SourceUtils.map2StrategySource(map("sourceType", 1, "vid", "u", "urls", urls, "cacheKey", "k"))));
        assertEquals("{\"sourceType\":0,\"vid\":\"v\",\"playAuthToken\":\"t\"}",
                SourceUtils.strategySource2JSON(SourceUtils.map2StrategySource(map("sourceType", 0, "vid", "v", "playAuthToken", "t"))));
    }
}
