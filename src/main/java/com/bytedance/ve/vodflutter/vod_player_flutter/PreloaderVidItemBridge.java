/*
 * Starts a preload task for one video given by a vid and play-auth token, and reports how it ends
 * to Flutter over an event channel owned by this task. Flutter calls addTask, which builds a
 * VidPlayAuthTokenSource, wraps it in a PreloaderVidItem, registers this object as the item's
 * callback listener and hands the item to TTVideoEngine.addTask. When the item's video model fetch
 * ends, its resolution may be replaced by an ABR choice looked up by hash through
 * TTVideoABRBridge. The engine then calls preloadItemInfo, which turns cancel, error and success
 * callbacks into maps sent on the stream. mPreloadSize is the one field addTask writes and
 * preloadItemInfo reads.
 */
package com.bytedance.ve.vodflutter.vod_player_flutter;

import androidx.annotation.NonNull;

import com.bytedance.ve.vodflutter.vod_player_flutter.utils.SourceUtils;
import com.bytedance.ve.vodflutter.vod_player_flutter.utils.Utils;
import com.ss.ttvideoengine.DataLoaderHelper;
import com.ss.ttvideoengine.IPreLoaderItemCallBackListener;
import com.ss.ttvideoengine.PreLoaderItemCallBackInfo;
import com.ss.ttvideoengine.PreloaderVidItem;
import com.ss.ttvideoengine.Resolution;
import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.abr.TTVideoABRStartupConfig;
import com.ss.ttvideoengine.abr.TTVideoABRStrategy;
import com.ss.ttvideoengine.source.VidPlayAuthTokenSource;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.HashMap;

/**
 * Bridge class for VID preload functionality between Java and Flutter.
 * This class handles addTask requests for PreloaderVidItem and forwards
 * preload status callbacks from the native VeVodSDK to Flutter via EventChannel.
 * Each instance corresponds to a specific task ID.
 */
public class PreloaderVidItemBridge implements IPreLoaderItemCallBackListener {
    /**
     * Base name only; the constructor appends the task id so each task gets its own stream.
     */
    private static final String PRELOADVID_EVENT_CHANNEL =
            "com.vevideoengine.preloadTaskVid.eventchannel";

    /**
     * Created once per bridge and used only by preloadItemInfo to push event maps to Flutter.
     */
    private final SampleEventChannel mSampleEventChannel;

    /**
     * Requested preload size, kept so the success event can report it; a second addTask on the
     * same bridge overwrites it.
     */
    private long mPreloadSize;

    public PreloaderVidItemBridge(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding,
                                  final int taskId) {
        // For taskId 7 the channel is named "com.vevideoengine.preloadTaskVid.eventchannel_7", so
        // the Flutter side must listen on the same suffixed name.
        mSampleEventChannel =
                new SampleEventChannel(flutterPluginBinding,
                        PRELOADVID_EVENT_CHANNEL + "_" + taskId);
    }

    /**
     * Flutter-side integer codes for encode type and resolution are converted through SourceUtils
     * before the source is built. The ABR hash is only used later, inside the fetch-end listener.
     */
    public void addTask(@NonNull final String videoId, @NonNull final String playAuth,
                        final long preloadSize, final int priorityLevel,
                        final String tag, final int resolutionType,
                        final int encodeType, final String abrConfigHashCode) {
        mPreloadSize = preloadSize;

        // Build VidPlayAuthTokenSource with encodeType and resolution
        String encodeTypeStr = SourceUtils.int2EncodeType(encodeType);
        Resolution resolution = SourceUtils.int2Resolution(resolutionType);

        VidPlayAuthTokenSource vidPlayAuthTokenSource = new VidPlayAuthTokenSource
                .Builder()
                .setVid(videoId)
                .setPlayAuthToken(playAuth)
                .setTag(tag)
                .setEncodeType(encodeTypeStr)
                .setResolution(resolution)
                .build();

        // Create PreloaderVidItem task
        PreloaderVidItem preloaderVidItem = new PreloaderVidItem(vidPlayAuthTokenSource, mPreloadSize);
        // Registering this object routes every status callback for the item to preloadItemInfo
        // below.
        preloaderVidItem.setCallBackListener(this);
        // Set priority level to control preload order
        preloaderVidItem.setPriorityLevel(priorityLevel);

        // Select the preload resolution with the ABR configuration once the video model is fetched
        preloaderVidItem.setFetchEndListener((model, error) -> {
            // With no model there is nothing to choose from, so the item keeps the resolution it
            // already has.
            if (model == null) {
                // If model is null, skip ABR selection during preload
                return;
            }
            // The config is looked up when the fetch ends, not when addTask runs, so it uses
            // whatever TTVideoABRBridge holds for the hash at that moment.
            TTVideoABRStartupConfig abrStartupConfig = TTVideoABRBridge.getConfigByHash(abrConfigHashCode);
            if (abrStartupConfig != null) {
                // Overrides the resolution that came from resolutionType. If no config is found
                // for the hash, the item is left as it is.
                preloaderVidItem.mResolution = TTVideoABRStrategy.preloadSelect(model, abrStartupConfig);
            }
        });

        // Add task to preload manager
        TTVideoEngine.addTask(preloaderVidItem);
    }

    @Override
    public void preloadItemInfo(PreLoaderItemCallBackInfo callBackInfo) {
        if (callBackInfo == null) {
            return;
        }

        // Only keys 2, 5 and 3 are forwarded. Each case builds a fresh map whose "event" entry
        // names the outcome for Flutter.
        switch (callBackInfo.getKey()) {
            case 5: { // onCancel
                HashMap<String, Object> sendMap = new HashMap<>();
                sendMap.put("event", "onCancel");
                mSampleEventChannel.sendEventToStream(sendMap);
                break;
            }
            case 3: { // onError
                HashMap<String, Object> sendMap = new HashMap<>();
                // Errors use the same "onDidEnd" event as success. Flutter tells them apart by
                // whether params holds "error" or "info".
                sendMap.put("event", "onDidEnd");
                final com.ss.ttvideoengine.utils.Error error = callBackInfo.preloadError;
                // With no error object the event is sent with no params, so Flutter receives a
                // bare "onDidEnd".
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
                if (preloadUrlInfo != null) {
                    final HashMap<String, Object> params = new HashMap<>();
                    final HashMap<String, Object> infoMap = new HashMap<>();
                    infoMap.put("key", Utils.getNonNullString(preloadUrlInfo.mKey));
                    infoMap.put("videoId", Utils.getNonNullString(preloadUrlInfo.mVideoId));
                    infoMap.put("resolution", SourceUtils.resolution2Int(preloadUrlInfo.mResolution));
                    // Reports the size requested in addTask rather than anything taken from the
                    // callback info.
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
            // Any other key is dropped without sending an event.
            default: {
                break;
            }
        }
    }
}
