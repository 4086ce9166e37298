/*
 * Starts a preload task for a video whose model is already known and reports how it ends to
 * Flutter over an event channel owned by this task. Flutter calls addTask with a map, which
 * SourceUtils turns into a VideoModelSource. That source is wrapped in a PreloaderVideoModelItem,
 * given this object as its callback listener, optionally given an ABR-selected resolution, and
 * passed to TTVideoEngine.addTask. Because the model is present up front, the ABR choice is made
 * at once inside addTask rather than in a fetch-end listener. The engine later calls
 * preloadItemInfo, which sends cancel, error and success maps on the stream, using mPreloadSize
 * stored by addTask.
 */
package com.bytedance.ve.vodflutter.vod_player_flutter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.ve.vodflutter.vod_player_flutter.utils.SourceUtils;
import com.bytedance.ve.vodflutter.vod_player_flutter.utils.Utils;
import com.ss.ttvideoengine.DataLoaderHelper;
import com.ss.ttvideoengine.IPreLoaderItemCallBackListener;
import com.ss.ttvideoengine.PreLoaderItemCallBackInfo;
import com.ss.ttvideoengine.PreloaderVideoModelItem;
import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.abr.TTVideoABRStartupConfig;
import com.ss.ttvideoengine.abr.TTVideoABRStrategy;
import com.ss.ttvideoengine.source.VideoModelSource;
import com.ss.ttvideoengine.utils.TTVideoEngineLog;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.HashMap;

/**
 * Bridge class for VideoModel preload functionality between Java and Flutter.
 * This class handles addTask requests for PreloaderVideoModelItem and forwards
 * preload status callbacks from the native VeVodSDK to Flutter via EventChannel.
 * Each instance corresponds to a specific task ID.
 */
public class PreloaderVideoModelBridge implements IPreLoaderItemCallBackListener {
    /**
     * Base name only; the constructor appends "_" and the task id to make a per-task stream.
     */
    private static final String PRELOAD_VIDEOMODEL_EVENT_CHANNEL =
            "com.vevideoengine.preloadTaskVideoModel.eventchannel";
    /**
     * Log tag for every TTVideoEngineLog call in this class.
     */
    private static final String TAG = "Flutter_PreloaderVideoModelBridge";

    /**
     * One event stream per bridge, used only by preloadItemInfo.
     */
    private final SampleEventChannel mSampleEventChannel;

    /**
     * Size requested in addTask, echoed back in the success event; calling addTask again on the
     * same bridge replaces it.
     */
    private long mPreloadSize;

    public PreloaderVideoModelBridge(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding,
                                     final int taskId) {
        // For taskId 3 the name ends in "_3", and Flutter must subscribe to that exact name to
        // receive this task's events.
        mSampleEventChannel =
                new SampleEventChannel(flutterPluginBinding,
                        PRELOAD_VIDEOMODEL_EVENT_CHANNEL + "_" + taskId);
    }

    /**
     * Preloads from a model map instead of a vid. The hash, if given, picks an ABR config already
     * registered in TTVideoABRBridge.
     */
    public void addTask(@Nullable final HashMap<String, Object> videoModelSourceMap,
                        final long preloadSize, final int priorityLevel,
                        final String abrConfigHashCode) {
        mPreloadSize = preloadSize;

        // Convert map to VideoModelSource
        VideoModelSource videoModelSource = SourceUtils.map2VideoModelSource(videoModelSourceMap);
        // An unconvertible or null map only logs a warning. No task is added and no event reaches
        // Flutter, so the Flutter side never hears back for this task id.
        if (videoModelSource == null) {
            TTVideoEngineLog.w(TAG, "addTask failed: videoModelSource is null");
            return;
        }

        // Create PreloaderVideoModelItem task
        PreloaderVideoModelItem preloaderVideoModelItem = new PreloaderVideoModelItem(videoModelSource, mPreloadSize);
        // All status callbacks for this item will arrive in preloadItemInfo below.
        preloaderVideoModelItem.setCallBackListener(this);
        // Set priority level to control preload order
        preloaderVideoModelItem.setPriorityLevel(priorityLevel);

        // Select the preload resolution with the ABR configuration, if one is given
        if (abrConfigHashCode != null) {
            // The lookup happens immediately, so the config must already be registered under this
            // hash when addTask is called.
            TTVideoABRStartupConfig abrStartupConfig = TTVideoABRBridge.getConfigByHash(abrConfigHashCode);
            // Both a config and a model are needed; if either is missing the item keeps its
            // default resolution and only a debug line is logged.
            if (abrStartupConfig != null && videoModelSource.videoModel() != null) {
                // Calculate preload resolution using ABR strategy
                preloaderVideoModelItem.mResolution = TTVideoABRStrategy.preloadSelect(
                        videoModelSource.videoModel(), abrStartupConfig);
                // The log prints "null" when preloadSelect returns no resolution.
                TTVideoEngineLog.d(TAG, "PreloadSelect for VideoModelItem with ABR, resolution: " +
                        (preloaderVideoModelItem.mResolution != null ? preloaderVideoModelItem.mResolution.toString(0) : "null") +
                        ", abrHashCode: " + abrConfigHashCode);
            } else {
                // Logs which of the two inputs was missing, as booleans, to tell apart an unknown
                // hash from a source without a model.
                TTVideoEngineLog.d(TAG, "ABR config or VideoModel is null, abrHashCode: " + abrConfigHashCode +
                        ", abrConfig: " + (abrStartupConfig != null) +
                        ", videoModel: " + (videoModelSource.videoModel() != null));
            }
        } else {
            TTVideoEngineLog.d(TAG, "No ABR config provided for VideoModelItem preload");
        }

        // Add task to preload manager
        TTVideoEngine.addTask(preloaderVideoModelItem);
        // Logged after the task is handed over. The task runs asynchronously, and its outcome
        // arrives later through preloadItemInfo.
        TTVideoEngineLog.d(TAG, "PreloaderVideoModelItem task added, preloadSize: " + preloadSize +
                ", priorityLevel: " + priorityLevel);
    }

