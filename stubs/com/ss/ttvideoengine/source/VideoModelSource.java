// Stand-in for the video engine SDK's VideoModelSource: a video whose model the app already holds.
package com.ss.ttvideoengine.source;

import com.ss.ttvideoengine.Resolution;
import com.ss.ttvideoengine.model.IVideoModel;
import com.ss.ttvideoengine.strategy.source.StrategySource;

public class VideoModelSource implements StrategySource {
    private String vid;
    private IVideoModel videoModel;
    private Resolution resolution;

    @Override
    public Type type() {
        return Type.VIDEO_MODEL_SOURCE;
    }

    @Override
    public String vid() {
        return vid;
    }

    public IVideoModel videoModel() {
        return videoModel;
    }

    public Resolution resolution() {
        return resolution;
    }

    public static class Builder {
        private final VideoModelSource source = new VideoModelSource();

        public Builder setVid(String vid) {
            source.vid = vid;
            return this;
        }

        public Builder setVideoModel(IVideoModel videoModel) {
            source.videoModel = videoModel;
            return this;
        }

        public Builder setResolution(Resolution resolution) {
            source.resolution = resolution;
            return this;
        }

        public VideoModelSource build() {
            return source;
        }
    }
}
