// Stand-in for the video engine SDK's VideoModel, and for the VOD service that hands out models:
// fetch(vid) reads <vid>.json (the VideoRef format) from the folder that the system property
// ttvideoengine.vod.dir names.
package com.ss.ttvideoengine.model;

import com.ss.ttvideoengine.Resolution;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;

public class VideoModel implements IVideoModel {
    private VideoRef mVideoRef = new VideoRef();

    public static VideoModel fetch(String vid) throws Exception {
        File file = new File(System.getProperty("ttvideoengine.vod.dir", "."), vid + ".json");
        VideoRef videoRef = new VideoRef();
        videoRef.extractFields(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        VideoModel videoModel = new VideoModel();
        videoModel.setVideoRef(videoRef);
        return videoModel;
    }

    public void setVideoRef(VideoRef videoRef) {
        mVideoRef = videoRef;
        for (VideoInfo info : videoRef.mVideoInfos) {
            info.mVideoDuration = videoRef.mDuration;
        }
    }

    @Override
    public String getVideoRefStr(int key) {
        return key == 2 ? mVideoRef.mVid : null;
    }

    @Override
    public VideoInfo getVideoInfo(Resolution resolution) {
        for (VideoInfo info : mVideoRef.mVideoInfos) {
            if (info.mResolution == resolution) {
                return info;
            }
        }
        return mVideoRef.mVideoInfos.isEmpty() ? null : mVideoRef.mVideoInfos.get(0);
    }

    @Override
    public List<VideoInfo> getVideoInfoList() {
        return mVideoRef.mVideoInfos;
    }
}
