// Stand-in for the video engine SDK's holder of PreloadTaskFactory's default bodies.
package com.ss.ttvideoengine.strategy.preload;

import com.ss.ttvideoengine.PreloaderURLItem;
import com.ss.ttvideoengine.PreloaderVidItem;
import com.ss.ttvideoengine.PreloaderVidSubtitleItem;
import com.ss.ttvideoengine.PreloaderVideoModelItem;
import com.ss.ttvideoengine.source.DirectUrlSource;
import com.ss.ttvideoengine.source.VidPlayAuthTokenSource;
import com.ss.ttvideoengine.source.VideoModelSource;

public final class e_2 {
    public static PreloaderURLItem a(PreloadTaskFactory factory, DirectUrlSource source, long size) {
        return c(factory, source, size);
    }

    public static PreloaderVidSubtitleItem b(PreloadTaskFactory factory, VidPlayAuthTokenSource source, long size) {
        return new PreloaderVidSubtitleItem(source, size);
    }

    public static PreloaderURLItem c(PreloadTaskFactory factory, DirectUrlSource source, long size) {
        DirectUrlSource.UrlItem item = source.firstItem();
        return new PreloaderURLItem(item.getCacheKey(), source.vid(), size, item.getUrls(), null);
    }

    public static PreloaderVidItem d(PreloadTaskFactory factory, VidPlayAuthTokenSource source, long size) {
        return new PreloaderVidItem(source, size);
    }

    public static PreloaderVideoModelItem e(PreloadTaskFactory factory, VideoModelSource source, long size) {
        return new PreloaderVideoModelItem(source, size);
    }
}
