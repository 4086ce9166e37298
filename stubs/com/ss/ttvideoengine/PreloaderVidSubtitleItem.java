// Stand-in for the video engine SDK's preload item of a vid's subtitles; no job of the plug-in
// loads subtitles, so it is only made.
package com.ss.ttvideoengine;

import com.ss.ttvideoengine.source.VidPlayAuthTokenSource;

public class PreloaderVidSubtitleItem {
    private final VidPlayAuthTokenSource mSource;
    private final long mPreloadSize;

    public PreloaderVidSubtitleItem(VidPlayAuthTokenSource source, long preloadSize) {
        mSource = source;
        mPreloadSize = preloadSize;
    }
}
