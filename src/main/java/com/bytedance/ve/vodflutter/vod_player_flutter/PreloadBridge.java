/*
 * Registers a method channel through which Dart adds or cancels preload tasks and clears caches in
 * the video engine. Each add call unpacks a map, logs it and hands the work to a per-task item
 * bridge, keyed by the Dart object's hashCode, which owns that task's further traffic. Cancel and
 * clear calls go straight to TTVideoEngine. Registration also installs an engine callback that
 * asks Dart, synchronously over the same channel, which HLS variant URLs to preload, so
 * sGlobalChannel must be set before that callback can fire.
 */
package com.bytedance.ve.vodflutter.vod_player_flutter;

import android.content.Context;

import com.bytedance.ve.vodflutter.vod_player_flutter.utils.Utils;
import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.TTVideoEngineMasterPlaylist;
import com.ss.ttvideoengine.TTVideoEnginePreloadHLSChooseUrlCallback;
import com.ss.ttvideoengine.utils.TTVideoEngineLog;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.google.gson.reflect.TypeToken;

public class PreloadBridge {

  private static final String TAG = "Flutter_PreloadBridge";

  private static final String PRELOAD_METHOD_CHANNEL =
          "com.vevideoengine.preloadtask.methodchannel";
  private static SampleMethodChannel sGlobalChannel;

  public static void registerChannel(FlutterPlugin.FlutterPluginBinding flutterPluginBinding, Context context) {

    sGlobalChannel = new SampleMethodChannel(new MethodChannel(flutterPluginBinding.getBinaryMessenger(),
            PreloadBridge.PRELOAD_METHOD_CHANNEL));

    // Every handled branch replies success right away; the add branches reply before the item
    // bridges report any progress of their own.
    sGlobalChannel.setMethodCallHandler((call, result) -> {
      Object arguments = call.arguments();
      TTVideoEngineLog.d(TAG, "onGlobal MethodCall " + call.method + ", arguments:" + arguments);

      switch (call.method) {
        case "ls_addTaskWithVidItem":
          addVidPreloadTask(flutterPluginBinding, arguments);
          result.success(null);
          break;
        case "ls_addTaskWithURLItem":
          addPreloadTask(flutterPluginBinding, arguments);
          result.success(null);
          break;
        case "ls_addTaskWithVideoModelItem":
          addVideoModelPreloadTask(flutterPluginBinding, arguments);
          result.success(null);
          break;
        case "ls_cancelTaskByKey":
          cancelPreloadTask(arguments);
          result.success(null);
          break;
        case "ls_cancelTaskByVideoId":
          TTVideoEngine.cancelPreloadTaskByVideoId((String)arguments);
          result.success(null);
          break;
        case "ls_cancelAllTask":
          TTVideoEngine.cancelAllPreloadTasks();
          result.success(null);
          break;
        case "ls_clearAllCaches":
          // Cache directories are removed by default; only an explicit Boolean argument changes
          // that, so null or any other type keeps true.
          boolean removeDir = true;
          if (arguments != null && arguments instanceof  Boolean) {
            removeDir = (Boolean) arguments;
          }
          TTVideoEngine.clearAllCaches(removeDir);
          result.success(null);
          break;
        default:
          result.notImplemented();
      }
    });

    // create m3u8 preloader listener
    masterPlaylistPreloaderListener();
  }

  /**
   * Only the handler is detached; the HLS choose-URL callback stays installed on the engine and
   * still uses this channel.
   */
  public static void onDetachedFromEngineStatic() {
    if (sGlobalChannel != null) {
      sGlobalChannel.setMethodCallHandler(null);
    }
  }

  /**
   * Integer fields must be present, as unboxing a missing key throws. With no urls list the call
   * returns silently, and the switch still answers success to Dart.
   */
  private static void addPreloadTask(FlutterPlugin.FlutterPluginBinding flutterPluginBinding, Object arguments) {
    HashMap m = (HashMap) arguments;
    String key = (String)m.get("key");
    String videoId = (String)m.get("videoId");
    String path = (String)m.get("cacheFilePath");
    int size = (int)m.get("preloadSize");
    int priority = (int)m.get("priorityLevel");
    int taskId = (int) m.get("hashCode");

    ArrayList<String> arr = (ArrayList<String>)m.get("urls");
    if (arr == null) {
        return;
    }

    String[] array = new String[arr.size()];
    for(int i = 0; i< arr.size(); i++) {
        array[i] = arr.get(i);
    }

    TTVideoEngineLog.d(TAG, "addPreloadTask key:" + key + ", videoId:" + videoId + ", cacheFilePath:" + path + ", preloadSize:" + size
            + ", priorityLevel:" + priority + ", urls:" + array.length);
    // hashCode serves as the task id, so the bridge created here can be matched to the Dart object
    // that asked for the task.
    new PreloaderURLItemBridge(flutterPluginBinding, taskId).addTask(key, videoId, size, array, path, priority);
  }

