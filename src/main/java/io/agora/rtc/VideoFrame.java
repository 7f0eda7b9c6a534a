/*
 * Plain holder: the constructor stores all eight values and each getter returns its field
 * unchanged, including the same ByteBuffer objects.
 */
package io.agora.rtc;

import java.nio.ByteBuffer;

/**
 * A raw I420 video frame native hands to an observer: its dimensions, and the stride and buffer
 * of each plane.
 */
public class VideoFrame {
    private int width;
    private int height;
    /**
     * Bytes per row in each plane, which can exceed the visible width; in I420 the U and V planes
     * are half size each way, so a 640x480 frame has 480 Y rows of at least 640 bytes and 240 U
     * and V rows of at least 320.
     */
    private int yStride;
    private int uStride;
    private int vStride;
    private ByteBuffer yBuffer;
    private ByteBuffer uBuffer;
    private ByteBuffer vBuffer;

    public VideoFrame(int width, int height, int yStride, int uStride, int vStride, ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer) {
        this.width = width;
        this.height = height;
        this.yStride = yStride;
        this.uStride = uStride;
        this.vStride = vStride;
        this.yBuffer = yBuffer;
        this.uBuffer = uBuffer;
        this.vBuffer = vBuffer;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getYStride() {
        return yStride;
    }

    public int getUStride() {
        return uStride;
    }

    public int getVStride() {
        return vStride;
    }

    public ByteBuffer getYBuffer() {
        return yBuffer;
    }

    public ByteBuffer getUBuffer() {
        return uBuffer;
    }

    public ByteBuffer getVBuffer() {
        return vBuffer;
    }
}
