// Stand-in for the video engine SDK's data loader: reads a URL (file: URLs work) into a file, one
// 64 KiB block at a time with a pause between blocks, as over a slow network, so that a transfer
// can be seen, suspended and cancelled midway; and keeps the preload cache.
package com.ss.ttvideoengine;

import com.ss.ttvideoengine.utils.TTVideoEngineLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DataLoaderHelper {
    private static final int BLOCK_SIZE = 64 * 1024;
    private static final long BLOCK_PAUSE_MS = 800;
    static final Set<File> sCachedFiles = ConcurrentHashMap.newKeySet();

    public static class DataLoaderTaskProgressInfo {
        public String mKey;
        public String mVideoId;
        public Resolution mResolution;
        public String mLocalFilePath;
        public long mMediaSize;
        public long mCacheSizeFromZero;
        public String mDecryptionKey;
        /** 1: preload. */
        public int mTaskType = 1;
    }

    public interface Progress {
        /** Told the bytes in the file and the resource's size (-1 unknown) at the start and after each block; false stops. */
        boolean onBlock(long done, long total);
    }

    static File cacheDir() {
        return new File(System.getProperty("java.io.tmpdir"), "ttvideoengine_cache");
    }

    /**
     * Reads url from byte offset on into file (appending when offset is above 0) until limit bytes
     * (0: no limit) or the end, and returns the bytes that the file then holds.
     */
    public static long transfer(String url, File file, long offset, long limit, Progress progress) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        long total = connection.getContentLengthLong();
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file, offset > 0)) {
            in.skipNBytes(offset);
            long done = offset;
            byte[] block = new byte[BLOCK_SIZE];
            boolean go = progress.onBlock(done, total);
            while (go && (limit <= 0 || done < limit) && (total < 0 || done < total)) {
                if (done > offset) {
                    try {
                        Thread.sleep(BLOCK_PAUSE_MS);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                int n = in.readNBytes(block, 0, (int) (limit <= 0 ? BLOCK_SIZE : Math.min(BLOCK_SIZE, limit - done)));
                if (n <= 0) {
                    break;
                }
                out.write(block, 0, n);
                done += n;
                go = progress.onBlock(done, total);
            }
            return done;
        }
    }

    static void clearAllCaches(boolean removeDir) {
        TTVideoEngineLog.d("DataLoader", "clearing the cache" + (removeDir ? " and " + cacheDir() : ""));
        File[] rest = cacheDir().listFiles();
        if (rest != null) {
            sCachedFiles.addAll(Arrays.asList(rest));
        }
        for (File file : sCachedFiles) {
            file.delete();
        }
        sCachedFiles.clear();
        if (removeDir) {
            cacheDir().delete();
        }
    }
}
