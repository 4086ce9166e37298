// Stand-in for the video engine SDK's news of a preload item. Key 2: done, with preloadDataInfo;
// 3: failed, with preloadError; 5: cancelled.
package com.ss.ttvideoengine;

import com.ss.ttvideoengine.utils.Error;

public class PreLoaderItemCallBackInfo {
    private final int mKey;
    public Error preloadError;
    public DataLoaderHelper.DataLoaderTaskProgressInfo preloadDataInfo;

    public PreLoaderItemCallBackInfo(int key) {
        mKey = key;
    }

    public int getKey() {
        return mKey;
    }
}
