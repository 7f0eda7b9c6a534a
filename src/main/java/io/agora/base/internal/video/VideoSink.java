package io.agora.base.internal.video;

import io.agora.base.VideoFrame;

/**
 * Takes video frames; a frame is valid only during the call.
 */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}
