package io.agora.rtc;

/**
 * Both callbacks return 0 without touching the frame. userId and channelId are ints here, not
 * Strings.
 */
public class DefaultVideoFrameObserver implements IVideoFrameObserver {
    @Override
    public int onCaptureVideoFrame(AgoraVideoFrameObserver observer, VideoFrame videoFrame) {
        return 0;
    }

    @Override
    public int onRenderVideoFrame(AgoraVideoFrameObserver observer, int userId, int channelId, VideoFrame videoFrame) {
        return 0;
    }
}
