// Stand-in for the video engine SDK's callback that picks, from an HLS master playlist, the URLs
// to preload.
package com.ss.ttvideoengine;

import java.util.List;

public interface TTVideoEnginePreloadHLSChooseUrlCallback {
    List<TTVideoEnginePreloadUrlInfo> chooseUrls(TTVideoEngineMasterPlaylist master);

    class TTVideoEnginePreloadUrlInfo {
        public String url;
    }
}
