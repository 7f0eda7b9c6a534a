/*
 * Mutable holder for a single downlink delay value in milliseconds, set by the constructor or the
 * setter; it is the argument of onDownlinkNetworkInfoUpdated.
 */
package io.agora.rtc;

public class DownlinkNetworkInfo {
    private int lastmileBufferDelayTimeMs;

    public DownlinkNetworkInfo() {
    }

    public DownlinkNetworkInfo(int lastmileBufferDelayTimeMs) {
        this.lastmileBufferDelayTimeMs = lastmileBufferDelayTimeMs;
    }

    public int getLastmileBufferDelayTimeMs() {
        return lastmileBufferDelayTimeMs;
    }

    public void setLastmileBufferDelayTimeMs(int lastmileBufferDelayTimeMs) {
        this.lastmileBufferDelayTimeMs = lastmileBufferDelayTimeMs;
    }
}
