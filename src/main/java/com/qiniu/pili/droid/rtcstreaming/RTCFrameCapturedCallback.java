package com.qiniu.pili.droid.rtcstreaming;

import android.graphics.Bitmap;

/**
 * Reports the result of a single frame capture, either a Bitmap or an error code.
 */
public interface RTCFrameCapturedCallback {
    /**
     * These error codes are separate from RTCErrorCode; the values 1 and 2 only mean something
     * inside this callback.
     */
    int ERROR_CODE_CAMERA_NOT_READY = 1;
    int ERROR_CODE_CAPTURING = 2;

    /**
     * 帧图像采集成功
     * @param capturedImage 帧图像
     */
    void onFrameCaptureSuccess(Bitmap capturedImage);

    /**
     * 帧图像采集失败
     * @param errorCode 错误码
     */
    void onFrameCaptureFailed(int errorCode);
}
