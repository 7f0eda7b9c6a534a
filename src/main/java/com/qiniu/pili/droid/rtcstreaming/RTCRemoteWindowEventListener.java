package com.qiniu.pili.droid.rtcstreaming;

/**
 * Told when a remote user's video is bound to or taken from a window, and when its first frame
 * arrives.
 */
public interface RTCRemoteWindowEventListener {
    void onRemoteWindowAttached(RTCVideoWindow window, String remoteUserId);

    void onRemoteWindowDetached(RTCVideoWindow window, String remoteUserId);

    void onFirstRemoteFrameArrived(String remoteUserId);
}
