package io.agora.rtc;

/**
 * Detailed statistics of the local user's published audio, filled by native: packets and bytes
 * sent and the last audio level (0 to 255).
 */
public class LocalAudioDetailedStats {
    private long packetsSent;
    private long bytesSent;
    private int audioLevel;

    public LocalAudioDetailedStats(long packetsSent, long bytesSent, int audioLevel) {
        this.packetsSent = packetsSent;
        this.bytesSent = bytesSent;
        this.audioLevel = audioLevel;
    }

    public long getPacketsSent() {
        return packetsSent;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public int getAudioLevel() {
        return audioLevel;
    }
}
