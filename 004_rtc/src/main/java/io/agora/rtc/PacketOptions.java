package io.agora.rtc;

/**
 * Options sent with a media packet: its timestamp and audio level indication.
 */
public class PacketOptions {
    private int timestamp;
    private int audioLevelIndication;

    public PacketOptions(int timestamp, int audioLevelIndication) {
        this.timestamp = timestamp;
        this.audioLevelIndication = audioLevelIndication;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public int getAudioLevelIndication() {
        return audioLevelIndication;
    }
}
