package io.agora.rtc;

/**
 * An image placed on the transcoded stream, such as a watermark: its url and region in pixels.
 */
public class RtcImage {
    private String url;
    private int x;
    private int y;
    private int width;
    private int height;

    public RtcImage(String url, int x, int y, int width, int height) {
        this.url = url;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
