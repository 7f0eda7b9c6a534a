package io.agora.rtc;

import java.nio.ByteBuffer;

/**
 * A raw I420 video frame native hands to an observer: type, dimensions, the stride and buffer of
 * each plane, rotation in degrees and render time in ms.
 */
public class VideoFrame {
    private int type;
    private int width;
    private int height;
    private int yStride;
    private int uStride;
    private int vStride;
    private ByteBuffer yBuffer;
    private ByteBuffer uBuffer;
    private ByteBuffer vBuffer;
    private int rotation;
    private long renderTimeMs;

    public VideoFrame(int type, int width, int height, int yStride, int uStride, int vStride, ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer, int rotation, long renderTimeMs) {
        this.type = type;
        this.width = width;
        this.height = height;
        this.yStride = yStride;
        this.uStride = uStride;
        this.vStride = vStride;
        this.yBuffer = yBuffer;
        this.uBuffer = uBuffer;
        this.vBuffer = vBuffer;
        this.rotation = rotation;
        this.renderTimeMs = renderTimeMs;
    }

    public int getType() {
        return type;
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

    public int getRotation() {
        return rotation;
    }

    public long getRenderTimeMs() {
        return renderTimeMs;
    }
}
