package io.agora.rtc;

/**
 * Receives the encoded video of remote users, wrapped in an AgoraVideoEncodedFrameObserver; uid is
 * the sender's numeric uid.
 */
public interface IVideoEncodedFrameObserver {
    int onEncodedVideoFrame(AgoraVideoEncodedFrameObserver observer, int uid, byte[] imageBuffer, long length, EncodedVideoFrameInfo info);
}
