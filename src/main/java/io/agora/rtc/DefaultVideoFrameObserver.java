package io.agora.rtc;

/**
 * Both callbacks return 0 without touching the frame. uid and channelId are ints here, not
 * Strings.
 */
public class DefaultVideoFrameObserver implements IVideoFrameObserver {
    @Override
    public int onCaptureVideoFrame(AgoraVideoFrameObserver observer, VideoFrame videoFrame) {
        return 0;
    }

    @Override
    public int onRenderVideoFrame(AgoraVideoFrameObserver observer, int channelId, int uid, VideoFrame videoFrame) {
        return 0;
    }
}
