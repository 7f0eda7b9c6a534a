/*
 * Holds the description of one PCM audio frame in six fields, set through the constructor or
 * setters. Nothing relates the fields to each other; sizes and counts are stored as given.
 */
package io.agora.rtc;

public class AudioPcmFrame {
    /**
     * An int, so values above 2147483647 cannot be represented.
     */
    private int captureTimestamp;
    private int samplesPerChannel;
    private int sampleRateHz;
    private int numChannels;
    /**
     * With samplesPerChannel 480, numChannels 2 and bytesPerSample 2, a frame would span 480 × 2 ×
     * 2 = 1920 bytes; the class does no such arithmetic.
     */
    private int bytesPerSample;
    /**
     * A single short, not an array, so this field holds one 16-bit value rather than a sample
     * buffer.
     */
    private short data;

    public AudioPcmFrame() {
    }

    /**
     * Assigns all six fields in order without validation.
     */
    public AudioPcmFrame(int captureTimestamp, int samplesPerChannel, int sampleRateHz, int numChannels, int bytesPerSample, short data) {
        this.captureTimestamp = captureTimestamp;
        this.samplesPerChannel = samplesPerChannel;
        this.sampleRateHz = sampleRateHz;
        this.numChannels = numChannels;
        this.bytesPerSample = bytesPerSample;
        this.data = data;
    }

    public int getCaptureTimestamp() {
        return captureTimestamp;
    }

    public void setCaptureTimestamp(int captureTimestamp) {
        this.captureTimestamp = captureTimestamp;
    }

    public int getSamplesPerChannel() {
        return samplesPerChannel;
    }

    public void setSamplesPerChannel(int samplesPerChannel) {
        this.samplesPerChannel = samplesPerChannel;
    }

    public int getSampleRateHz() {
        return sampleRateHz;
    }

    public void setSampleRateHz(int sampleRateHz) {
        this.sampleRateHz = sampleRateHz;
    }

    public int getNumChannels() {
        return numChannels;
    }

    public void setNumChannels(int numChannels) {
        this.numChannels = numChannels;
    }

    public int getBytesPerSample() {
        return bytesPerSample;
    }

    public void setBytesPerSample(int bytesPerSample) {
        this.bytesPerSample = bytesPerSample;
    }

    public short getData() {
        return data;
    }

    public void setData(short data) {
        this.data = data;
    }
}
