package com.qiniu.pili.droid.streaming;

/**
 * Stand-in for the camera/streaming product's raw preview hook (the product is absent here): each
 * camera frame, its size, rotation in degrees, PLFourCC format and timestamp in nanoseconds.
 */
public interface StreamingPreviewCallback {
    boolean onPreviewFrame(byte[] data, int width, int height, int rotation, int fmt, long tsInNanoTime);
}
