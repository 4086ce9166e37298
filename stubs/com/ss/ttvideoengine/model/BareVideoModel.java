// Stand-in for the video engine SDK's BareVideoModel: a VideoModel that the app builds itself.
package com.ss.ttvideoengine.model;

import java.util.List;

public class BareVideoModel extends VideoModel {
    boolean mAdaptive;
    String mDynamicType;

    public static class Builder {
        private final BareVideoModel model = new BareVideoModel();
        private final VideoRef videoRef = new VideoRef();

        public Builder duration(long duration) {
            videoRef.mDuration = duration;
            return this;
        }

        public Builder vid(String vid) {
            videoRef.mVid = vid;
            return this;
        }

        public Builder setVideoInfos(List<VideoInfo> videoInfos) {
            videoRef.mVideoInfos.addAll(videoInfos);
            return this;
        }

        public Builder adaptive(boolean adaptive) {
            model.mAdaptive = adaptive;
            return this;
        }

        public Builder dynamicType(String dynamicType) {
            model.mDynamicType = dynamicType;
            return this;
        }

        public BareVideoModel build() {
            model.setVideoRef(videoRef);
            return model;
        }
    }
}
