// Stand-in for the video engine SDK's EngineStrategyListener: the app's side of pre-rendering.
package com.ss.ttvideoengine.strategy;

import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.strategy.source.StrategySource;

public interface EngineStrategyListener {
    TTVideoEngine createPreRenderEngine(StrategySource source);

    default void onPreRenderEngineCreated(TTVideoEngine engine) {
        a_2.b(this, engine);
    }

    default void onPreRenderEngineCreated(TTVideoEngine engine, StrategySource source) {
        a_2.c(this, engine, source);
    }
}
