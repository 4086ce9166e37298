// Stand-in for the video engine SDK's holder of EngineStrategyListener's default bodies.
package com.ss.ttvideoengine.strategy;

import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.strategy.source.StrategySource;

public final class a_2 {
    /** By default nothing is done with a new pre-render engine. */
    public static void b(EngineStrategyListener listener, TTVideoEngine engine) {
    }

    /** By default the source is dropped and the engine handed on. */
    public static void c(EngineStrategyListener listener, TTVideoEngine engine, StrategySource source) {
        listener.onPreRenderEngineCreated(engine);
    }
}
