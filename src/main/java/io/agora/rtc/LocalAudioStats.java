package io.agora.rtc;

/**
 * Plain holder of sent-audio figures. The no-argument constructor leaves every value at zero, so a
 * zero cannot be told apart from unset.
 */
public class LocalAudioStats {
    private int numChannels;                // The number of the audio channels
    private int sentSampleRate;             // The sampling rate of the audio sent
    private int sentBitrate;                // The bitrate of the audio sent
    /**
     * An opaque codec number that this class does not map to any name.
     */
    private int internalCodec;              // The internal number of the encoding format for audio

    public LocalAudioStats() {
    }

    public LocalAudioStats(int numChannels, int sentSampleRate, int sentBitrate, int internalCodec) {
        this.numChannels = numChannels;
        this.sentSampleRate = sentSampleRate;
        this.sentBitrate = sentBitrate;
        this.internalCodec = internalCodec;
    }

    public int getNumChannels() {
        return numChannels;
    }

    public void setNumChannels(int numChannels) {
        this.numChannels = numChannels;
    }

    public int getSentSampleRate() {
        return sentSampleRate;
    }

    public void setSentSampleRate(int sentSampleRate) {
        this.sentSampleRate = sentSampleRate;
    }

    public int getSentBitrate() {
        return sentBitrate;
    }

    public void setSentBitrate(int sentBitrate) {
        this.sentBitrate = sentBitrate;
    }

    public int getInternalCodec() {
        return internalCodec;
    }

    public void setInternalCodec(int internalCodec) {
        this.internalCodec = internalCodec;
    }
}
