package com.qiniu.pili.droid.streaming;

/**
 * Stand-in for the camera/streaming product's state listener (the product is absent here).
 */
public interface StreamingStateChangedListener {
    void onStateChanged(StreamingState state, Object extra);
}
