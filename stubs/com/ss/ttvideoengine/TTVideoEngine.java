// Stand-in for the video engine SDK's TTVideoEngine. A player instance does nothing here (no
// renderer is rebuilt); the static side keeps the engine's settings, runs the preload queue on an
// engine thread and hands the strategy calls to the StrategyManager.
package com.ss.ttvideoengine;

import android.content.Context;

import com.ss.ttvideoengine.strategy.EngineStrategyListener;
import com.ss.ttvideoengine.strategy.StrategyManager;
import com.ss.ttvideoengine.strategy.source.StrategySource;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public class TTVideoEngine {
    private static final Map<Integer, Integer> sIntValues = new ConcurrentHashMap<>();
    private static final Map<Integer, String> sStringValues = new ConcurrentHashMap<>();
    private static final ExecutorService sPreloadThread = Executors.newSingleThreadExecutor();
    /** Preload items that are queued or running. */
    private static final List<PreloaderItem> sPreloadItems = new CopyOnWriteArrayList<>();
    private static volatile TTVideoEnginePreloadHLSChooseUrlCallback sChooseUrlCallback;

    private final Context mContext;

    public TTVideoEngine(Context context) {
        mContext = context;
    }

    public static void setIntValue(int key, int value) {
        sIntValues.put(key, value);
    }

    /** Key 111 is the download directory. */
    public static void setStringValue(int key, String value) {
        sStringValues.put(key, value);
    }

    public static String getStringValue(int key) {
        return sStringValues.get(key);
    }

    public static void addTask(PreloaderItem item) {
        sPreloadItems.add(item);
        sPreloadThread.execute(() -> {
            item.load(sChooseUrlCallback);
            sPreloadItems.remove(item);
        });
    }

    private static void cancelPreloadTasks(Predicate<PreloaderItem> which) {
        for (PreloaderItem item : sPreloadItems) {
            if (which.test(item)) {
                item.cancel();
            }
        }
    }

    public static void cancelPreloadTask(String key) {
        cancelPreloadTasks(item -> key != null && key.equals(item.mKey));
    }

    public static void cancelPreloadTaskByVideoId(String videoId) {
        cancelPreloadTasks(item -> videoId != null && videoId.equals(item.mVideoId));
    }

    public static void cancelAllPreloadTasks() {
        cancelPreloadTasks(item -> true);
    }

    public static void clearAllCaches(boolean removeDir) {
        DataLoaderHelper.clearAllCaches(removeDir);
    }

    public static void setPreloadChooseUrlCallback(TTVideoEnginePreloadHLSChooseUrlCallback callback) {
        sChooseUrlCallback = callback;
    }

    public static void setEngineStrategyListener(EngineStrategyListener listener) {
        StrategyManager.instance().setListener(listener);
    }

    /** Strategy 1 preloads, strategy 2 pre-renders. */
    public static void enableEngineStrategy(int strategy, int scene) {
        StrategyManager.instance().enable(strategy, scene);
    }

    public static void setStrategySources(List<StrategySource> sources) {
        StrategyManager.instance().setSources(sources, false);
    }

    public static void addStrategySources(List<StrategySource> sources) {
        StrategyManager.instance().setSources(sources, true);
    }

    public static void clearAllStrategy() {
        StrategyManager.instance().clear();
    }
}
