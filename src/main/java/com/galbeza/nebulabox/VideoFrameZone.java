/*
 * Holds public, mutable scale, size and margin values that describe how a video frame is placed;
 * it has no behaviour of its own.
 */
package com.galbeza.nebulabox;

public class VideoFrameZone {
    public boolean isFrameFitXY = false;
    public float sourceScaleX = 1;
    public float sourceScaleY = 1;
    public int sourceFrameWidth = 0;
    public int sourceFrameHeight = 0;
    public float videoScaleX = 0;
    public float videoScaleY = 0;
    public float frameMarginLeft = 0;
    public float frameMarginTop = 0;
}
