package com.qiniu.pili.droid.streaming;

/**
 * Stand-in for the camera/streaming product's capture states (the product is absent here): the
 * ones the stand-in device reports.
 */
public enum StreamingState {
    READY,
    OPEN_CAMERA_FAIL,
    AUDIO_RECORDING_FAIL,
}
