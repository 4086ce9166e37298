// Stand-in for the video engine SDK's IVideoModel: a video's streams, one VideoInfo each.
package com.ss.ttvideoengine.model;

import com.ss.ttvideoengine.Resolution;

import java.util.List;

public interface IVideoModel {
    /** Key 2 is the vid. */
    String getVideoRefStr(int key);

    /** The stream of that resolution, else the first one. */
    VideoInfo getVideoInfo(Resolution resolution);

    List<VideoInfo> getVideoInfoList();
}
