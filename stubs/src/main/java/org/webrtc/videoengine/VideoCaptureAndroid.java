package org.webrtc.videoengine;

/**
 * Stand-in for the engine-bundled WebRTC camera capturer: only the members MVideo calls. The
 * capturer opens the camera inside the native engine, which is not here, so no camera is open.
 */
public class VideoCaptureAndroid {
    private static boolean autoRotation = true;

    private VideoCaptureAndroid() {
    }

    public static void setAutoRotation(boolean auto) {
        autoRotation = auto;
    }

    public static boolean getAutoRotation() {
        return autoRotation;
    }

    /** The camera the capturer has open; none without the native engine. */
    public static android.hardware.Camera getAndroidCamera() {
        return null;
    }
}
