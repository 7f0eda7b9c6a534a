/*
 * Returns 0 for each encoded image without reading the bytes, length or frame info.
 */
package io.agora.rtc;

public class DefaultVideoEncodedImageReceiver implements IVideoEncodedImageReceiver {
    @Override
    public int onEncodedVideoImageReceived(AgoraVideoEncodedImageReceiver receiver, byte[] image, int length, EncodedVideoFrameInfo videoEncodedFrameInfo) {
        return 0;
    }
}
