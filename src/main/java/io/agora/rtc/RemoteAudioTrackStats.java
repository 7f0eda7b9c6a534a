package io.agora.rtc;

/**
 * Receive figures of one remote audio track, filled by native. uid is the numeric uid of the
 * sender.
 */
public class RemoteAudioTrackStats {
    private int uid;
    private int numChannels;
    private int receivedSampleRate;
    private long receivedBytes;

    public RemoteAudioTrackStats(int uid, int numChannels, int receivedSampleRate, long receivedBytes) {
        this.uid = uid;
        this.numChannels = numChannels;
        this.receivedSampleRate = receivedSampleRate;
        this.receivedBytes = receivedBytes;
    }

    public int getUid() {
        return uid;
    }

    public int getNumChannels() {
        return numChannels;
    }

    public int getReceivedSampleRate() {
        return receivedSampleRate;
    }

    public long getReceivedBytes() {
        return receivedBytes;
    }
}