  private static void addVidPreloadTask(FlutterPlugin.FlutterPluginBinding flutterPluginBinding, Object arguments) {
    HashMap m = (HashMap) arguments;
    String vid = (String)m.get("vid");
    String token = (String)m.get("playAuthToken");
    int size = (int)m.get("preloadSize");
    int priority = (int)m.get("priorityLevel");
    int taskId = (int) m.get("hashCode");
    String tag = (String)m.get("tag");
    String subTag = (String)m.get("subTag");
    int resolution = (int)m.get("resolution");
    int codecType = (int)m.get("codecType");

    Object startupConfigHashCodeObj = m.get("abrStartupConfigHashCode");
    // The config hash is passed on as a String, or null when absent, for example 12345 becomes
    // "12345".
    String startupConfigHashCode = startupConfigHashCodeObj == null ? null : String.valueOf(startupConfigHashCodeObj);
    TTVideoEngineLog.d(TAG, "addVidPreloadTask vid:" + vid + ", playAuthToken:" + token + ", preloadSize:" + size
            + ", priorityLevel:" + priority + ", tag:" + tag + ", subTag:" + subTag + ", resolution:" + resolution
            + ", codecType:" + codecType + ", hashCode:" + taskId + ", abrStartupConfigHashCode:" + startupConfigHashCode);

    new PreloaderVidItemBridge(flutterPluginBinding, taskId).addTask(vid, token, size,
            priority, tag, resolution, codecType, startupConfigHashCode);
  }

  private static void addVideoModelPreloadTask(FlutterPlugin.FlutterPluginBinding flutterPluginBinding, Object arguments) {
        HashMap m = (HashMap) arguments;
        HashMap modelMap = (HashMap)m.get("videoModelSource");
        int size = (int)m.get("preloadSize");
        int priority = (int)m.get("priorityLevel");
        int taskId = (int) m.get("hashCode");
        Object startupConfigHashCodeObj = m.get("abrStartupConfigHashCode");
        String startupConfigHashCode = startupConfigHashCodeObj == null ? null : String.valueOf(startupConfigHashCodeObj);
        TTVideoEngineLog.d(TAG, "addVideoModelPreloadTask, preloadSize:" + size + ", priorityLevel:" + priority
                + ", hashCode:" + taskId + ", abrStartupConfigHashCode:" + startupConfigHashCode + ", videoModelSource:" + modelMap);
        // The video model map is passed through unchanged; the bridge reads its fields.
        new PreloaderVideoModelBridge(flutterPluginBinding, taskId).addTask(modelMap, size, priority, startupConfigHashCode);
  }

  private static void cancelPreloadTask(Object arguments) {
        String key = (String)arguments;
        TTVideoEngine.cancelPreloadTask(key);
  }

  /**
   * For each HLS master playlist the engine preloads, the playlist is serialised with Gson and
   * sent to Dart, and the thread waits for the reply. A JSON string reply is parsed into the list
   * of URL infos to preload; any other reply, including null, returns null to the engine.
   */
  private static void masterPlaylistPreloaderListener() {
    TTVideoEngine.setPreloadChooseUrlCallback(new TTVideoEnginePreloadHLSChooseUrlCallback() {
        @Override
        public List<TTVideoEnginePreloadUrlInfo> chooseUrls(TTVideoEngineMasterPlaylist master) {
            String strMaster = Utils.getGson().toJson(master);
            Object result = sGlobalChannel.invokeMethodSyncWithResult("onMasterM3U8PlaylistSelectPreloadUrls", strMaster);
            if (result instanceof String) {
                return Utils.getGson().fromJson((String) result, new TypeToken<List<TTVideoEnginePreloadUrlInfo>>() {}.getType());
            }
            return null;
        }
    });
  }

}
