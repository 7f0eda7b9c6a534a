package io.agora.rtc;

/**
 * Result of a last-mile probe, filled by native: its state (1 complete) and the available
 * bandwidth each way in bps.
 */
public class LastmileProbeResult {
    private int state;
    private int uplinkAvailableBandwidth;
    private int downlinkAvailableBandwidth;

    public LastmileProbeResult(int state, int uplinkAvailableBandwidth, int downlinkAvailableBandwidth) {
        this.state = state;
        this.uplinkAvailableBandwidth = uplinkAvailableBandwidth;
        this.downlinkAvailableBandwidth = downlinkAvailableBandwidth;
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
}
