// Stand-in for the video engine SDK's store of downloaded video models: it keeps the number of
// models that it may hold.
package com.ss.ttvideoengine.database;

public class VideoModelDBManager {
    private static int sCacheSize;

    public static void setCacheSize(int cacheSize) {
        sCacheSize = cacheSize;
    }
}
