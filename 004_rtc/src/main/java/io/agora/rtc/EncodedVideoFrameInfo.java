package io.agora.rtc;

/**
 * Describes one encoded video image: codec, dimensions in pixels, frame rate and frame type
 * (3 key, 4 delta).
 */
public class EncodedVideoFrameInfo {
    private int codecType;
    private int width;
    private int height;
    private int framesPerSecond;
    private int frameType;

    public EncodedVideoFrameInfo(int codecType, int width, int height, int framesPerSecond, int frameType) {
        this.codecType = codecType;
        this.width = width;
        this.height = height;
        this.framesPerSecond = framesPerSecond;
        this.frameType = frameType;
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

    public int getFramesPerSecond() {
        return framesPerSecond;
    }

    public int getFrameType() {
        return frameType;
    }
}
