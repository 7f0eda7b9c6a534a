package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * Stand-in for the engine-bundled WebRTC MediaCodecVideoEncoder: only the hardware codec probes
 * that AVDEngine calls. A codec counts as hardware when the platform lists an encoder for the
 * type that is not one of Android's software codecs.
 */
public class MediaCodecVideoEncoder {
    private MediaCodecVideoEncoder() {
    }

    public static boolean isH264HwSupported() {
        return hasHardwareEncoder("video/avc");
    }

    public static boolean isVp8HwSupported() {
        return hasHardwareEncoder("video/x-vnd.on2.vp8");
    }

    private static boolean hasHardwareEncoder(String mime) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (!info.isEncoder() || info.getName().startsWith("OMX.google.")
                    || info.getName().startsWith("c2.android.")) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    return true;
                }
            }
        }
        return false;
    }
}
