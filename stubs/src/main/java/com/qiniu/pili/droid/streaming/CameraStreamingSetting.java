package com.qiniu.pili.droid.streaming;

/**
 * Stand-in for the camera/streaming product's camera setting (the product is absent here): which
 * camera, whether the front camera's picture is mirrored, and whether frames are only captured.
 */
public class CameraStreamingSetting {
    public enum CAMERA_FACING_ID {
        CAMERA_FACING_BACK,
        CAMERA_FACING_FRONT,
        CAMERA_FACING_3RD,
    }

    public enum VIDEO_FILTER_TYPE {
        VIDEO_FILTER_NONE,
        VIDEO_FILTER_BEAUTY,
    }

    /**
     * Levels from 0 to 1 of smoothing, whitening and reddening.
     */
    public static class FaceBeautySetting {
        public float beautyLevel;
        public float whiten;
        public float redden;

        public FaceBeautySetting(float beautyLevel, float whiten, float redden) {
            this.beautyLevel = beautyLevel;
            this.whiten = whiten;
            this.redden = redden;
        }
    }

    private CAMERA_FACING_ID cameraFacingId = CAMERA_FACING_ID.CAMERA_FACING_BACK;
    private boolean frontCameraMirror = false;
    boolean captureCameraFrameOnly;

    /**
     * Only hands the frames to the preview callback, streaming none of them.
     */
    public CameraStreamingSetting setCaptureCameraFrameOnly(boolean captureOnly) {
        captureCameraFrameOnly = captureOnly;
        return this;
    }

    public boolean isFrontCameraMirror() {
        return frontCameraMirror;
    }

    public CameraStreamingSetting setFrontCameraMirror(boolean mirror) {
        frontCameraMirror = mirror;
        return this;
    }

    public CAMERA_FACING_ID getCameraFacingId() {
        return cameraFacingId;
    }

    void setCameraFacingId(CAMERA_FACING_ID facingId) {
        cameraFacingId = facingId;
    }
}
