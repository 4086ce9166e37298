/*
 * Connects one global Flutter method channel to the video engine's strategy features: enabling
 * strategies, feeding strategy source lists, triggering preload by index, and installing a preload
 * task factory that applies an ABR config. registerChannel creates the channel once per attach and
 * dispatches each call by name to the static helpers. The static initializer also registers an
 * engine strategy listener that calls back into Flutter through the same channel to get pre-render
 * engines. State is held in static fields shared by every caller.
 * handleUpdatePreloadABRConfigByHash stores the ABR config that the factory's items read, and
 * onDetachedFromEngineStatic resets the flags and config so the next attach starts clean.
 */
package com.bytedance.ve.vodflutter.vod_player_flutter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.ve.vodflutter.vod_player_flutter.utils.SourceUtils;
import com.ss.ttvideoengine.PreloaderURLItem;
import com.ss.ttvideoengine.PreloaderVidItem;
import com.ss.ttvideoengine.PreloaderVidSubtitleItem;
import com.ss.ttvideoengine.PreloaderVideoModelItem;
import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.abr.TTVideoABRStartupConfig;
import com.ss.ttvideoengine.abr.TTVideoABRStrategy;
import com.ss.ttvideoengine.source.DirectUrlSource;
import com.ss.ttvideoengine.source.VidPlayAuthTokenSource;
import com.ss.ttvideoengine.source.VideoModelSource;
import com.ss.ttvideoengine.strategy.EngineStrategyListener;
import com.ss.ttvideoengine.strategy.StrategyManager;
import com.ss.ttvideoengine.strategy.preload.PreloadTaskFactory;
import com.ss.ttvideoengine.strategy.source.StrategySource;
import com.ss.ttvideoengine.utils.TTVideoEngineLog;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * VeVodSDK StrategyBridge between Java and Flutter, include
 * following abilities:
 *
 *  1. Player strategy methods binding between Java and Flutter.
 *  2. Forwards players' callbacks from Java to Flutter,
 *     so that we can handle things in Flutter.
 */
public class StrategyBridge implements MethodChannel.MethodCallHandler {
    /**
     * Single channel name shared by all callers, since the channel is created only once per
     * attach.
     */
    private static final String STRATEGY_METHOD_CHANNEL =
            "com.vevideoengine.ttvideoenginestrategy.methodchannel";

    /**
     * Log tag used by every log call in this class, including those inside the factory and
     * listener.
     */
    private static final String TAG = "Flutter_StrategyBridge";

    /**
     * Set by registerChannel and reset by onDetachedFromEngineStatic, so a registerChannel call
     * before the engine detaches returns early.
     */
    private static boolean sIsinitialized = false;
    /**
     * Used both to receive Flutter calls and, from the strategy listener, to call Flutter
     * synchronously. It stays set after detach until the next registerChannel replaces it.
     */
    private static SampleMethodChannel sGlobalChannel = null;

    // Track if PreloadTaskFactory has been set to avoid duplicate initialization
    private static boolean sPreloadTaskFactorySet = false;
    // ABR configuration for preload tasks
    @Nullable
    private static TTVideoABRStartupConfig sPreloadABRConfig = null;
    // Store current configHashCode for use in preload tasks
    @Nullable
    private static String sCurrentConfigHash = null;

    static {
        // Runs once when the class is loaded, so the listener is in place before any channel
        // exists and stays for the life of the process.
        TTVideoEngine.setEngineStrategyListener(new EngineStrategyListener() {
            @Override
            public TTVideoEngine createPreRenderEngine(StrategySource strategySource) {
                // Blocks on a synchronous Flutter call that returns the hash code of an engine
                // created on the Flutter side. The result is unboxed to int, so Flutter must reply
                // with an integer.
                int hashCode = (int) sGlobalChannel.invokeMethodSyncWithResult("onCreatePreRenderEngine", SourceUtils.strategySource2JSON(strategySource));

                // The hash is resolved to a native engine through TTVideoEngineBridge. Whatever
                // findEngine returns, possibly null, is handed back to the strategy.
                TTVideoEngine engine = TTVideoEngineBridge.EngineParams.findEngine(hashCode);
                // Logs 0 as the engine hash when no engine was found, so a failed lookup shows up
                // in the log.
                TTVideoEngineLog.d(TAG, "createPreRenderEngine hashCode:" + hashCode + " engine:" + Integer.toHexString(engine == null ? 0 : engine.hashCode()) + " vid:" + strategySource.vid());

                return engine;
            }

            @Override
            public void onPreRenderEngineCreated(TTVideoEngine engine) {
                // Both created-callback overrides only defer to the interface defaults.
                EngineStrategyListener.super.onPreRenderEngineCreated(engine);
            }

            @Override
            public void onPreRenderEngineCreated(TTVideoEngine engine, StrategySource strategySource) {
                EngineStrategyListener.super.onPreRenderEngineCreated(engine, strategySource);
            }
        });
    }

