package io.agora.rtc;

/**
 * Encoder settings of a local video track: codec, dimensions in pixels, frame rate and bitrate
 * in bps.
 */
public class VideoEncoderConfig {
    private int codecType;
    private int width;
    private int height;
    private int frameRate;
    private int bitrate;

    public VideoEncoderConfig(int codecType, int width, int height, int frameRate, int bitrate) {
        this.codecType = codecType;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
    }

    public int getCodecType() {
        return codecType;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getBitrate() {
        return bitrate;
    }
}
