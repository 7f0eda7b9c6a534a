package io.agora.rtc;

/**
 * A capture format: dimensions in pixels and frames per second.
 */
public class VideoFormat {
    private int width;
    private int height;
    private int fps;

    public VideoFormat(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }
}
