package com.qiniu.pili.droid.rtcstreaming;

/**
 * Asked for each remote video stream published in the conference; true subscribes to it.
 */
public interface RTCMediaSubscribeCallback {
    boolean isSubscribeVideoStream(String remoteUserId);
}
