// Stand-in for the video engine SDK's download task of a vid: the model comes from the VOD service,
// and the stream of the task's resolution is downloaded.
package com.ss.ttvideoengine.download;

import com.ss.ttvideoengine.Resolution;
import com.ss.ttvideoengine.model.VideoModel;

public class DownloadVidTask extends DownloadTask {
    private final Resolution mResolution;
    private final String mEncodeType;

    DownloadVidTask(String key, String videoId, Resolution resolution, String encodeType, String authToken) {
        super(key, videoId, authToken);
        mResolution = resolution;
        mEncodeType = encodeType;
    }

    public Resolution getResolution() {
        return mResolution;
    }

    public boolean ish265Enable() {
        return "h265".equals(mEncodeType);
    }

    public boolean ish266Enable() {
        return "h266".equals(mEncodeType);
    }

    @Override
    String url() throws Exception {
        return VideoModel.fetch(getVideoId()).getVideoInfo(mResolution).getValueStrArr(16)[0];
    }
}
