// Stand-in for the video engine SDK's VidPlayAuthTokenSource: a video known by its vid, played
// with a play-auth token from the VOD service.
package com.ss.ttvideoengine.source;

import com.ss.ttvideoengine.Resolution;
import com.ss.ttvideoengine.strategy.source.StrategySource;

public class VidPlayAuthTokenSource implements StrategySource {
    private String vid;
    private String playAuthToken;
    private String tag;
    private String encodeType;
    private Resolution resolution;

    @Override
    public Type type() {
        return Type.VID_PLAY_AUTH_TOKEN_SOURCE;
    }

    @Override
    public String vid() {
        return vid;
    }

    public String playAuthToken() {
        return playAuthToken;
    }

    public String encodeType() {
        return encodeType;
    }

    public Resolution resolution() {
        return resolution;
    }

    public static class Builder {
        private final VidPlayAuthTokenSource source = new VidPlayAuthTokenSource();

        public Builder setVid(String vid) {
            source.vid = vid;
            return this;
        }

        public Builder setPlayAuthToken(String playAuthToken) {
            source.playAuthToken = playAuthToken;
            return this;
        }

        public Builder setTag(String tag) {
            source.tag = tag;
            return this;
        }

        public Builder setEncodeType(String encodeType) {
            source.encodeType = encodeType;
            return this;
        }

        public Builder setResolution(Resolution resolution) {
            source.resolution = resolution;
            return this;
        }

        public VidPlayAuthTokenSource build() {
            return source;
        }
    }
}
