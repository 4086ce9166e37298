// Stand-in for the video engine SDK's preload item of a URL: the first URL of the list is loaded,
// into cacheFilePath when one is given.
package com.ss.ttvideoengine;

public class PreloaderURLItem extends PreloaderItem {
    private final String[] mUrls;

    public PreloaderURLItem(String key, String videoId, long preloadSize, String[] urls, String cacheFilePath) {
        super(preloadSize);
        mKey = key;
        mVideoId = videoId;
        mUrls = urls;
        mCacheFilePath = cacheFilePath;
    }

    @Override
    String resolve() {
        return mUrls[0];
    }
}
