/*
 * Builds a TTVideoEngine for each createEngine call from Dart and keeps it under the integer hash
 * code Dart sent, where findEngine looks it up. The engines are made with the context given at
 * registration. They stay in the static map after the handler is cleared on detach.
 */
package com.bytedance.ve.vodflutter.vod_player_flutter;

import android.content.Context;

import androidx.annotation.Nullable;

import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.utils.TTVideoEngineLog;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates the engines that Dart asks for, each under the hash code that Dart gave it.
 */
public class TTVideoEngineBridge {
    private static final String TAG = "Flutter_TTVideoEngineBridge";

    private static final String ENGINE_METHOD_CHANNEL = "com.vevideoengine.ttvideoengine.methodchannel";

    private static SampleMethodChannel sGlobalChannel;

    public static void registerChannel(FlutterPlugin.FlutterPluginBinding flutterPluginBinding, Context context) {
        sGlobalChannel = new SampleMethodChannel(new MethodChannel(flutterPluginBinding.getBinaryMessenger(),
                ENGINE_METHOD_CHANNEL));

        sGlobalChannel.setMethodCallHandler((call, result) -> {
            Object arguments = call.arguments();
            TTVideoEngineLog.d(TAG, "onGlobal MethodCall " + call.method + ", arguments:" + arguments);

            switch (call.method) {
                case "createEngine":
                    // The argument must be an Integer; null or any other type throws here. A
                    // repeated hash code replaces the earlier engine.
                    EngineParams.sEngines.put((int) arguments, new TTVideoEngine(context));
                    result.success(null);
                    break;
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

    /**
     * The engines that Dart created, keyed by Dart's hash code.
     */
    public static class EngineParams {
        /**
         * Private, yet written by the outer class's handler, which Java allows for a nested class.
         */
        private static final Map<Integer, TTVideoEngine> sEngines = new ConcurrentHashMap<>();

        @Nullable
        public static TTVideoEngine findEngine(int hashCode) {
            // Returns null when Dart never created an engine with that hash code.
            return sEngines.get(hashCode);
        }
    }
}
