// Stand-in for the video engine SDK's log: each line goes to standard output, so the host shows it.
package com.ss.ttvideoengine.utils;

public class TTVideoEngineLog {
    public static void d(String tag, String message) {
        System.out.println("log D " + tag + ": " + message);
    }

    public static void w(String tag, String message) {
        System.out.println("log W " + tag + ": " + message);
    }

    public static void e(String tag, String message) {
        System.out.println("log E " + tag + ": " + message);
    }
}
