// Stand-in for the video engine SDK's EngineStrategyListener: the app's side of pre-rendering.
package com.ss.ttvideoengine.strategy;

import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.strategy.source.StrategySource;

public interface EngineStrategyListener {
    TTVideoEngine createPreRenderEngine(StrategySource source);

    /** By default nothing is done with a new pre-render engine. */
    default void onPreRenderEngineCreated(TTVideoEngine engine) {
    }

    /** By default the source is dropped and the engine handed on. */
    default void onPreRenderEngineCreated(TTVideoEngine engine, StrategySource source) {
        onPreRenderEngineCreated(engine);
    }
}
