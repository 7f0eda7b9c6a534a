package io.agora.rtc;

/**
 * Receives the encoded images of a remote video track; length counts the bytes of image used.
 */
public interface IVideoEncodedImageReceiver {
    int onEncodedVideoImageReceived(AgoraVideoEncodedImageReceiver receiver, byte[] image, int length, EncodedVideoFrameInfo videoEncodedFrameInfo);
}
