package io.agora.rtc;

/**
 * Receives the decoded video of remote users, wrapped in an AgoraVideoFrameObserver2.
 */
public interface IVideoFrameObserver2 {
    void onFrame(AgoraVideoFrameObserver2 observer, String channelId, String remoteUid, VideoFrame frame);
}
