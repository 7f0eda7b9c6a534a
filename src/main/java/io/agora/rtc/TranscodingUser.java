package io.agora.rtc;

/**
 * Where one user's video sits on the transcoded canvas: the user's numeric uid and the region in
 * pixels.
 */
public class TranscodingUser {
    private int uid;
    private int x;
    private int y;
    private int width;
    private int height;

    public TranscodingUser(int uid, int x, int y, int width, int height) {
        this.uid = uid;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getUid() {
        return uid;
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
