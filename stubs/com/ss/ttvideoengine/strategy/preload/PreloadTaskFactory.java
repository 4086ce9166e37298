// Stand-in for the video engine SDK's PreloadTaskFactory: makes the preload items of a strategy.
package com.ss.ttvideoengine.strategy.preload;

import com.ss.ttvideoengine.PreloaderURLItem;
import com.ss.ttvideoengine.PreloaderVidItem;
import com.ss.ttvideoengine.PreloaderVidSubtitleItem;
import com.ss.ttvideoengine.PreloaderVideoModelItem;
import com.ss.ttvideoengine.source.DirectUrlSource;
import com.ss.ttvideoengine.source.VidPlayAuthTokenSource;
import com.ss.ttvideoengine.source.VideoModelSource;

public interface PreloadTaskFactory {
    default PreloaderVidItem createVidItem(VidPlayAuthTokenSource source, long size) {
        return e_2.d(this, source, size);
    }

    default PreloaderVideoModelItem createVideoModelItem(VideoModelSource source, long size) {
        return e_2.e(this, source, size);
    }

    default PreloaderURLItem createSubtitleUrlItem(DirectUrlSource source, long size) {
        return e_2.a(this, source, size);
    }

    default PreloaderURLItem createUrlItem(DirectUrlSource source, long size) {
        return e_2.c(this, source, size);
    }

    default PreloaderVidSubtitleItem createSubtitleVidItem(VidPlayAuthTokenSource source, long size) {
        return e_2.b(this, source, size);
    }
}