    /**
     * add strategy video sources.
     *
     * @param binaryMessenger binary messenger
     * @param arguments arguments from Flutter
     */
    private static void addStrategyVideoSources(BinaryMessenger binaryMessenger, Object arguments) {
        // Replaces nothing; the converted sources go to addStrategySources, while
        // setStrategyVideoSources below uses setStrategySources.
        ArrayList<StrategySource> strategySources = transMediaSourceWithFlutterList((ArrayList<HashMap>) arguments);
        TTVideoEngine.addStrategySources(strategySources);
    }

    /**
     * enable engine strategy.
     *
     * @param binaryMessenger binary messenger
     * @param arguments arguments from Flutter
     */
    private static void enableEngineStrategy(BinaryMessenger binaryMessenger, Object arguments) {
        // The arguments must be a map with integer "scene" and "strategyType"; a missing key fails
        // on unboxing.
        HashMap<String, Object> info = (HashMap<String, Object>) arguments;
        int scene = (int) info.get("scene");
        int type = (int) info.get("strategyType");

        TTVideoEngineLog.d(TAG, "enableEngineStrategy type:" + type + ", scene:" + scene);

        // Maps the Flutter type to engine strategy ids. Type 0 enables strategy 1, type 1 enables
        // strategy 2 with LRU release, and type 2 enables both in that order, all for the same
        // scene.
        switch (type) {
            case 0: {
                // <!-- 文件缓存功能 配置方法如下 begin -->
                TTVideoEngine.enableEngineStrategy(1, scene);
                // 文件缓存功能 配置方法如下 end -->
                break;
            }
            case 1:
                // <!-- 预渲染功能 配置方法如下 begin -->
                TTVideoEngine.enableEngineStrategy(2, scene);
                /*
                 * PreRendermanagerinstance的enablereleasePreRenderEngineInstanceByLRU(BoolenableLru)方法：
                 * 保留LRU策略预渲染引擎。
                 * 预先呈现引擎使用LRU和TTVideo限制引擎数量。
                 * 当达到引擎限制时，将释放除当前引擎外最少使用的引擎，并为新引擎释放内存。
                 */
                StrategyManager.instance().enableReleasePreRenderEngineInstanceByLRU(true);
                // 预渲染功能 配置方法如下 end -->
                break;
            case 2:
                // <!-- 文件缓存功能 配置方法如下 begin -->
                TTVideoEngine.enableEngineStrategy(1, scene);
                // 文件缓存功能 配置方法如下 end -->

                // <!-- 预渲染功能 配置方法如下 begin -->
                TTVideoEngine.enableEngineStrategy(2, scene);
                /*
                 * PreRendermanagerinstance的enablereleasePreRenderEngineInstanceByLRU(BoolenableLru)方法：
                 * 保留LRU策略预渲染引擎。
                 * 预先呈现引擎使用LRU和TTVideo限制引擎数量。
                 * 当达到引擎限制时，将释放除当前引擎外最少使用的引擎，并为新引擎释放内存。
                 */
                StrategyManager.instance().enableReleasePreRenderEngineInstanceByLRU(true);
                // 预渲染功能 配置方法如下 end -->
                break;
            // Unknown types enable nothing, and the caller still gets success.
            default:
                break;
        }
    }

