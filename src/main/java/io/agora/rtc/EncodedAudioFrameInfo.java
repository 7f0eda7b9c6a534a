/*
 * Mutable description of an encoded audio frame made of six int fields, set together by the full
 * constructor or one at a time. No value is checked, so keeping rate, sample count and channel
 * count consistent is up to the caller.
 */
package io.agora.rtc;

public class EncodedAudioFrameInfo {
    /**
     * speech and sendEvenIfEmpty are ints, not booleans, so any value is stored as given.
     */
    private int speech;
    private int codec;
    private int sampleRateHz;
    private int samplesPerChannel;
    private int sendEvenIfEmpty;
    private int numberOfChannels;

    /**
     * Leaves all six fields at 0, including sampleRateHz and numberOfChannels.
     */
    public EncodedAudioFrameInfo() {
    }

    /**
     * Parameters are assigned as received, with no checks.
     */
    public EncodedAudioFrameInfo(int speech, int codec, int sampleRateHz, int samplesPerChannel, int sendEvenIfEmpty, int numberOfChannels) {
        this.speech = speech;
        this.codec = codec;
        this.sampleRateHz = sampleRateHz;
        this.samplesPerChannel = samplesPerChannel;
        this.sendEvenIfEmpty = sendEvenIfEmpty;
        this.numberOfChannels = numberOfChannels;
    }

    public int getSpeech() {
        return speech;
    }

    public void setSpeech(int speech) {
        this.speech = speech;
    }

    public int getCodec() {
        return codec;
    }

    public void setCodec(int codec) {
        this.codec = codec;
    }

    public int getSampleRateHz() {
        return sampleRateHz;
    }

    public void setSampleRateHz(int sampleRateHz) {
        this.sampleRateHz = sampleRateHz;
    }

    public int getSamplesPerChannel() {
        return samplesPerChannel;
    }

    public void setSamplesPerChannel(int samplesPerChannel) {
        this.samplesPerChannel = samplesPerChannel;
    }

    public int getSendEvenIfEmpty() {
        return sendEvenIfEmpty;
    }

    public void setSendEvenIfEmpty(int sendEvenIfEmpty) {
        this.sendEvenIfEmpty = sendEvenIfEmpty;
    }

    public int getNumberOfChannels() {
        return numberOfChannels;
    }

    public void setNumberOfChannels(int numberOfChannels) {
        this.numberOfChannels = numberOfChannels;
    }
}
