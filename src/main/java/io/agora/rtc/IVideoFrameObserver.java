/*
 * Callback pair returning an int for each captured or rendered video frame.
 */
package io.agora.rtc;

public interface IVideoFrameObserver {
    int onCaptureVideoFrame(AgoraVideoFrameObserver observer, VideoFrame frame);
    int onRenderVideoFrame(AgoraVideoFrameObserver observer, int channelId, int uid, VideoFrame frame);
}
