package io.agora.rtc;

/**
 * Result of a last-mile probe, filled by native: its state, the available bandwidth each way in
 * bps and the round-trip time in ms.
 */
public class LastmileProbeResult {
    private int state;
    private int uplinkAvailableBandwidth;
    private int downlinkAvailableBandwidth;
    private int rtt;

    public LastmileProbeResult(int state, int uplinkAvailableBandwidth, int downlinkAvailableBandwidth, int rtt) {
        this.state = state;
        this.uplinkAvailableBandwidth = uplinkAvailableBandwidth;
        this.downlinkAvailableBandwidth = downlinkAvailableBandwidth;
        this.rtt = rtt;
    }

    public int getState() {
        return state;
    }

    public int getUplinkAvailableBandwidth() {
        return uplinkAvailableBandwidth;
    }

    public int getDownlinkAvailableBandwidth() {
        return downlinkAvailableBandwidth;
    }

    public int getRtt() {
        return rtt;
    }
}
