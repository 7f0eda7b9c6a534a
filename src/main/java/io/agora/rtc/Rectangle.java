/*
 * Fixed pixel region: the constructor sets the corner and size once and the getters only read them
 * back.
 */
package io.agora.rtc;

/**
 * A screen region in pixels: its top-left corner and size.
 */
public class Rectangle {
    private int x;
    private int y;
    private int width;
    private int height;

    /**
     * Values are stored unchecked, so zero or negative sizes pass through.
     */
    public Rectangle(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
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
