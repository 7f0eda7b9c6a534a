package io.agora.rtc;

/**
 * Transport figures of one connection, filled by native: bytes sent and received and the number
 * of users in the channel.
 */
public class RtcStats {
    private long txBytes;
    private long rxBytes;
    private int userCount;

    public RtcStats(long txBytes, long rxBytes, int userCount) {
        this.txBytes = txBytes;
        this.rxBytes = rxBytes;
        this.userCount = userCount;
    }

    public long getTxBytes() {
        return txBytes;
    }

    public long getRxBytes() {
        return rxBytes;
    }

    public int getUserCount() {
        return userCount;
    }
}
