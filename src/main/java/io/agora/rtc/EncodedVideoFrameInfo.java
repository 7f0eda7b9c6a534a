package io.agora.rtc;

/**
 * Describes one encoded video image: codec, dimensions in pixels and frame type (3 key, 4
 * delta).
 */
public class EncodedVideoFrameInfo {
    private int codecType;
    private int width;
    private int height;
    private int frameType;

    public EncodedVideoFrameInfo(int codecType, int width, int height, int frameType) {
        this.codecType = codecType;
        this.width = width;
        this.height = height;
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

    public int getFrameType() {
        return frameType;
    }
}
