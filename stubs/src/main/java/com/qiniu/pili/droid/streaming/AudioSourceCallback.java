package com.qiniu.pili.droid.streaming;

import java.nio.ByteBuffer;

/**
 * Stand-in for the camera/streaming product's raw audio hook (the product is absent here): each
 * chunk of 16-bit PCM read from the microphone, its size in bytes and timestamp in nanoseconds.
 */
public interface AudioSourceCallback {
    void onAudioSourceAvailable(ByteBuffer srcBuffer, int size, long tsInNanoTime, boolean isEof);
}
