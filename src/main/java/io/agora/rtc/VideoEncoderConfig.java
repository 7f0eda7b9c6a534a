package io.agora.rtc;

/**
 * Encoder settings of a local video track: the codec and the bitrate it targets, in bps.
 */
public class VideoEncoderConfig {
    private int codecType;
    private int bitrate;

    public VideoEncoderConfig(int codecType, int bitrate) {
        this.codecType = codecType;
        this.bitrate = bitrate;
    }

    public int getCodecType() {
        return codecType;
    }

    public int getBitrate() {
        return bitrate;
    }
}
