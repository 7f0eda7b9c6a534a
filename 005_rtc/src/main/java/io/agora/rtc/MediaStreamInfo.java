package io.agora.rtc;

/**
 * One stream of an opened media file, filled by native: index, type (2 audio), codec name,
 * sample rate, channels, bits per sample and duration in ms.
 */
public class MediaStreamInfo {
    private int streamIndex;
    private int streamType;
    private String codecName;
    private int audioSampleRate;
    private int audioChannels;
    private int audioBitsPerSample;
    private long duration;

    public MediaStreamInfo(int streamIndex, int streamType, String codecName, int audioSampleRate, int audioChannels, int audioBitsPerSample, long duration) {
        this.streamIndex = streamIndex;
        this.streamType = streamType;
        this.codecName = codecName;
        this.audioSampleRate = audioSampleRate;
        this.audioChannels = audioChannels;
        this.audioBitsPerSample = audioBitsPerSample;
        this.duration = duration;
    }

    public int getStreamIndex() {
        return streamIndex;
    }

    public int getStreamType() {
        return streamType;
    }

    public String getCodecName() {
        return codecName;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    public int getAudioBitsPerSample() {
        return audioBitsPerSample;
    }

    public long getDuration() {
        return duration;
    }
}
