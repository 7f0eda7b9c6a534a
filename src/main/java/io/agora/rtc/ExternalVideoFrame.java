package io.agora.rtc;

import java.nio.ByteBuffer;

/**
 * A raw frame handed to AgoraVideoFrameSender: pixel format (1 is I420), the pixel buffer, its
 * row stride and its height.
 */
public class ExternalVideoFrame {
    private int format;
    private ByteBuffer buffer;
    private int stride;
    private int height;

    public ExternalVideoFrame(int format, ByteBuffer buffer, int stride, int height) {
        this.format = format;
        this.buffer = buffer;
        this.stride = stride;
        this.height = height;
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
}
