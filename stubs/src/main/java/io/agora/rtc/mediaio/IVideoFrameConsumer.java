package io.agora.rtc.mediaio;

import java.nio.ByteBuffer;

/**
 * Stand-in for the client engine's video frame consumer (the engine is not here): where a custom
 * video source hands the engine its frames, as a texture or as pixels in memory.
 */
public interface IVideoFrameConsumer {
    void consumeByteBufferFrame(ByteBuffer buffer, int format, int width, int height, int rotation, long timestamp);

    void consumeTextureFrame(int textureId, int format, int width, int height, int rotation, long timestamp,
            float[] matrix);
}
