package io.agora.rtc;

/**
 * Uplink figures native reports to INetworkObserver: the bitrate the video encoder targets.
 */
public class UplinkNetworkInfo {
    private int videoEncoderTargetBitrateBps;

    public UplinkNetworkInfo(int videoEncoderTargetBitrateBps) {
        this.videoEncoderTargetBitrateBps = videoEncoderTargetBitrateBps;
    }

    public int getVideoEncoderTargetBitrateBps() {
        return videoEncoderTargetBitrateBps;
    }
}
