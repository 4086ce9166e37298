/*
 * Drives the downloader channel through FlutterHost the way Dart would. Each test starts tasks
 * with file: URLs of random files in a temporary folder, then waits for event and reply lines in
 * the captured output and checks the downloaded files. The setup listens on the task event channel
 * first so that no event of a test is lost, then loads the stored tasks and sets the limits and
 * the download folder. Three tests call DownloaderBridge directly to check task JSON and a failed
 * load.
 */
package com.bytedance.ve.vodflutter.vod_player_flutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ss.ttvideoengine.download.DownloadTask;
import com.ss.ttvideoengine.download.Downloader;
import com.ss.ttvideoengine.utils.Error;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class DownloadTest extends HostTest {
    private File dir;

    @Before
    public void listen() throws Exception {
        dir = tmp.newFolder("downloads");
        line("{'listen': 'com.vevideoengine.downloadtask.eventchannel'}");
        call(DOWNLOAD, "loadAllTask", "null");
        await("reply loadAllTask success");
        // Each setting is split at its spaces into a method and argument JSON, so the folder path
        // must hold no space. The ' around the path become " in line().
        for (String setting : new String[] {"setLimitFreeDiskSize 1048576", "setLimitFreeDiskCount 20",
                "setMaxDownloadOperationCount 2", "enableHlsProxy true", "setDownloadDirectory '" + dir + "'"}) {
            String[] nameAndValue = setting.split(" ");
            // Every setting is expected to answer success with a null value.
            assertEquals("reply " + nameAndValue[0] + " success null", call(DOWNLOAD, nameAndValue[0], nameAndValue[1]));
        }
    }

    private String urlTask(String key, File file) {
        // The cacheKey also names the downloaded file in the download folder, which
        // assertDownloaded relies on.
        return "{'urls': ['" + file.toURI() + "'], 'cacheKey': '" + key + "', 'videoId': 'vid-" + key + "', 'state': 0}";
    }

    private void assertDownloaded(File source, String name) throws Exception {
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(dir, name).toPath()));
    }

    @Test
    public void urlTaskDownloadsIntoTheDirectory() throws Exception {
        File source = media("a.mp4", 100_000);
        call(DOWNLOAD, "resumeTask", urlTask("dl-a", source));
        // The \" in a fragment matches a quote escaped inside the printed event, whose JSON text
        // is printed as a string.
        await("onStateChanged", "dl-a", "state\\\":1");
        // With a 100,000-byte source, the first progress event is expected at 65,536 bytes.
        await("onProgress", "dl-a", "65536");
        await("onComplete", "dl-a", "availableLocalFilePath");
        assertDownloaded(source, "dl-a");
    }

    @Test
    public void suspendStopsAndResumeGoesOnFromThePartialFile() throws Exception {
        File source = media("b.mp4", 100_000);
        call(DOWNLOAD, "resumeTask", urlTask("dl-b", source));
        await("onProgress", "dl-b");
        call(DOWNLOAD, "suspendTask", urlTask("dl-b", source));
        await("onStateChanged", "dl-b", "state\\\":2");
        // Suspended after the first 65,536-byte step, the partial file keeps those bytes. Resuming
        // must report that offset and then complete the remaining 34,464 bytes.
        assertEquals(65536, new File(dir, "dl-b").length());
        call(DOWNLOAD, "resumeTask", urlTask("dl-b", source));
        await("onResume", "dl-b", "fileOffset\\\":65536");
        await("onComplete", "dl-b");
        assertDownloaded(source, "dl-b");
    }

    @Test
    public void vidTaskDownloadsTheStreamOfItsResolutionAndIsListed() throws Exception {
        File high = media("high.mp4", 50_000);
        // The model goes in the temporary root, which HostTest names as the VOD folder. Resolution
        // 2 selects the 50,000-byte high stream, which is saved as vid_resolution, here dl-v_2.
        model("dl-v", media("low.mp4", 1000), high);
        call(DOWNLOAD, "resumeTask", "{'videoId': 'dl-v', 'playAuthToken': 'token', 'resolution': 2, 'codecType': 3, 'state': 0}");
        await("onComplete", "dl-v");
        assertDownloaded(high, "dl-v_2");
        call(DOWNLOAD, "loadAllTask", "null");
        // A second loadAllTask must list the finished task with the token, resolution and codec
        // type it was started with.
        await("reply loadAllTask", "dl-v", "playAuthToken\\\":\\\"token", "resolution\\\":2", "codecType\\\":3");
    }

    @Test
    public void removeTaskCancelsItAndDeletesItsFile() throws Exception {
        File source = media("c.mp4", 100_000);
        call(DOWNLOAD, "resumeTask", urlTask("dl-c", source));
        await("onProgress", "dl-c");
        call(DOWNLOAD, "removeTask", urlTask("dl-c", source));
        // Removal must report state 5, and the partial file must be gone from the folder.
        await("onStateChanged", "dl-c", "state\\\":5");
        assertFalse(new File(dir, "dl-c").exists());
    }

    @Test
    public void allTaskCallsActOnEveryTask() throws Exception {
        File source = media("d.mp4", 100_000);
        // Both keys share one source. Each task must be under way before suspendAllTask, so the
        // call acts on running tasks.
        for (String key : new String[] {"dl-d", "dl-e"}) {
            call(DOWNLOAD, "resumeTask", urlTask(key, source));
            await("onProgress", key);
        }
        call(DOWNLOAD, "suspendAllTask", "null");
        await("onStateChanged", "dl-d", "state\\\":2");
        await("onStateChanged", "dl-e", "state\\\":2");
        call(DOWNLOAD, "resumeAllTask", "null");
        await("onResume", "dl-d");
        await("onResume", "dl-e");
        call(DOWNLOAD, "removeAllTask", "null");
        await("onStateChanged", "dl-d", "state\\\":5");
        await("onStateChanged", "dl-e", "state\\\":5");
        // After removeAllTask, no file of either task may remain in the folder.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void failedTaskLoadIsAnsweredWithAnError() throws Exception {
        List<String> replies = Collections.synchronizedList(new ArrayList<>());
        // Called directly with a Result that collects replies, so the answer can be checked
        // without a channel.
        DownloaderBridge.loadAllTask(null, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                replies.add("success");
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                replies.add("error " + errorCode);
            }

            @Override
            public void notImplemented() {
            }
        }, null);
        // Fires the downloader's load callback with no task list and an error, as a failed load
        // would; the pending Result must then get the error code LOAD_FAILED.
        Downloader.getInstance().getListener().downloaderDidLoadAllTask(Downloader.getInstance(), null, new Error(-1, "load failed"));
        assertTrue(replies.contains("error LOAD_FAILED"));
    }

    @Test
    public void nullTaskMapIsSkippedBySuspendAndRemove() throws Exception {
        // A null argument must be answered with success and no value instead of failing.
        assertEquals("reply suspendTask success null", call(DOWNLOAD, "suspendTask", "null"));
        assertEquals("reply removeTask success null", call(DOWNLOAD, "removeTask", "null"));
    }

    @Test
    public void taskJsonRoundTripsForBothKinds() throws Exception {
        HashMap<String, Object> urlMap = map("urls", new ArrayList<>(Arrays.asList("file:/x")), "cacheKey", "rt-u", "videoId", "u", "state", 0);
        DownloadTask urlTask = DownloaderBridge.jsonToTask(urlMap);
        // jsonToTask must return the very instance it built for the same map before.
        assertSame(urlTask, DownloaderBridge.jsonToTask(urlMap));
        JSONObject json = DownloaderBridge.taskToJson(urlTask);
        // org.json writes each / in the array's text as \/, hence file:\/x.
        assertEquals("[\"file:\\/x\"] rt-u u", json.get("urls") + " " + json.get("cacheKey") + " " + json.get("videoId"));

        HashMap<String, Object> vidMap = map("videoId", "rt-v", "playAuthToken", "t", "resolution", 10, "codecType", 3, "state", 0);
        json = DownloaderBridge.taskToJson(DownloaderBridge.jsonToTask(vidMap));
        // A task started from a videoId must keep its token, resolution and codec type through the
        // round trip.
        assertEquals("rt-v t 10 3", json.get("videoId") + " " + json.get("playAuthToken") + " " + json.get("resolution") + " " + json.get("codecType"));
        // Progress is written only once the size is known.
        assertFalse(json.has("progress"));
    }

    @Test
    public void codecTypeFollowsTheEncodeType() throws Exception {
        // Codec types 0, 3 and 4 must each come back unchanged after passing through a task.
        for (int codecType : new int[] {0, 3, 4}) {
            HashMap<String, Object> vidMap = map("videoId", "ct-" + codecType, "resolution", 0, "codecType", codecType, "state", 0);
            assertEquals(codecType, DownloaderBridge.taskToJson(DownloaderBridge.jsonToTask(vidMap)).getInt("codecType"));
        }
    }
}