    /**
     * Installs a preload task factory that applies the preload ABR configuration
     * to the items it creates.
     */
    private static void setPreloadTaskFactory() {
        // Installs an anonymous factory whose vid and video-model hooks read sPreloadABRConfig
        // when they run. Changing the config later affects items created or fetched afterwards
        // without reinstalling.
        TTVideoEngineLog.d(TAG, "Setting PreloadTaskFactory with ABR strategy");
        // Only vid and video-model items get an ABR resolution. Subtitle and URL items come
        // straight from the factory's default bodies unchanged.
        StrategyManager.instance().setPreloadTaskFactory(new PreloadTaskFactory() {
            @Override
            public PreloaderVidItem createVidItem(VidPlayAuthTokenSource source, long size) {
                // Builds the item through the interface default, then adds a fetch-end listener,
                // because a vid item has no model until its fetch completes.
                PreloaderVidItem preloaderVidItem = PreloadTaskFactory.super.createVidItem(source, size);
                preloaderVidItem.setFetchEndListener((model, e) -> {
                    // The model is checked before the error, so a null model with an error logs
                    // only the null-model warning.
                    if (model == null) {
                        TTVideoEngineLog.w(TAG, "VideoModel is null in createVidItem");
                        return;
                    }
                    if (e != null) {
                        TTVideoEngineLog.w(TAG, "Error in createVidItem: " + e.description);
                        return;
                    }
                    // Calculate preload resolution using ABR strategy
                    if (sPreloadABRConfig != null) {
                        // Reads the static config at fetch-end time, so the config active then
                        // wins over the one active when the item was created.
                        preloaderVidItem.mResolution = TTVideoABRStrategy.preloadSelect(model, sPreloadABRConfig);
                        TTVideoEngineLog.d(TAG, "PreloadSelect for VidItem - vid: " + source.vid() +
                                ", resolution: " + (preloaderVidItem.mResolution != null ? preloaderVidItem.mResolution.toString(0) : "null") +
                                ", configHash: " + sCurrentConfigHash);
                    } else {
                        TTVideoEngineLog.d(TAG, "PreloadABRConfig is null for VidItem - vid: " + source.vid());
                    }
                });
                return preloaderVidItem;
            }

            @Override
            public PreloaderVideoModelItem createVideoModelItem(final VideoModelSource source, long size) {
                // The model is already in the source, so the resolution is chosen right away. A
                // null config or null model leaves the default item unchanged.
                PreloaderVideoModelItem preloaderVideoModelItem = PreloadTaskFactory.super.createVideoModelItem(source, size);
                // Calculate preload resolution using ABR strategy
                if (source.videoModel() != null) {
                    if (sPreloadABRConfig != null) {
                        preloaderVideoModelItem.mResolution = TTVideoABRStrategy.preloadSelect(source.videoModel(), sPreloadABRConfig);
                        TTVideoEngineLog.d(TAG, "PreloadSelect for VideoModelItem - resolution: " +
                                (preloaderVideoModelItem.mResolution != null ? preloaderVideoModelItem.mResolution.toString(0) : "null") +
                                ", configHash: " + sCurrentConfigHash);
                    } else {
                        TTVideoEngineLog.d(TAG, "PreloadABRConfig is null for VideoModelItem");
                    }
                } else {
                    TTVideoEngineLog.w(TAG, "VideoModel is null in VideoModelSource");
                }
                return preloaderVideoModelItem;
            }

            @Override
            public PreloaderURLItem createSubtitleUrlItem(DirectUrlSource source, long size) {
                // Subtitle and URL hooks pass through unchanged to the interface defaults.
                return PreloadTaskFactory.super.createSubtitleUrlItem(source, size);
            }

            @Override
            public PreloaderURLItem createUrlItem(DirectUrlSource source, long size) {
                return PreloadTaskFactory.super.createUrlItem(source, size);
            }

            @Override
            public PreloaderVidSubtitleItem createSubtitleVidItem(VidPlayAuthTokenSource source, long size) {
                return PreloadTaskFactory.super.createSubtitleVidItem(source, size);
            }
        });
        // The flag is set only after the factory call returns, so an exception leaves it false and
        // a later setPreloadTaskFactory call tries again.
        sPreloadTaskFactorySet = true;
        TTVideoEngineLog.d(TAG, "PreloadTaskFactory set successfully");
    }

