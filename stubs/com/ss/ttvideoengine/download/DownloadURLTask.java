// Stand-in for the video engine SDK's download task of a URL: its first URL is downloaded.
package com.ss.ttvideoengine.download;

import java.util.ArrayList;
import java.util.Arrays;

public class DownloadURLTask extends DownloadTask {
    private final ArrayList<String> mUrls;

    DownloadURLTask(String[] urls, String key, String videoId) {
        super(key, videoId, null);
        mUrls = new ArrayList<>(Arrays.asList(urls));
    }

    public ArrayList<String> getUrls() {
        return mUrls;
    }

    @Override
    String url() {
        return mUrls.get(0);
    }
}
