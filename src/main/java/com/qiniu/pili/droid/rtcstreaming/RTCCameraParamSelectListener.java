package com.qiniu.pili.droid.rtcstreaming;

import android.hardware.Camera;

import java.util.List;

/**
 * Lets the app pick the camera preview size; returning null leaves the choice to the streaming
 * layer.
 */
public interface RTCCameraParamSelectListener {
    /**
     * camera 分辨率选择回调函数，用户可以自行指定返回哪个 Size
     *
     * @param previewSizes 默认支持的预览尺寸列表
     */
    Camera.Size onPreviewSizeSelected(List<Camera.Size> previewSizes);
}
