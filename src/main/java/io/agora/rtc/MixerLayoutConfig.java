package io.agora.rtc;

/**
 * Where the video mixer places one track on its canvas: top-left corner, size in pixels and
 * stacking order (higher on top).
 */
public class MixerLayoutConfig {
    private int x;
    private int y;
    private int width;
    private int height;
    private int zOrder;

    public MixerLayoutConfig(int x, int y, int width, int height, int zOrder) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.zOrder = zOrder;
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

    public int getZOrder() {
        return zOrder;
    }
}
