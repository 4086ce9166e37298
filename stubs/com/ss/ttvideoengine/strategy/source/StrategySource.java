// Stand-in for the video engine SDK's StrategySource: what every source that a strategy plays has.
package com.ss.ttvideoengine.strategy.source;

public interface StrategySource {
    enum Type { VID_PLAY_AUTH_TOKEN_SOURCE, DIRECT_URL_SOURCE, VIDEO_MODEL_SOURCE }

    Type type();

    String vid();
}
