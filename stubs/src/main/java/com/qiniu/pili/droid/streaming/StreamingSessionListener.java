package com.qiniu.pili.droid.streaming;

import android.hardware.Camera;

import java.util.List;

/**
 * Stand-in for the camera/streaming product's session listener (the product is absent here): the
 * device asks it for the preview size when it opens the camera.
 */
public interface StreamingSessionListener {
    /**
     * Returns one of the camera's preview sizes, or null for the camera's current one.
     */
    Camera.Size onPreviewSizeSelected(List<Camera.Size> sizes);

    boolean onRecordAudioFailedHandled(int code);

    boolean onRestartStreamingHandled(int code);
}
