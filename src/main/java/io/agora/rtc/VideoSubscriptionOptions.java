package io.agora.rtc;

/**
 * How a remote video is subscribed: the stream type (0 high, 1 low) and whether only encoded
 * frames are wanted (int flag).
 */
public class VideoSubscriptionOptions {
    private int type;
    private int encodedFrameOnly;

    public VideoSubscriptionOptions(int type, int encodedFrameOnly) {
        this.type = type;
        this.encodedFrameOnly = encodedFrameOnly;
    }

    public int getType() {
        return type;
    }

    public int getEncodedFrameOnly() {
        return encodedFrameOnly;
    }
}
