// Stand-in for the video engine SDK's downloader: one task per key, kept while the process lives;
// a task map from the app reaches the task of the same key. Its settings are kept.
package com.ss.ttvideoengine.download;

import android.content.Context;

import com.ss.ttvideoengine.Resolution;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Downloader {
    private static final Downloader sInstance = new Downloader();

    private final Map<String, DownloadTask> mTasks = new LinkedHashMap<>();
    private volatile IDownloaderListener mListener;
    private long mLimitFreeDiskSize;
    private long mMaxDownloadOperationCount;

    public static Downloader getInstance() {
        return sInstance;
    }

    public IDownloaderListener getListener() {
        return mListener;
    }

    public void setListener(IDownloaderListener listener) {
        mListener = listener;
    }

    public void setLimitFreeDiskSize(long size) {
        mLimitFreeDiskSize = size;
    }

    public void setMaxDownloadOperationCount(long count) {
        mMaxDownloadOperationCount = count;
    }

    public synchronized DownloadURLTask urlTask(String[] urls, String key, String videoId) {
        if (!(mTasks.get(key) instanceof DownloadURLTask)) {
            mTasks.put(key, new DownloadURLTask(urls, key, videoId));
        }
        return (DownloadURLTask) mTasks.get(key);
    }

    public synchronized DownloadVidTask vidTask(String videoId, Resolution resolution, String encodeType,
                                                boolean isDash, boolean isHLS, String authToken) {
        String key = videoId + "_" + resolution.getIndex();
        if (!(mTasks.get(key) instanceof DownloadVidTask)) {
            mTasks.put(key, new DownloadVidTask(key, videoId, resolution, encodeType, authToken));
        }
        return (DownloadVidTask) mTasks.get(key);
    }

    /** Hands the known tasks to the listener, from another thread. */
    public void loadAllTasks(Context context) {
        new Thread(() -> {
            IDownloaderListener listener = mListener;
            if (listener != null) {
                listener.downloaderDidLoadAllTask(this, tasks(), null);
            }
        }).start();
    }

    public void resumeAllTasks() {
        for (DownloadTask task : tasks()) {
            task.resume();
        }
    }

    public void suspendAllTasks() {
        for (DownloadTask task : tasks()) {
            task.suspend();
        }
    }

    public void invalidateAndCancelAllTasks() {
        for (DownloadTask task : tasks()) {
            task.invalidateAndCancel();
        }
    }

    private synchronized List<DownloadTask> tasks() {
        return new ArrayList<>(mTasks.values());
    }

    synchronized void remove(DownloadTask task) {
        mTasks.values().remove(task);
    }
}