    /**
     * To set strategy video sources.
     *
     * @param binaryMessenger binary messenger
     * @param arguments arguments from Flutter
     */
    private static void setStrategyVideoSources(BinaryMessenger binaryMessenger, Object arguments) {
        // Unlike addStrategyVideoSources, this hands the list to setStrategySources.
        ArrayList<StrategySource> strategySources = transMediaSourceWithFlutterList((ArrayList<HashMap>) arguments);
        TTVideoEngine.setStrategySources(strategySources);
    }

    private static void startPreloadWithIndex(BinaryMessenger binaryMessenger, Object arguments) {
        // Arguments must be an integer. Negative indexes are ignored without an error, and the
        // caller still gets success.
        int index = (int) arguments;
        if (index < 0) {
            return;
        }

        StrategyManager.instance().preload(index);
    }

    /**
     * Convert media sources from Flutter arguments.
     *
     * @param mediaSources media source list
     * @return media sources
     */
    private static ArrayList<StrategySource> transMediaSourceWithFlutterList(ArrayList<HashMap> mediaSources) {
        // An empty list returns null rather than an empty list, and that null is what reaches
        // addStrategySources or setStrategySources.
        if (mediaSources.isEmpty()) {
            return null;
        }

        ArrayList<StrategySource> list = new ArrayList<>();

        StrategySource mediaSource;
        // Entries that map2StrategySource cannot convert are skipped. For three maps with one bad
        // entry, the result holds two sources in their original order.
        for (HashMap params : mediaSources) {
            mediaSource = SourceUtils.map2StrategySource(params);
            if (mediaSource != null) {
                list.add(mediaSource);
            }
        }

        return list;
    }

    /**
     * onDetachedFromEngine: methods before engine detached.
     */
    public static void onDetachedFromEngineStatic() {
        // Removes the handler and lets the next attach register the channel again.
        // sGlobalChannel stays assigned until then.
        if (sGlobalChannel != null) {
            // Only the handler is removed; the channel object is kept, and the strategy listener
            // still refers to it.
            sGlobalChannel.setMethodCallHandler(null);
        }
        // Clearing these lets the next registerChannel build a new channel and the next
        // setPreloadTaskFactory reinstall the factory. It also drops the ABR config until Flutter
        // sends a hash again.
        sIsinitialized = false;
        // Reset factory flag so it can be re-set if needed
        sPreloadTaskFactorySet = false;
        // Clear preload ABR config
        sPreloadABRConfig = null;
        sCurrentConfigHash = null;
    }

    /**
     * Registers the global strategy method channel.
     *
     * @param binaryMessenger binary messenger
     */
    public static void registerChannel(@NonNull BinaryMessenger binaryMessenger, Context context) {
        // Only the first call after each detach creates the channel. Later calls, even with
        // another messenger or context, change nothing.
        if (sIsinitialized) {
            // Repeat calls before detach return here, keeping the first channel and its messenger.
            return;
        }

        // Set before the channel is built, so a failure further down still blocks later attempts
        // until detach.
        sIsinitialized = true;

        MethodChannel methodChannel =
                new MethodChannel(binaryMessenger, STRATEGY_METHOD_CHANNEL);

        sGlobalChannel = new SampleMethodChannel(methodChannel);

        // Every call is logged, then dispatched by method name. The simple cases reply
        // success(null) after their helper returns, and an exception thrown by such a helper
        // propagates without a reply.
        sGlobalChannel.setMethodCallHandler((MethodCall call, MethodChannel.Result result) -> {
            Object arguments = call.arguments();

            TTVideoEngineLog.d(TAG, "onGlobal MethodCall " + call.method +  ", arguments:" + arguments);

            switch (call.method) {
                case "enableEngineStrategy": {
                    enableEngineStrategy(binaryMessenger, arguments);

                    result.success(null);
                    break;
                }
                case "addStrategyVideoSources": {
                    StrategyBridge.addStrategyVideoSources(binaryMessenger, arguments);

                    result.success(null);
                    break;
                }
                case "setStrategyVideoSources": {
                    StrategyBridge.setStrategyVideoSources(binaryMessenger, arguments);

                    result.success(null);
                    break;
                }
                case "clearAllEngineStrategy": {
                    TTVideoEngine.clearAllStrategy();

                    result.success(null);
                    break;
                }
                case "startPreloadWithIndex": {
                    StrategyBridge.startPreloadWithIndex(binaryMessenger, arguments);

                    result.success(null);
                    break;
                }
                // The three ABR and factory cases reply inside their handlers, which turn
                // exceptions into error results.
                case "updatePreloadABRConfigByHash": {
                    handleUpdatePreloadABRConfigByHash(result, arguments);
                    break;
                }
                case "setPreloadTaskFactory": {
                    handleSetPreloadTaskFactory(result);
                    break;
                }
                case "isPreloadTaskFactorySet": {
                    handleIsPreloadTaskFactorySet(result);
                    break;
                }
                default: {
                    // Unknown method names get notImplemented, so Flutter sees a missing-plugin
                    // error rather than a silent success.
                    result.notImplemented();
                }
            }
        });
    }

