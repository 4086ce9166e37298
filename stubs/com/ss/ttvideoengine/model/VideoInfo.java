// Stand-in for the video engine SDK's VideoInfo: one stream of a video. Its values sit under the
// SDK's keys: 1 width, 2 height, 3 bitrate, 6 format, 8 codec, 15 file hash (cache key), 16 urls,
// 36 play auth, 51 url expires.
package com.ss.ttvideoengine.model;

import com.ss.ttvideoengine.Resolution;

import java.util.HashMap;
import java.util.Map;

public class VideoInfo {
    /** The duration of the video that the stream belongs to. */
    public long mVideoDuration;
    int mMediaType;
    Resolution mResolution;
    final Map<Integer, Object> mValues = new HashMap<>();

    public String getValueStr(int key) {
        Object value = mValues.get(key);
        return value instanceof String ? (String) value : null;
    }

    public int getValueInt(int key) {
        Object value = mValues.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public String[] getValueStrArr(int key) {
        Object value = mValues.get(key);
        return value instanceof String[] ? (String[]) value : new String[0];
    }

    public Resolution getResolution() {
        return mResolution;
    }
}
