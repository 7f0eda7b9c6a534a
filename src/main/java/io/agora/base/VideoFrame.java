package io.agora.base;

import io.agora.base.internal.video.EglBase;

import java.nio.ByteBuffer;

/**
 * One video frame: its pixel buffer, the rotation (degrees) to show it upright and its capture
 * time in nanoseconds.
 */
public class VideoFrame {
    /**
     * The pixels of a frame, in memory or in a GL texture.
     */
    public interface Buffer {
        int getWidth();

        int getHeight();

        /**
         * The pixels as I420; null when they cannot be converted.
         */
        I420Buffer toI420();

        void release();
    }

    /**
     * Pixels in three planes: full-size Y, quarter-size U and V.
     */
    public interface I420Buffer extends Buffer {
        ByteBuffer getDataY();

        ByteBuffer getDataU();

        ByteBuffer getDataV();

        int getStrideY();

        int getStrideU();

        int getStrideV();
    }

    /**
     * Pixels in a GL texture of the EGL context it names.
     */
    public interface TextureBuffer extends Buffer {
        enum Type {
            OES,
            RGB
        }

        enum ContextType {
            EGL_CONTEXT_10,
            EGL_CONTEXT_14
        }

        Type getType();

        int getTextureId();

        /**
         * The 4x4 texture transform, column-major.
         */
        float[] getTransformMatrixArray();

        /**
         * A ContextType ordinal.
         */
        int getEglContextType();

        EglBase.Context getEglBaseContext();
    }

    private final Buffer buffer;
    private final int rotation;
    private final long timestampNs;

    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer not allowed to be null");
        }
        if (rotation % 90 != 0) {
            throw new IllegalArgumentException("rotation must be a multiple of 90");
        }
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public int getRotation() {
        return rotation;
    }

    public long getTimestampNs() {
        return timestampNs;
    }

    public void release() {
        buffer.release();
    }
}