    /**
     * Handle setPreloadTaskFactory method call
     *
     * @param result Flutter result
     */
    private static void handleSetPreloadTaskFactory(@NonNull MethodChannel.Result result) {
        try {
            // Idempotent: an installed factory is not replaced, and the caller gets true either
            // way.
            if (sPreloadTaskFactorySet) {
                TTVideoEngineLog.d(TAG, "PreloadTaskFactory already set");
                result.success(true);
                return;
            }
            setPreloadTaskFactory();
            result.success(true);
        } catch (Exception e) {
            TTVideoEngineLog.e(TAG, "Failed to set PreloadTaskFactory: " + e.getMessage());
            // Errors reach Flutter with code "SET_FACTORY_ERROR" and the exception message as
            // details.
            result.error("SET_FACTORY_ERROR", "Failed to set PreloadTaskFactory", e.getMessage());
        }
    }

    /**
     * Handle isPreloadTaskFactorySet method call
     *
     * @param result Flutter result
     */
    private static void handleIsPreloadTaskFactorySet(@NonNull MethodChannel.Result result) {
        try {
            // Reports the flag, which is false again after every detach until the factory is set
            // once more.
            result.success(sPreloadTaskFactorySet);
        } catch (Exception e) {
            TTVideoEngineLog.e(TAG, "Failed to check factory status: " + e.getMessage());
            result.error("CHECK_STATUS_ERROR", "Failed to check factory status", e.getMessage());
        }
    }

    /**
     * Handle updatePreloadABRConfigByHash method call
     *
     * @param result Flutter result
     * @param arguments method arguments
     */
    private static void handleUpdatePreloadABRConfigByHash(@NonNull MethodChannel.Result result,
                                                           @Nullable Object arguments) {
        try {
            // Any argument type is turned into text, so an integer 42 becomes "42". Only null or
            // empty text is rejected.
            String hashCode = arguments != null ? String.valueOf(arguments) : null;
            if (hashCode == null || hashCode.isEmpty()) {
                result.error("INVALID_ARGUMENT", "hashCode is required", null);
                return;
            }

            // Get config from cache using hashCode
            TTVideoABRStartupConfig config = TTVideoABRBridge.getConfigByHash(hashCode);
            // The hash must already be registered in TTVideoABRBridge. Otherwise Flutter gets
            // "CONFIG_NOT_FOUND" and the previous config stays in effect.
            if (config == null) {
                result.error("CONFIG_NOT_FOUND", "Config not found for hashCode: " + hashCode, null);
                return;
            }

            // Update preload ABR config
            sPreloadABRConfig = config;
            // The hash is kept only for the factory's log lines. The config object is what
            // preloadSelect uses.
            sCurrentConfigHash = hashCode;
            TTVideoEngineLog.d(TAG, "Preload ABR config updated from hashCode: " + hashCode);
            result.success(null);
        } catch (Exception e) {
            TTVideoEngineLog.e(TAG, "Failed to update preload ABR config by hashCode: " + e.getMessage());
            result.error("UPDATE_CONFIG_ERROR", "Failed to update preload ABR config by hashCode", e.getMessage());
        }
    }

    @Override
    public void onMethodCall(@NonNull MethodCall methodCall, @NonNull MethodChannel.Result result) {
        // Calls are handled by the lambda set in registerChannel; any call routed to an instance
        // here is answered notImplemented.
        result.notImplemented();
    }
}
