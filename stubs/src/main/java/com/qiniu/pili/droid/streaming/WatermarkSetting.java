package com.qiniu.pili.droid.streaming;

/**
 * Stand-in for the camera/streaming product's watermark setting (the product is absent here): a
 * watermark is drawn into the streamed picture only, and the stand-in streams nothing, so it holds
 * nothing.
 */
public class WatermarkSetting {
}
