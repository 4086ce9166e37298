// Stand-in for the video engine SDK's StrategyManager: keeps the sources of a feed and, when the
// app moves to one, preloads the next ones (strategy 1) and asks for a pre-render engine for the
// next one (strategy 2), on its own thread.
package com.ss.ttvideoengine.strategy;

import com.ss.ttvideoengine.PreloaderItem;
import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.source.DirectUrlSource;
import com.ss.ttvideoengine.source.VidPlayAuthTokenSource;
import com.ss.ttvideoengine.source.VideoModelSource;
import com.ss.ttvideoengine.strategy.preload.PreloadTaskFactory;
import com.ss.ttvideoengine.strategy.source.StrategySource;
import com.ss.ttvideoengine.utils.TTVideoEngineLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StrategyManager {
    public static final int STRATEGY_PRELOAD = 1;
    public static final int STRATEGY_PRE_RENDER = 2;
    private static final String TAG = "StrategyManager";
    private static final int PRELOAD_COUNT = 2;
    private static final long PRELOAD_SIZE = 64 * 1024;
    private static final PreloadTaskFactory DEFAULT_FACTORY = new PreloadTaskFactory() { };
    private static final StrategyManager sInstance = new StrategyManager();

    private final ExecutorService mThread = Executors.newSingleThreadExecutor();
    private final List<StrategySource> mSources = new ArrayList<>();
    private final Set<Integer> mStrategies = new HashSet<>();
    private final Map<String, TTVideoEngine> mPreRenderEngines = new HashMap<>();
    private PreloadTaskFactory mFactory = DEFAULT_FACTORY;
    private EngineStrategyListener mListener;
    private int mScene;
    private boolean mReleaseByLRU;

    public static StrategyManager instance() {
        return sInstance;
    }

    public synchronized void setPreloadTaskFactory(PreloadTaskFactory factory) {
        mFactory = factory == null ? DEFAULT_FACTORY : factory;
    }

    public synchronized void enableReleasePreRenderEngineInstanceByLRU(boolean enable) {
        mReleaseByLRU = enable;
    }

    public synchronized void setListener(EngineStrategyListener listener) {
        mListener = listener;
    }

    public synchronized void enable(int strategy, int scene) {
        mStrategies.add(strategy);
        mScene = scene;
    }

    public synchronized void setSources(List<StrategySource> sources, boolean append) {
        if (!append) {
            mSources.clear();
        }
        if (sources != null) {
            mSources.addAll(sources);
        }
    }

    public synchronized void clear() {
        mSources.clear();
        mStrategies.clear();
        mPreRenderEngines.clear();
    }

    public synchronized void preload(int index) {
        List<StrategySource> next = new ArrayList<>(
                mSources.subList(Math.min(index + 1, mSources.size()), Math.min(index + 1 + PRELOAD_COUNT, mSources.size())));
        if (mStrategies.contains(STRATEGY_PRELOAD)) {
            for (StrategySource source : next) {
                TTVideoEngine.addTask(createItem(source));
            }
        }
        EngineStrategyListener listener = mListener;
        if (mStrategies.contains(STRATEGY_PRE_RENDER) && listener != null && !next.isEmpty()) {
            StrategySource source = next.get(0);
            mThread.execute(() -> {
                TTVideoEngine engine = listener.createPreRenderEngine(source);
                if (engine != null) {
                    listener.onPreRenderEngineCreated(engine, source);
                    synchronized (this) {
                        mPreRenderEngines.put(source.vid(), engine);
                    }
                    TTVideoEngineLog.d(TAG, "pre-render engine " + Integer.toHexString(engine.hashCode()) + " ready for vid " + source.vid());
                }
            });
        }
    }

    private PreloaderItem createItem(StrategySource source) {
        switch (source.type()) {
            case VID_PLAY_AUTH_TOKEN_SOURCE:
                return mFactory.createVidItem((VidPlayAuthTokenSource) source, PRELOAD_SIZE);
            case VIDEO_MODEL_SOURCE:
                return mFactory.createVideoModelItem((VideoModelSource) source, PRELOAD_SIZE);
            default:
                return mFactory.createUrlItem((DirectUrlSource) source, PRELOAD_SIZE);
        }
    }
}
