package io.agora.rtc;

/**
 * Options sent with a media packet: its timestamp.
 */
public class PacketOptions {
    private int timestamp;

    public PacketOptions(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getTimestamp() {
        return timestamp;
    }
}
