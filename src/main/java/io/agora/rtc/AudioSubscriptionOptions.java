/*
 * Holds audio subscription settings: two int options and three int PCM format values, set by the
 * constructor or setters and returned unchanged. The class stores the options independently and
 * does not check how they combine.
 */
package io.agora.rtc;

public class AudioSubscriptionOptions {
    private int packetOnly;
    private int pcmDataOnly;
    /**
     * For example, 2 bytes per sample, 2 channels and 48000 Hz give 2 × 2 × 48000 = 192000 bytes
     * per second; the class stores the three values but computes nothing from them.
     */
    private int bytesPerSample;
    private int numberOfChannels;
    private int sampleRateHz;

    /**
     * Leaves all five fields at 0.
     */
    public AudioSubscriptionOptions() {
    }

    public AudioSubscriptionOptions(int packetOnly, int pcmDataOnly, int bytesPerSample, int numberOfChannels, int sampleRateHz) {
        this.packetOnly = packetOnly;
        this.pcmDataOnly = pcmDataOnly;
        this.bytesPerSample = bytesPerSample;
        this.numberOfChannels = numberOfChannels;
        this.sampleRateHz = sampleRateHz;
    }

    public int getPacketOnly() {
        return packetOnly;
    }

    public void setPacketOnly(int packetOnly) {
        this.packetOnly = packetOnly;
    }

    public int getPcmDataOnly() {
        return pcmDataOnly;
    }

    public void setPcmDataOnly(int pcmDataOnly) {
        this.pcmDataOnly = pcmDataOnly;
    }

    public int getBytesPerSample() {
        return bytesPerSample;
    }

    public void setBytesPerSample(int bytesPerSample) {
        this.bytesPerSample = bytesPerSample;
    }

    public int getNumberOfChannels() {
        return numberOfChannels;
    }

    public void setNumberOfChannels(int numberOfChannels) {
        this.numberOfChannels = numberOfChannels;
    }

    public int getSampleRateHz() {
        return sampleRateHz;
    }

    public void setSampleRateHz(int sampleRateHz) {
        this.sampleRateHz = sampleRateHz;
    }
}
