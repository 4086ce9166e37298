package com.bytedance.ve.vodflutter.vod_player_flutter;

import androidx.annotation.NonNull;

import com.bytedance.ve.vodflutter.vod_player_flutter.utils.Utils;
import com.ss.ttvideoengine.DataLoaderHelper;
import com.ss.ttvideoengine.IPreLoaderItemCallBackListener;
import com.ss.ttvideoengine.PreLoaderItemCallBackInfo;
import com.ss.ttvideoengine.PreloaderURLItem;
import com.ss.ttvideoengine.TTVideoEngine;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.HashMap;

/**
 * Bridge class for URL preload functionality between Java and Flutter.
 * This class handles addTask requests for PreloaderURLItem and forwards
 * preload status callbacks from the native VeVodSDK to Flutter via EventChannel.
 * Each instance corresponds to a specific task ID.
 */
public class PreloaderURLItemBridge implements IPreLoaderItemCallBackListener {
    /**
     * Each bridge gets its own event channel named with the task ID, for example taskId 5 gives
     * "com.vevideoengine.preloadTaskURL.eventchannel_5".
     */
    private static final String PRELOADURL_EVENT_CHANNEL =
            "com.vevideoengine.preloadTaskURL.eventchannel";

    private final SampleEventChannel mSampleEventChannel;

    /**
     * Holds the size passed to the latest addTask and is echoed as "preloadSize" on success.
     */
    private long mPreloadSize;

    public PreloaderURLItemBridge(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding,
                                  final int taskId) {
        mSampleEventChannel =
                new SampleEventChannel(flutterPluginBinding,
                        PRELOADURL_EVENT_CHANNEL + "_" + taskId);
    }

    public void addTask(final String key, final String videoId, final long preloadSize,
                        @NonNull final String[] urls, final String cacheFilePath,
                        final int priorityLevel) {
        mPreloadSize = preloadSize;

        // Create PreloaderURLItem task
        PreloaderURLItem preloaderURLItem = new PreloaderURLItem(key, videoId, mPreloadSize, urls, cacheFilePath);
        preloaderURLItem.setCallBackListener(this);
        // Set priority level to control preload order
        preloaderURLItem.setPriorityLevel(priorityLevel);

        // Add task to preload manager
        TTVideoEngine.addTask(preloaderURLItem);
    }

    @Override
    public void preloadItemInfo(PreLoaderItemCallBackInfo callBackInfo) {
        if (callBackInfo == null) {
            return;
        }

        // Only keys 5, 3 and 2 reach Flutter. All other keys are dropped.
        HashMap<String, Object> sendMap = new HashMap<>();
        final HashMap<String, Object> params = new HashMap<>();
        switch (callBackInfo.getKey()) {
            case 5: { // onCancel
                sendMap.put("event", "onCancel");
                break;
            }
            case 3: { // onError
                sendMap.put("event", "onDidEnd");
                final com.ss.ttvideoengine.utils.Error error = callBackInfo.preloadError;
                if (error != null) {
                    final HashMap<String, Object> errorMap = new HashMap<>();
                    errorMap.put("code", error.code);
                    errorMap.put("msg", error.description);
                    params.put("error", errorMap);
                    sendMap.put("params", params);
                }
                break;
            }
            case 2: { // onSuccess
                sendMap.put("event", "onDidEnd");
                DataLoaderHelper.DataLoaderTaskProgressInfo preloadUrlInfo =
                        callBackInfo.preloadDataInfo;
                if (preloadUrlInfo != null) {
                    // A URL item has no resolution, so none is sent.
                    final HashMap<String, Object> infoMap = new HashMap<>();
                    infoMap.put("key", Utils.getNonNullString(preloadUrlInfo.mKey));
                    infoMap.put("videoId", Utils.getNonNullString(preloadUrlInfo.mVideoId));
                    infoMap.put("preloadSize", mPreloadSize);
                    infoMap.put("localFilePath", Utils.getNonNullString(preloadUrlInfo.mLocalFilePath));
                    infoMap.put("mediaSize", preloadUrlInfo.mMediaSize);
                    infoMap.put("cacheSizeFromZero", preloadUrlInfo.mCacheSizeFromZero);
                    infoMap.put("decryptionKey", Utils.getNonNullString(preloadUrlInfo.mDecryptionKey));
                    infoMap.put("taskType", preloadUrlInfo.mTaskType);
                    params.put("info", infoMap);
                    sendMap.put("params", params);
                }
                break;
            }
            default: {
                return;
            }
        }
        mSampleEventChannel.sendEventToStream(sendMap);
    }
}
