// Stand-in for the video engine SDK's BareVideoInfo: a VideoInfo that the app builds itself.
package com.ss.ttvideoengine.model;

import com.ss.ttvideoengine.Resolution;

import java.util.List;

public class BareVideoInfo extends VideoInfo {
    public static class Builder {
        private final BareVideoInfo info = new BareVideoInfo();

        private Builder put(int key, Object value) {
            info.mValues.put(key, value);
            return this;
        }

        public Builder mediaType(int mediaType) {
            info.mMediaType = mediaType;
            return this;
        }

        public Builder urls(List<String> urls) {
            return put(16, urls.toArray(new String[0]));
        }

        public Builder urlExpires(List<String> urlExpires) {
            return put(51, urlExpires.toArray(new String[0]));
        }

        public Builder fileHash(String fileHash) {
            return put(15, fileHash);
        }

        public Builder bitrate(int bitrate) {
            return put(3, bitrate);
        }

        public Builder resolution(Resolution resolution) {
            info.mResolution = resolution;
            return this;
        }

        public Builder vWidth(int width) {
            return put(1, width);
        }

        public Builder vHeight(int height) {
            return put(2, height);
        }

        public Builder format(String format) {
            return put(6, format);
        }

        public Builder codecType(String codecType) {
            return put(8, codecType);
        }

        public Builder spadea(String playAuth) {
            return put(36, playAuth);
        }

        public BareVideoInfo build() {
            return info;
        }
    }
}
