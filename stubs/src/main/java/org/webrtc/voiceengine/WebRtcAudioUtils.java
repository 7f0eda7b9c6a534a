package org.webrtc.voiceengine;

/**
 * Stand-in for the engine-bundled WebRTC audio utilities: only the member the conference manager
 * calls. The flag is read by the native audio device, which is not here.
 */
public class WebRtcAudioUtils {
    private static boolean builtInAECEnabled = true;

    private WebRtcAudioUtils() {
    }

    public static synchronized void enableBuiltInAEC(boolean enable) {
        builtInAECEnabled = enable;
    }
}
