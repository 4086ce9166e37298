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
        return new PreloaderVidItem(source, size);
    }

    default PreloaderVideoModelItem createVideoModelItem(VideoModelSource source, long size) {
        return new PreloaderVideoModelItem(source, size);
    }

    default PreloaderURLItem createSubtitleUrlItem(DirectUrlSource source, long size) {
        return createUrlItem(source, size);
    }

    default PreloaderURLItem createUrlItem(DirectUrlSource source, long size) {
        DirectUrlSource.UrlItem item = source.firstItem();
        return new PreloaderURLItem(item.getCacheKey(), source.vid(), size, item.getUrls(), null);
    }

    default PreloaderVidSubtitleItem createSubtitleVidItem(VidPlayAuthTokenSource source, long size) {
        return new PreloaderVidSubtitleItem(source, size);
    }
}
