/*
 * Checks that the attached plugin answers on each of its five method channels and replies
 * notImplemented to an unknown method name. It also checks that after a detach the strategy
 * channel stops answering until the plugin is attached again, and that every channel then answers
 * anew.
 */
package com.bytedance.ve.vodflutter.vod_player_flutter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PluginTest extends HostTest {
    @Test
    public void attachedPluginAnswersOnEachChannel() throws Exception {
        // Only the start of the loadAllTask reply is awaited, so whatever value follows success is
        // left unchecked.
        call(DOWNLOAD, "loadAllTask", "null");
        await("reply loadAllTask success");
        assertEquals("reply ls_cancelAllTask success null", call(PRELOAD, "ls_cancelAllTask", "null"));
        assertEquals("reply isPreloadTaskFactorySet success false", call(STRATEGY, "isPreloadTaskFactorySet", "null"));
        assertEquals("reply createStartupConfig success null", call(ABR, "createStartupConfig", "{'hashCode': 1, 'bandwidth': 1}"));
        assertEquals("reply createEngine success null", call(ENGINE, "createEngine", "1"));
        // An unknown method must give notImplemented on every channel, not an error or silence.
        for (String channel : new String[] {DOWNLOAD, PRELOAD, STRATEGY, ABR, ENGINE}) {
            assertEquals("reply nothing notImplemented", call(channel, "nothing", "null"));
        }
    }

    @Test
    public void everyChannelAnswersAgainAfterDetachAndAttach() throws Exception {
        // While detached the strategy channel replies notImplemented, which shows its handler is
        // gone and not still answering.
        line("{'detach': true}");
        assertEquals("reply isPreloadTaskFactorySet notImplemented", call(STRATEGY, "isPreloadTaskFactorySet", "null"));
        line("{'attach': true}");
        assertEquals("reply isPreloadTaskFactorySet success false", call(STRATEGY, "isPreloadTaskFactorySet", "null"));
        assertEquals("reply setMaxDownloadOperationCount success null", call(DOWNLOAD, "setMaxDownloadOperationCount", "2"));
        assertEquals("reply ls_cancelAllTask success null", call(PRELOAD, "ls_cancelAllTask", "null"));
        assertEquals("reply createStartupConfig success null", call(ABR, "createStartupConfig", "{'hashCode': 1, 'bandwidth': 1}"));
        assertEquals("reply createEngine success null", call(ENGINE, "createEngine", "1"));
    }
}
