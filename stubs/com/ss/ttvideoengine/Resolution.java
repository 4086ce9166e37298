// Stand-in for the video engine SDK's Resolution: the 28 resolutions, indexed as the plug-in's
// SourceUtils numbers them.
package com.ss.ttvideoengine;

public enum Resolution {
    Standard, High, SuperHigh, ExtremelyHigh, FourK, Auto, Undefine, L_Standard, H_High, HDR, TwoK,
    ExtremelyHigh_50F, TwoK_50F, FourK_50F, ExtremelyHigh_60F, TwoK_60F, FourK_60F,
    ExtremelyHigh_120F, TwoK_120F, FourK_120F, L_Standard_HDR, Standard_HDR, High_HDR, H_High_HDR,
    SuperHigh_HDR, ExtremelyHigh_HDR, TwoK_HDR, FourK_HDR;

    public int getIndex() {
        return ordinal();
    }

    public String toString(int type) {
        return name();
    }
}
