// Stand-in for the video engine SDK's ABR strategy: the preload pick of a resolution.
package com.ss.ttvideoengine.abr;

import com.ss.ttvideoengine.Resolution;
import com.ss.ttvideoengine.model.IVideoModel;
import com.ss.ttvideoengine.model.VideoInfo;

public class TTVideoABRStrategy {
    /** The resolution of the highest bitrate that fits the bandwidth, else of the lowest bitrate. */
    public static Resolution preloadSelect(IVideoModel model, TTVideoABRStartupConfig config) {
        VideoInfo fit = null;
        VideoInfo lowest = null;
        for (VideoInfo info : model.getVideoInfoList()) {
            int bitrate = info.getValueInt(3);
            if (bitrate <= config.mBandwidth && (fit == null || bitrate > fit.getValueInt(3))) {
                fit = info;
            }
            if (lowest == null || bitrate < lowest.getValueInt(3)) {
                lowest = info;
            }
        }
        VideoInfo pick = fit != null ? fit : lowest;
        return pick == null ? null : pick.getResolution();
    }
}
