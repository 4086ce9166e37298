package com.bytedance.ve.vodflutter.vod_player_flutter;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;

/**
 * An EventChannel on the binding's messenger that any thread may send events to. Each event is
 * delivered on the main thread, and dropped when Dart is not listening.
 */
public class SampleEventChannel implements EventChannel.StreamHandler {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile EventChannel.EventSink mEventSink;

    public SampleEventChannel(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding,
                              @NonNull String name) {
        new EventChannel(flutterPluginBinding.getBinaryMessenger(), name).setStreamHandler(this);
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        mEventSink = eventSink;
    }

    @Override
    public void onCancel(Object arguments) {
        mEventSink = null;
    }

    public void sendEventToStream(Object event) {
        mMainHandler.post(() -> {
            EventChannel.EventSink sink = mEventSink;
            if (sink != null) {
                sink.success(event);
            }
        });
    }
}
