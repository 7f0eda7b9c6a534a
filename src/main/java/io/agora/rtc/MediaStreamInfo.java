package io.agora.rtc;

/**
 * One stream of an opened media file, filled by native: its type (2 audio), sample rate,
 * channels and duration in ms.
 */
public class MediaStreamInfo {
    private int streamType;
    private int audioSampleRate;
    private int audioChannels;
    private long duration;

    public MediaStreamInfo(int streamType, int audioSampleRate, int audioChannels, long duration) {
        this.streamType = streamType;
        this.audioSampleRate = audioSampleRate;
        this.audioChannels = audioChannels;
        this.duration = duration;
    }

    public int getStreamType() {
        return streamType;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    public long getDuration() {
        return duration;
    }
}
