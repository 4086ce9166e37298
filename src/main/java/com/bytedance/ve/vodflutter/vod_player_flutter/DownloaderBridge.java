/*
 * Bridges the native video downloader to Flutter over two channels: a method channel whose handler
 * turns Dart calls into downloader and engine settings or task actions, and an event channel that
 * pushes download state, progress, completion and resume events back as JSON strings.
 * registerChannel must run first, because it fills the static context, main-thread handler, event
 * sink hook and channel that every other method reads. Tasks cross the channel as maps: taskToJson
 * builds them from live tasks and jsonToTask asks the downloader for the matching task again.
 * Downloader callbacks only reach Dart once loadAllTask has installed the shared listener.
 */
package com.bytedance.ve.vodflutter.vod_player_flutter;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.bytedance.ve.vodflutter.vod_player_flutter.utils.SourceUtils;
import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.database.VideoModelDBManager;
import com.ss.ttvideoengine.download.DownloadTask;
import com.ss.ttvideoengine.download.DownloadURLTask;
import com.ss.ttvideoengine.download.DownloadVidTask;
import com.ss.ttvideoengine.download.Downloader;
import com.ss.ttvideoengine.download.IDownloaderListener;
import com.ss.ttvideoengine.utils.Error;
import com.ss.ttvideoengine.utils.TTVideoEngineLog;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public  class DownloaderBridge {
    private static final String TAG = "Flutter_DownloaderBridge";

    private static final String Downloader_METHOD_CHANNEL =
            "com.vevideoengine.downloadtask.methodchannel";
    private static final String Downloader_EVENT_CHANNEL =
            "com.vevideoengine.downloadtask.eventchannel";

    /**
     * Static state is shared by all calls and is replaced on each registerChannel, so only the
     * most recent binding receives events.
     */
    private static FlutterPlugin.FlutterPluginBinding mFlutterPluginBinding;
    private static Context mContext;
    /**
     * Set by the Dart side subscribing and cleared on cancel; events sent while it is null are
     * dropped.
     */
    private static EventChannel.EventSink mEventSink;
    private static SampleMethodChannel sGlobalChannel;
    /**
     * Holds the reply target for the latest loadAllTask call only; a newer call overwrites it, so
     * an earlier pending call never gets its callback.
     */
    private static LoadAllTaskListener sLoadAllTaskListener;

    private static EventChannel mEventChannel;

    private static Handler mMainHandler;

    public static void registerChannel(FlutterPlugin.FlutterPluginBinding flutterPluginBinding, Context context) {
        mContext = context;
        mFlutterPluginBinding = flutterPluginBinding;
        // Events are posted through this handler so the sink is always used on the main looper,
        // which Flutter channels require.
        mMainHandler = new Handler(mFlutterPluginBinding.getApplicationContext().getMainLooper());
        mEventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(),
                DownloaderBridge.Downloader_EVENT_CHANNEL);
        mEventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object o, EventChannel.EventSink eventSink) {
                mEventSink = eventSink;
            }

            @Override
            public void onCancel(Object o) {
                mEventSink = null;
            }
        });

        // Calls are routed by method name; unknown names answer notImplemented so the Dart side
        // gets a MissingPluginException instead of waiting forever.
        sGlobalChannel = new SampleMethodChannel(new MethodChannel(mFlutterPluginBinding.getBinaryMessenger(),
                DownloaderBridge.Downloader_METHOD_CHANNEL));

        sGlobalChannel.setMethodCallHandler((MethodCall call, MethodChannel.Result result) -> {
          Object arguments = call.arguments();
          TTVideoEngineLog.d(TAG, "onGlobal MethodCall " + call.method + ", arguments:" + arguments);

          switch (call.method) {
            case "setLimitFreeDiskSize":
              setLimitFreeDiskSize(arguments, result);
              break;
            case "setLimitFreeDiskCount":
              setLimitFreeDiskCount(arguments, result);
              break;
            case "setMaxDownloadOperationCount":
              setMaxDownloadOperationCount(arguments, result);
              break;
            case "setDownloadDirectory":
              setDownloadDirectory(arguments, result);
              break;
            case "loadAllTask":
              loadAllTask(arguments, result, context);
              break;
            case "resumeAllTask":
              resumeAllTask(arguments, result);
              break;
            case "suspendAllTask":
              suspendAllTask(arguments, result);
              break;
            case "removeAllTask":
              removeAllTask(arguments, result);
              break;
            case "suspendTask":
              suspendTask(arguments, result);
              break;
            case "resumeTask":
              resumeTask(arguments, result);
              break;
            case "removeTask":
              removeTask(arguments, result);
              break;
            case "enableHlsProxy":
              enableHlsProxy(arguments, result);
              break;
            default:
              result.notImplemented();
          }
        });
    }

    /**
     * Detaching the handler stops new calls reaching this class, but the event sink and downloader
     * listener stay in place.
     */
    public static void onDetachedFromEngineStatic() {
      if (sGlobalChannel != null) {
        sGlobalChannel.setMethodCallHandler(null);
      }
    }

    /**
     * Taken as Number because Flutter's codec delivers a Dart int as Integer or Long depending on
     * its size; longValue accepts either.
     */
    public static void setLimitFreeDiskSize(Object arguments, MethodChannel.Result result) {
        Number size = (Number) arguments;
        Downloader.getInstance().setLimitFreeDiskSize(size.longValue());
        result.success(null);
    }

    /**
     * Unlike the Number casts above, this cast needs the value to arrive as Integer, so a Dart int
     * beyond 32 bits fails here with ClassCastException.
     */
    public static void setLimitFreeDiskCount(Object arguments, MethodChannel.Result result) {
        VideoModelDBManager.setCacheSize((Integer) arguments);
        result.success(null);
    }

    public static void setMaxDownloadOperationCount(Object arguments, MethodChannel.Result result) {
        Number size = (Number) arguments;
        Downloader.getInstance().setMaxDownloadOperationCount(size.longValue());
        result.success(null);
    }

    public static void setDownloadDirectory(Object arguments, MethodChannel.Result result) {
        // The directory string is passed through unchanged as an engine string option; nothing
        // here checks that it exists.
        TTVideoEngine.setStringValue(111, (String) arguments);
        result.success(null);
    }

    /**
     * Replies asynchronously: the result is kept in sLoadAllTaskListener and completed only when
     * the downloader reports its loaded tasks through downloaderDidLoadAllTask. The shared
     * listener is installed here only if none is set, so this call also starts the event stream.
     * The stored context from registerChannel is used, not the context argument.
     */
    public static void loadAllTask(Object arguments, MethodChannel.Result result, Context context) {
        if (Downloader.getInstance().getListener() == null) {
          Downloader.getInstance().setListener(mDownloaderListener);
        }

        // A null list means the load failed and is answered as an error. Otherwise each task
        // becomes one JSON object and the whole array goes back as a single string, for example
        // "[{...},{...}]".
        sLoadAllTaskListener = tasks -> {
            if (tasks == null) {
                result.error("LOAD_FAILED", "loadAllTask failed", null);
                return;
            }
            JSONArray jsonArray = new JSONArray();
            for (DownloadTask task : tasks) {
                jsonArray.put(taskToJson(task));
            }

            TTVideoEngineLog.d(TAG, "loadAllTask call back to flutter  AllTasks :" + jsonArray.toString());
            result.success(jsonArray.toString());
        };

        Downloader.getInstance().loadAllTasks(mContext);
    }

    public static void resumeAllTask(Object arguments, MethodChannel.Result result) {
        Downloader.getInstance().resumeAllTasks();
        result.success(null);
    }

    public static void suspendAllTask(Object arguments, MethodChannel.Result result) {
        Downloader.getInstance().suspendAllTasks();
        result.success(null);
    }

    public static void removeAllTask(Object arguments, MethodChannel.Result result) {
        Downloader.getInstance().invalidateAndCancelAllTasks();
        result.success(null);
    }

    public static void suspendTask(Object arguments, MethodChannel.Result result) {
        // The map is turned back into a task through the downloader, so the task state comes from
        // the downloader, not from the values in the map; a null map is skipped.
        DownloadTask downloadTask = jsonToTask((HashMap) arguments);
        if (downloadTask != null) {
            downloadTask.suspend();
        }
        result.success(null);
    }

    public static void resumeTask(Object arguments, MethodChannel.Result result) {
        DownloadTask downloadTask = jsonToTask((HashMap) arguments);
        downloadTask.resume();
        result.success(null);
    }

    public static void removeTask(Object arguments, MethodChannel.Result result) {
        // Cancels and invalidates the task found for the map; as with suspend, a null argument
        // still answers success.
        DownloadTask downloadTask = jsonToTask((HashMap) arguments);
        if (downloadTask != null) {
            downloadTask.invalidateAndCancel();
        }
        result.success(null);
    }

    public static void enableHlsProxy(Object arguments, MethodChannel.Result result) {
        // The argument must be a Boolean; both engine options are set to the same 1 or 0 so they
        // are always switched together.
        boolean enable = (boolean) arguments;
        TTVideoEngine.setIntValue(9008, enable ? 1 : 0);
        TTVideoEngine.setIntValue(9016, enable ? 1 : 0);
        result.success(null);
    }

    /**
     * Builds the map that jsonToTask later reads back. progress is written only when the expected
     * size is positive, for example 250 of 1000 bytes gives 0.25, so Dart sees no progress key for
     * unknown sizes. Reflection and JSON failures are rethrown unchecked, so a listener calling
     * this fails instead of sending a partial event.
     */
    public static JSONObject taskToJson(DownloadTask task) {
        try {
            JSONObject taskObj = new JSONObject();
            taskObj.put("countOfBytesReceived", task.getBytesReceived());
            taskObj.put("countOfBytesExpectedToReceive", task.getBytesExpectedToReceive());

            if (task.getBytesExpectedToReceive() > 0) {
                taskObj.put("progress", (double)task.getBytesReceived() / task.getBytesExpectedToReceive());
            }
            taskObj.put("state", task.getState());
            Error error = task.getError();
            if (error != null) {
                taskObj.put("error_code", error.code);
                taskObj.put("error_msg", error.description);
            }

            taskObj.put("availableLocalFilePath", task.getAvailableLocalFilePath());

            taskObj.put("videoId", task.getVideoId());

            if (task instanceof DownloadVidTask) {
                DownloadVidTask downloadTask = (DownloadVidTask) task;
                taskObj.put("resolution", SourceUtils.resolution2Int(downloadTask.getResolution()));

                // the auth token is only reachable through the private field of the base task class
                Field field = task.getClass().getSuperclass().getDeclaredField("authToken");
                // setAccessible is needed because the field is private to the superclass; the
                // lookup throws NoSuchFieldException if that field name is absent.
                field.setAccessible(true);
                String token = (String) field.get(task);
                taskObj.put("playAuthToken", token);
                // codecType starts at 0 and each enabled flag overwrites it, so when both flags
                // are set the later h265 check wins and 3 is written.
                taskObj.put("codecType", 0);
                if (downloadTask.ish266Enable()) {
                    taskObj.put("codecType", 4);
                }
                if (downloadTask.ish265Enable()) {
                    taskObj.put("codecType", 3);
                }
            } else if (task instanceof DownloadURLTask) {
                DownloadURLTask downloadTask = (DownloadURLTask) task;
                ArrayList<String> urls = downloadTask.getUrls();
                if (urls != null) {
                    JSONArray arr = new JSONArray();
                    for (String url : urls) {
                        arr.put(url);
                    }
                    taskObj.put("urls", arr);
                }
                taskObj.put("cacheKey", downloadTask.getKey());
            }
            return taskObj;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The map must contain state as an Integer, because unboxing a missing value throws. A
     * non-empty urls list selects a URL task; anything else, including an empty list, is treated
     * as a vid task.
     */
    public static DownloadTask jsonToTask(HashMap taskObj) {
        if (taskObj == null) {
            return null;
        }
        int state = (int) taskObj.get("state");
        String token = (String) taskObj.get("playAuthToken");
        String id = (String)taskObj.get("videoId");

        List<String> urls = (List<String>) taskObj.get("urls");
        String cacheKey = (String) taskObj.get("cacheKey");
        if (urls != null && urls.size() > 0) {
            String[] array = urls.toArray(new String[0]);
            return Downloader.getInstance().urlTask(array, cacheKey, id);
        }

        Integer resolution = (Integer) taskObj.get("resolution");
        Integer codecType = (Integer) taskObj.get("codecType");
        // resolution and codecType go through SourceUtils, which turns the ints written by
        // taskToJson back into engine values.
        return Downloader.getInstance().vidTask(id, SourceUtils.int2Resolution(resolution), SourceUtils.int2EncodeType(codecType), false, false, token);
    }

    /**
     * Wraps an event name and optional params into a JSON string such as
     * {"event":"onProgress","params":{...}}; an empty or null name gives null, and that null is
     * still sent to the sink.
     */
    private static String buildEventMap(String event, JSONObject params) {
        if (event == null || event.length() == 0) {
            return null;
        }

        try {
            JSONObject map = new JSONObject();
            map.put("event", event);
            if (params != null) {
                map.put("params", params);
            }

            return map.toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The sink is read inside the posted runnable, not at call time, so an event queued before
     * onCancel is dropped if the stream has been cancelled by the time it runs.
     */
    private static void sendSuccessEvent(Object event) {
        new Thread(() -> {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    EventChannel.EventSink sink = mEventSink;
                    if (sink != null) {
                        sink.success(event);
                    }
                }
            });
        }).start();
    }

    /**
     * Every callback serialises the task with taskToJson, so each event carries the same task
     * fields Dart gets from loadAllTask.
     */
    private static final IDownloaderListener mDownloaderListener = new IDownloaderListener() {
        @Override
        public void downloaderStateChanged(Downloader downloader, DownloadTask task, int state) {
            TTVideoEngineLog.d(TAG, "downloaderStateChanged task:" + task.getVideoId() + ", state:" + state);
            try {
                JSONObject taskObj = taskToJson(task);
                JSONObject params = new JSONObject();
                params.put("task", taskObj);
                params.put("state", state);
                sendSuccessEvent(buildEventMap("onStateChanged", params));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void downloaderProgress(Downloader downloader, DownloadTask task, long receivedSize, long totalSize) {
            // Progress is recomputed from the callback sizes and overwrites the value taskToJson
            // stored, for example 300 of 1200 gives 0.25; with totalSize 0 it stays 0 instead of
            // dividing by zero.
            double progress = 0;
            if (totalSize > 0) {
                progress = (double)receivedSize / totalSize;
            }
            TTVideoEngineLog.d(TAG, "downloaderProgress:" + progress + ", " + " receivedSize:" + receivedSize + ", totalSize:" + totalSize);
            try {
                JSONObject taskObj = taskToJson(task);
                taskObj.put("progress", progress);
                JSONObject params = new JSONObject();
                params.put("task", taskObj);
                sendSuccessEvent(buildEventMap("onProgress", params));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void downloaderDidComplete(Downloader downloader, DownloadTask task, @Nullable Error error) {
            TTVideoEngineLog.d(TAG, "downloaderDidComplete error " + error + ", bytesReceived:"
                    + task.getBytesReceived() + ", bytesExpectedToReceive:" + task.getBytesExpectedToReceive());
            try {
                JSONObject taskObj = taskToJson(task);
                JSONObject params = new JSONObject();
                params.put("task", taskObj);
                // The error is placed in params beside the task, while taskToJson may also put the
                // task's own error inside the task object.
                if (error != null) {
                    params.put("error_code", error.code);
                    params.put("error_msg", error.description);
                }
                sendSuccessEvent(buildEventMap("onComplete", params));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void downloaderDidLoadAllTask(Downloader downloader, @Nullable List<DownloadTask> list, @Nullable Error error) {
            TTVideoEngineLog.d(TAG, "downloaderDidLoadAllTask allTasks:" + list + ", error:" + error);
            // The error is only logged. The pending loadAllTask result gets just the list, and a
            // failed load (no list) an error.
            if (sLoadAllTaskListener != null) {
                TTVideoEngineLog.d(TAG, "sLoadAllTaskListener call");
                sLoadAllTaskListener.onAllTaskLoad(list);
            }
        }

        // Byte-level write callbacks are not forwarded to Dart.
        @Override
        public void downloaderWriteData(Downloader downloader, DownloadTask downloadTask, long l, long l1) {
        }

        @Override
        public void downloaderDidResume(Downloader downloader, DownloadTask task, long fileOffset, long expectedTotalBytes) {
            TTVideoEngineLog.d(TAG, "downloaderResume fileOffset:" + fileOffset + ", expectedTotalBytes:" + expectedTotalBytes);
            try {
                JSONObject taskObj = taskToJson(task);
                JSONObject params = new JSONObject();
                params.put("task", taskObj);
                // Offset and expected total come from the callback arguments, separate from the
                // byte counts inside the task object.
                params.put("fileOffset", fileOffset);
                params.put("expectedTotalBytes", expectedTotalBytes);
                sendSuccessEvent(buildEventMap("onResume", params));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    };

    /**
     * Receives the downloader's task list, or null when the load failed.
     */
    public interface LoadAllTaskListener {
        public void onAllTaskLoad(List<DownloadTask> tasks);
    }
}
