package io.agora.rtc;

/**
 * What a last-mile probe measures: uplink and downlink (int flags) and the bitrates, in bps,
 * the caller expects each way.
 */
public class LastmileProbeConfig {
    private int probeUplink;
    private int probeDownlink;
    private int expectedUplinkBitrate;
    private int expectedDownlinkBitrate;

    public LastmileProbeConfig(int probeUplink, int probeDownlink, int expectedUplinkBitrate, int expectedDownlinkBitrate) {
        this.probeUplink = probeUplink;
        this.probeDownlink = probeDownlink;
        this.expectedUplinkBitrate = expectedUplinkBitrate;
        this.expectedDownlinkBitrate = expectedDownlinkBitrate;
    }

    public int getProbeUplink() {
        return probeUplink;
    }

    public int getProbeDownlink() {
        return probeDownlink;
    }

    public int getExpectedUplinkBitrate() {
        return expectedUplinkBitrate;
    }

    public int getExpectedDownlinkBitrate() {
        return expectedDownlinkBitrate;
    }
}
