// Stand-in for the video engine SDK's listener of the downloader.
package com.ss.ttvideoengine.download;

import com.ss.ttvideoengine.utils.Error;

import java.util.List;

public interface IDownloaderListener {
    void downloaderStateChanged(Downloader downloader, DownloadTask task, int state);

    void downloaderProgress(Downloader downloader, DownloadTask task, long receivedSize, long totalSize);

    void downloaderDidComplete(Downloader downloader, DownloadTask task, Error error);

    void downloaderDidLoadAllTask(Downloader downloader, List<DownloadTask> tasks, Error error);

    void downloaderWriteData(Downloader downloader, DownloadTask task, long offset, long size);

    void downloaderDidResume(Downloader downloader, DownloadTask task, long fileOffset, long expectedTotalBytes);
}