    @Override
    public void preloadItemInfo(PreLoaderItemCallBackInfo callBackInfo) {
        if (callBackInfo == null) {
            return;
        }

        // Only keys 2, 3 and 5 produce events. Other keys are dropped in the default branch.
        switch (callBackInfo.getKey()) {
            case 5: { // onCancel
                HashMap<String, Object> sendMap = new HashMap<>();
                sendMap.put("event", "onCancel");
                mSampleEventChannel.sendEventToStream(sendMap);
                break;
            }
            case 3: { // onError
                HashMap<String, Object> sendMap = new HashMap<>();
                // Error and success share the "onDidEnd" event name. Flutter tells them apart by
                // params carrying "error" or "info".
                sendMap.put("event", "onDidEnd");
                final com.ss.ttvideoengine.utils.Error error = callBackInfo.preloadError;
                // If the callback has no error object, the event goes out with no params at all.
                if (error != null) {
                    final HashMap<String, Object> params = new HashMap<>();
                    final HashMap<String, Object> errorMap = new HashMap<>();
                    errorMap.put("code", error.code);
                    errorMap.put("msg", error.description);

                    params.put("error", errorMap);
                    sendMap.put("params", params);
                }
                mSampleEventChannel.sendEventToStream(sendMap);
                break;
            }
            case 2: { // onSuccess
                HashMap<String, Object> sendMap = new HashMap<>();
                sendMap.put("event", "onDidEnd");
                DataLoaderHelper.DataLoaderTaskProgressInfo preloadUrlInfo =
                        callBackInfo.preloadDataInfo;
                // If the callback has no progress info, a bare "onDidEnd" is sent, just as for an
                // error without details.
                if (preloadUrlInfo != null) {
                    final HashMap<String, Object> params = new HashMap<>();
                    final HashMap<String, Object> infoMap = new HashMap<>();
                    infoMap.put("key", Utils.getNonNullString(preloadUrlInfo.mKey));
                    infoMap.put("videoId", Utils.getNonNullString(preloadUrlInfo.mVideoId));
                    infoMap.put("resolution", SourceUtils.resolution2Int(preloadUrlInfo.mResolution));
                    // Taken from addTask, not from the engine's progress info.
                    infoMap.put("preloadSize", mPreloadSize);
                    infoMap.put("localFilePath", Utils.getNonNullString(preloadUrlInfo.mLocalFilePath));
                    infoMap.put("mediaSize", preloadUrlInfo.mMediaSize);
                    infoMap.put("cacheSizeFromZero", preloadUrlInfo.mCacheSizeFromZero);
                    infoMap.put("decryptionKey", Utils.getNonNullString(preloadUrlInfo.mDecryptionKey));
                    infoMap.put("taskType", preloadUrlInfo.mTaskType);

                    params.put("info", infoMap);
                    sendMap.put("params", params);
                }
                mSampleEventChannel.sendEventToStream(sendMap);
                break;
            }
            // Unhandled keys send nothing to Flutter.
            default: {
                break;
            }
        }
    }
}
