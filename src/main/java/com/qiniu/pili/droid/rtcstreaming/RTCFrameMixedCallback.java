/*
 * Callbacks that receive video bytes with size and format, and audio bytes, each timestamped.
 */
package com.qiniu.pili.droid.rtcstreaming;

public interface RTCFrameMixedCallback {
    void onVideoFrameMixed(byte[] data, int width, int height, int format, long timestamp);
    void onAudioFrameMixed(byte[] data, long timestamp);
}
