/*
 * Holds the ABR startup configs that Dart builds over its channel, keyed by the text of the hash
 * code Dart sent, so that other code can fetch one through getConfigByHash. registerChannel must
 * run before Dart's createStartupConfig calls can reach the handler. Detaching only clears the
 * handler; the stored configs stay in the static map.
 */
package com.bytedance.ve.vodflutter.vod_player_flutter;

import androidx.annotation.Nullable;

import com.bytedance.ve.vodflutter.vod_player_flutter.utils.Utils;
import com.ss.ttvideoengine.abr.TTVideoABRStartupConfig;
import com.ss.ttvideoengine.utils.TTVideoEngineLog;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the ABR startup configs that Dart creates, each under the hash code that Dart gave it, as
 * text, so that preload calls can name a config by that hash.
 */
public class TTVideoABRBridge {
    private static final String TAG = "Flutter_TTVideoABRBridge";

    private static final String ABR_METHOD_CHANNEL = "com.vevideoengine.ttvideoabr.methodchannel";

    /**
     * Static and concurrent, so the configs outlive a detach and can be read while the channel's
     * handler adds more.
     */
    private static final Map<String, TTVideoABRStartupConfig> sConfigs = new ConcurrentHashMap<>();
    private static SampleMethodChannel sGlobalChannel;

    public static void registerChannel(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        sGlobalChannel = new SampleMethodChannel(new MethodChannel(flutterPluginBinding.getBinaryMessenger(),
                ABR_METHOD_CHANNEL));

        sGlobalChannel.setMethodCallHandler((call, result) -> {
            Object arguments = call.arguments();
            TTVideoEngineLog.d(TAG, "onGlobal MethodCall " + call.method + ", arguments:" + arguments);

            switch (call.method) {
                case "createStartupConfig": {
                    // The arguments must be a map; any other type fails this cast.
                    HashMap m = (HashMap) arguments;
                    TTVideoABRStartupConfig config = new TTVideoABRStartupConfig();
                    config.mBandwidth = Utils.getLong(m, "bandwidth", 0L, true);
                    // String.valueOf turns a missing hashCode into the key "null". A later config
                    // with the same hash replaces the earlier one.
                    sConfigs.put(String.valueOf(m.get("hashCode")), config);
                    result.success(null);
                    break;
                }
                default:
                    result.notImplemented();
            }
        });
    }

    public static void onDetachedFromEngineStatic() {
        if (sGlobalChannel != null) {
            sGlobalChannel.setMethodCallHandler(null);
        }
    }

    @Nullable
    public static TTVideoABRStartupConfig getConfigByHash(@Nullable String hashCode) {
        // Checked for null first because ConcurrentHashMap.get throws on a null key.
        return hashCode == null ? null : sConfigs.get(hashCode);
    }
}
