package io.agora.rtc;

import java.nio.ByteBuffer;

/**
 * A raw frame handed to AgoraVideoFrameSender: pixel format (1 is I420), the pixel buffer, its
 * row stride and height, the rotation in degrees and the capture timestamp in ms.
 */
public class ExternalVideoFrame {
    private int format;
    private ByteBuffer buffer;
    private int stride;
    private int height;
    private int rotation;
    private long timestamp;

    public ExternalVideoFrame(int format, ByteBuffer buffer, int stride, int height, int rotation, long timestamp) {
        this.format = format;
        this.buffer = buffer;
        this.stride = stride;
        this.height = height;
        this.rotation = rotation;
        this.timestamp = timestamp;
    }

    public int getFormat() {
        return format;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public int getStride() {
        return stride;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
