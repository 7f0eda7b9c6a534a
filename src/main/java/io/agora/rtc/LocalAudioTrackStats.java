package io.agora.rtc;

/**
 * Statistics of one local audio track, filled by native: frames sent so far and whether the
 * track is enabled (int flag).
 */
public class LocalAudioTrackStats {
    private int sentAudioFrames;
    private int enabled;

    public LocalAudioTrackStats(int sentAudioFrames, int enabled) {
        this.sentAudioFrames = sentAudioFrames;
        this.enabled = enabled;
    }

    public int getSentAudioFrames() {
        return sentAudioFrames;
    }

    public int getEnabled() {
        return enabled;
    }
}
