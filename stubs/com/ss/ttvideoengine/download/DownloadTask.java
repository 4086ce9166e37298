// Stand-in for the video engine SDK's download task: resume() downloads its URL on a thread of its
// own into the download directory (TTVideoEngine string value 111) set at its first resume, going
// on from a partial file, and tells the downloader's listener of each state, block, resume and end.
package com.ss.ttvideoengine.download;

import com.ss.ttvideoengine.DataLoaderHelper;
import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.utils.Error;

import java.io.File;
import java.util.function.Consumer;

public abstract class DownloadTask {
    public static final int STATE_INIT = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_SUSPENDED = 2;
    public static final int STATE_COMPLETED = 3;
    public static final int STATE_FAILED = 4;
    public static final int STATE_CANCELED = 5;

    private final String authToken;
    private final String mKey;
    private final String mVideoId;
    private volatile int mState = STATE_INIT;
    private volatile long mReceived;
    private volatile long mExpected;
    private volatile Error mError;
    private volatile String mAvailableLocalFilePath;
    private volatile boolean mStopped;
    private Thread mWorker;
    private File mFile;

    DownloadTask(String key, String videoId, String authToken) {
        mKey = key;
        mVideoId = videoId;
        this.authToken = authToken;
    }

    /** The URL to download. */
    abstract String url() throws Exception;

    public String getKey() {
        return mKey;
    }

    public String getVideoId() {
        return mVideoId;
    }

    public int getState() {
        return mState;
    }

    public long getBytesReceived() {
        return mReceived;
    }

    public long getBytesExpectedToReceive() {
        return mExpected;
    }

    public Error getError() {
        return mError;
    }

    public String getAvailableLocalFilePath() {
        return mAvailableLocalFilePath;
    }

    public synchronized void resume() {
        if (mState == STATE_COMPLETED || mWorker != null && mWorker.isAlive() && !mStopped) {
            return;
        }
        join();
        if (mFile == null) {
            mFile = new File(TTVideoEngine.getStringValue(111), mKey);
        }
        mStopped = false;
        mError = null;
        mWorker = new Thread(this::download, "ttvideoengine-download-" + mKey);
        mWorker.start();
    }

    public synchronized void suspend() {
        if (mState == STATE_RUNNING) {
            mStopped = true;
            join();
            setState(STATE_SUSPENDED);
        }
    }

    public synchronized void invalidateAndCancel() {
        mStopped = true;
        join();
        if (mFile != null) {
            mFile.delete();
        }
        mAvailableLocalFilePath = null;
        Downloader.getInstance().remove(this);
        setState(STATE_CANCELED);
    }

    private void join() {
        if (mWorker != null) {
            mWorker.interrupt();
            try {
                mWorker.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void download() {
        setState(STATE_RUNNING);
        Downloader downloader = Downloader.getInstance();
        try {
            File file = mFile;
            long offset = file.length();
            mReceived = DataLoaderHelper.transfer(url(), file, offset, 0, (done, total) -> {
                mReceived = done;
                if (done == offset) {
                    mExpected = total;
                    if (offset > 0) {
                        tell(listener -> listener.downloaderDidResume(downloader, this, offset, total));
                    }
                } else {
                    tell(listener -> listener.downloaderProgress(downloader, this, done, total));
                }
                return !mStopped;
            });
            if (!mStopped) {
                mAvailableLocalFilePath = file.getPath();
                setState(STATE_COMPLETED);
                tell(listener -> listener.downloaderDidComplete(downloader, this, null));
            }
        } catch (Exception e) {
            if (!mStopped) {
                mError = new Error(-1, e.toString());
                setState(STATE_FAILED);
                tell(listener -> listener.downloaderDidComplete(downloader, this, mError));
            }
        }
    }

    private void setState(int state) {
        mState = state;
        tell(listener -> listener.downloaderStateChanged(Downloader.getInstance(), this, state));
    }

    private void tell(Consumer<IDownloaderListener> event) {
        IDownloaderListener listener = Downloader.getInstance().getListener();
        if (listener != null) {
            event.accept(listener);
        }
    }
}
