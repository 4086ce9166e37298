// Stand-in for the video engine SDK's preload item of a video model: the stream of mResolution,
// else of the source's resolution, is loaded.
package com.ss.ttvideoengine;

import com.ss.ttvideoengine.source.VideoModelSource;

public class PreloaderVideoModelItem extends PreloaderItem {
    public Resolution mResolution;
    private final VideoModelSource mSource;

    public PreloaderVideoModelItem(VideoModelSource source, long preloadSize) {
        super(preloadSize);
        mSource = source;
        mVideoId = source.vid();
    }

    @Override
    String resolve() {
        return pick(mSource.videoModel(), mResolution != null ? mResolution : mSource.resolution());
    }
}
