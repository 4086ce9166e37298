// Stand-in for the video engine SDK's ABR startup config: what the ABR knows before playback starts.
package com.ss.ttvideoengine.abr;

public class TTVideoABRStartupConfig {
    /** The bandwidth estimate, in bit/s. */
    public long mBandwidth;
}
