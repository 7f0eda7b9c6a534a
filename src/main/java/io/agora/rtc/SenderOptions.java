package io.agora.rtc;

/**
 * Options of a custom encoded video track: the codec of the images sent and the bitrate they
 * target, in bps.
 */
public class SenderOptions {
    private int codecType;
    private int targetBitrate;

    public SenderOptions(int codecType, int targetBitrate) {
        this.codecType = codecType;
        this.targetBitrate = targetBitrate;
    }

    public int getCodecType() {
        return codecType;
    }

    public int getTargetBitrate() {
        return targetBitrate;
    }
}
