// Stand-in for the video engine SDK's preload item of a vid: the model is fetched from the VOD
// service, the fetch-end listener may then set mResolution, and that resolution's stream is loaded.
package com.ss.ttvideoengine;

import com.ss.ttvideoengine.model.IVideoModel;
import com.ss.ttvideoengine.model.VideoModel;
import com.ss.ttvideoengine.source.VidPlayAuthTokenSource;
import com.ss.ttvideoengine.utils.Error;

public class PreloaderVidItem extends PreloaderItem {
    public Resolution mResolution;
    private final VidPlayAuthTokenSource mSource;
    private FetchEndListener mFetchEndListener;

    public interface FetchEndListener {
        void onFetchEnd(IVideoModel model, Error error);
    }

    public PreloaderVidItem(VidPlayAuthTokenSource source, long preloadSize) {
        super(preloadSize);
        mSource = source;
        mVideoId = source.vid();
        mResolution = source.resolution();
    }

    public void setFetchEndListener(FetchEndListener listener) {
        mFetchEndListener = listener;
    }

    @Override
    String resolve() throws Exception {
        IVideoModel model = null;
        Exception failure = null;
        try {
            model = VideoModel.fetch(mSource.vid());
        } catch (Exception e) {
            failure = e;
        }
        if (mFetchEndListener != null) {
            mFetchEndListener.onFetchEnd(model, failure == null ? null : new Error(-1, failure.toString()));
        }
        if (failure != null) {
            throw failure;
        }
        return pick(model, mResolution);
    }
}
