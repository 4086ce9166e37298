// Stand-in for the part that the video engine SDK's preload items share: the engine thread loads
// the first preloadSize bytes of the item's URL into the cache and tells the item's listener how
// it ended (2 done, 3 failed, 5 cancelled), once. A URL that holds an HLS master playlist has its
// variants chosen by the choose-url callback, and the chosen URLs are loaded instead.
package com.ss.ttvideoengine;

import com.ss.ttvideoengine.model.IVideoModel;
import com.ss.ttvideoengine.model.VideoInfo;
import com.ss.ttvideoengine.utils.Error;
import com.ss.ttvideoengine.utils.TTVideoEngineLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PreloaderItem {
    private static final String TAG = "Preloader";

    final long mPreloadSize;
    volatile String mKey;
    volatile String mVideoId;
    String mCacheFilePath;
    private Resolution mPicked;
    private IPreLoaderItemCallBackListener mListener;
    private int mPriorityLevel;
    private final AtomicBoolean mEnded = new AtomicBoolean();

    PreloaderItem(long preloadSize) {
        mPreloadSize = preloadSize;
    }

    public void setCallBackListener(IPreLoaderItemCallBackListener listener) {
        mListener = listener;
    }

    /**
     * The level is stored but nothing reads it, so this stub loads items one at a time in the
     * order addTask queued them, whereas the SDK uses the level to order preloading.
     */
    public void setPriorityLevel(int priorityLevel) {
        mPriorityLevel = priorityLevel;
    }

    /** Finds what to load and returns its URL. */
    abstract String resolve() throws Exception;

    /** The URL of model's stream of that resolution (else its first); the stream names the key. */
    String pick(IVideoModel model, Resolution resolution) {
        VideoInfo info = model.getVideoInfo(resolution);
        mVideoId = model.getVideoRefStr(2);
        mPicked = info.getResolution() != null ? info.getResolution() : resolution;
        mKey = info.getValueStr(15) != null ? info.getValueStr(15) : mVideoId + "_" + mPicked;
        return info.getValueStrArr(16)[0];
    }

    void load(TTVideoEnginePreloadHLSChooseUrlCallback chooser) {
        if (mEnded.get()) {
            return;
        }
        try {
            String url = resolve();
            DataLoaderHelper.DataLoaderTaskProgressInfo info = fetch(url, 0);
            TTVideoEngineMasterPlaylist master = TTVideoEngineMasterPlaylist.parse(url,
                    new String(Files.readAllBytes(new File(info.mLocalFilePath).toPath()), StandardCharsets.UTF_8));
            List<TTVideoEnginePreloadHLSChooseUrlCallback.TTVideoEnginePreloadUrlInfo> chosen =
                    master == null || chooser == null || mEnded.get() ? null : chooser.chooseUrls(master);
            for (int i = 0; chosen != null && i < chosen.size() && !mEnded.get(); i++) {
                info = fetch(chosen.get(i).url, i + 1);
                if (i + 1 < chosen.size()) {
                    report(2, null, info);
                }
            }
            end(2, null, info);
        } catch (Exception e) {
            end(3, new Error(-1, e.toString()), null);
        }
    }

    private DataLoaderHelper.DataLoaderTaskProgressInfo fetch(String url, int part) throws Exception {
        File file = part == 0 && mCacheFilePath != null ? new File(mCacheFilePath)
                : new File(DataLoaderHelper.cacheDir(), mKey + (part == 0 ? "" : "_" + part));
        DataLoaderHelper.sCachedFiles.add(file);
        DataLoaderHelper.DataLoaderTaskProgressInfo info = new DataLoaderHelper.DataLoaderTaskProgressInfo();
        info.mKey = mKey;
        info.mVideoId = mVideoId;
        info.mResolution = mPicked;
        info.mLocalFilePath = file.getPath();
        info.mCacheSizeFromZero = DataLoaderHelper.transfer(url, file, 0, mPreloadSize, (done, total) -> {
            info.mMediaSize = total;
            return !mEnded.get();
        });
        return info;
    }

    void cancel() {
        end(5, null, null);
    }

    private void end(int key, Error error, DataLoaderHelper.DataLoaderTaskProgressInfo info) {
        if (mEnded.compareAndSet(false, true)) {
            report(key, error, info);
        }
    }

    private void report(int key, Error error, DataLoaderHelper.DataLoaderTaskProgressInfo info) {
        TTVideoEngineLog.d(TAG, "preload " + key + " key:" + mKey + ", vid:" + mVideoId + ", resolution:" + mPicked
                + (info == null ? "" : ", cached:" + info.mCacheSizeFromZero + ", file:" + info.mLocalFilePath)
                + (error == null ? "" : ", error:" + error));
        if (mListener != null) {
            PreLoaderItemCallBackInfo callBackInfo = new PreLoaderItemCallBackInfo(key);
            callBackInfo.preloadError = error;
            callBackInfo.preloadDataInfo = info;
            mListener.preloadItemInfo(callBackInfo);
        }
    }
}
