/*
 * Connects every bridge to the Flutter engine. On attach, each bridge registers its channels on
 * the binding's messenger and is given the application context where it takes one. On detach, each
 * bridge clears its handlers through its static hook. Attaching again calls every registerChannel
 * again.
 */
package com.bytedance.ve.vodflutter.vod_player_flutter;

import android.content.Context;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * The plug-in's start: the Flutter engine attaches it, and it registers every bridge's channels.
 */
public class VodPlayerFlutterPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        Context context = flutterPluginBinding.getApplicationContext();
        DownloaderBridge.registerChannel(flutterPluginBinding, context);
        PreloadBridge.registerChannel(flutterPluginBinding, context);
        StrategyBridge.registerChannel(flutterPluginBinding.getBinaryMessenger(), context);
        TTVideoABRBridge.registerChannel(flutterPluginBinding);
        TTVideoEngineBridge.registerChannel(flutterPluginBinding, context);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        DownloaderBridge.onDetachedFromEngineStatic();
        PreloadBridge.onDetachedFromEngineStatic();
        StrategyBridge.onDetachedFromEngineStatic();
        TTVideoABRBridge.onDetachedFromEngineStatic();
        TTVideoEngineBridge.onDetachedFromEngineStatic();
    }
}
