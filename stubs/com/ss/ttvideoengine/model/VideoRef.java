// Stand-in for the video engine SDK's VideoRef: a video's vid, duration and streams, read from the
// JSON that the plug-in's SourceUtils.videoModelSource2JSON writes (vid, duration, playInfoList).
package com.ss.ttvideoengine.model;

import com.ss.ttvideoengine.Resolution;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoRef {
    public static final int TYPE_VIDEO = 0;

    String mVid;
    long mDuration;
    final List<VideoInfo> mVideoInfos = new ArrayList<>();

    public void extractFields(JSONObject json) throws JSONException {
        mVid = json.getString("vid");
        mDuration = json.optLong("duration");
        JSONArray playInfoList = json.optJSONArray("playInfoList");
        for (int i = 0; playInfoList != null && i < playInfoList.length(); i++) {
            JSONObject playInfo = playInfoList.getJSONObject(i);
            BareVideoInfo.Builder builder = new BareVideoInfo.Builder()
                    .mediaType(TYPE_VIDEO)
                    .urls(strings(playInfo.optJSONArray("urls")))
                    .urlExpires(strings(playInfo.optJSONArray("expires")))
                    .fileHash(playInfo.optString("cacheKey", null))
                    .codecType(playInfo.optString("codecType", null))
                    .format(playInfo.optString("format", null))
                    .vWidth(playInfo.optInt("width"))
                    .vHeight(playInfo.optInt("height"))
                    .bitrate(playInfo.optInt("bitrate"))
                    .spadea(playInfo.optString("playAuth", null));
            if (playInfo.has("resolution")) {
                builder.resolution(Resolution.values()[playInfo.getInt("resolution")]);
            }
            mVideoInfos.add(builder.build());
        }
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }
}
