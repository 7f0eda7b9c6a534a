/*
 * Holds session-level audio settings: seven int fields whose names read as switches, two double
 * timing and rate fields, and two int channel counts. All eleven are set by the full constructor
 * or by setters and returned unchanged by getters. The class validates nothing, so whatever
 * consumes it sees exactly the values stored.
 */
package io.agora.rtc;

public class AudioSessionConfig {
    /**
     * Each switch-like option is an int, not a boolean, so values other than 0 and 1 are stored as
     * given.
     */
    private int playbackAndRecord;
    private int chatMode;
    private int defaultToSpeaker;
    private int overrideSpeaker;
    private int allowMixWithOthers;
    private int allowBluetooth;
    private int allowBluetoothA2dp;
    /**
     * A double here, while AudioSubscriptionOptions keeps sampleRateHz as an int; copying from
     * this field into that one needs a cast, which truncates any fraction, e.g. 44100.5 becomes
     * 44100.
     */
    private double sampleRate;
    /**
     * No unit is fixed by this class; the double is stored as given.
     */
    private double ioBufferDuration;
    private int inputNumberOfChannels;
    private int outputNumberOfChannels;

    /**
     * Leaves all ints at 0 and both doubles at 0.0.
     */
    public AudioSessionConfig() {
    }

    /**
     * Eleven arguments assigned in declaration order: seven ints, two doubles, then two ints;
     * swapped ints within a run compile silently.
     */
    public AudioSessionConfig(int playbackAndRecord, int chatMode, int defaultToSpeaker, int overrideSpeaker, int allowMixWithOthers, int allowBluetooth, int allowBluetoothA2dp, double sampleRate, double ioBufferDuration, int inputNumberOfChannels, int outputNumberOfChannels) {
        this.playbackAndRecord = playbackAndRecord;
        this.chatMode = chatMode;
        this.defaultToSpeaker = defaultToSpeaker;
        this.overrideSpeaker = overrideSpeaker;
        this.allowMixWithOthers = allowMixWithOthers;
        this.allowBluetooth = allowBluetooth;
        this.allowBluetoothA2dp = allowBluetoothA2dp;
        this.sampleRate = sampleRate;
        this.ioBufferDuration = ioBufferDuration;
        this.inputNumberOfChannels = inputNumberOfChannels;
        this.outputNumberOfChannels = outputNumberOfChannels;
    }

    public int getPlaybackAndRecord() {
        return playbackAndRecord;
    }

    public void setPlaybackAndRecord(int playbackAndRecord) {
        this.playbackAndRecord = playbackAndRecord;
    }

    public int getChatMode() {
        return chatMode;
    }

    public void setChatMode(int chatMode) {
        this.chatMode = chatMode;
    }

    public int getDefaultToSpeaker() {
        return defaultToSpeaker;
    }

    public void setDefaultToSpeaker(int defaultToSpeaker) {
        this.defaultToSpeaker = defaultToSpeaker;
    }

    public int getOverrideSpeaker() {
        return overrideSpeaker;
    }

    public void setOverrideSpeaker(int overrideSpeaker) {
        this.overrideSpeaker = overrideSpeaker;
    }

    public int getAllowMixWithOthers() {
        return allowMixWithOthers;
    }

    public void setAllowMixWithOthers(int allowMixWithOthers) {
        this.allowMixWithOthers = allowMixWithOthers;
    }

    public int getAllowBluetooth() {
        return allowBluetooth;
    }

    public void setAllowBluetooth(int allowBluetooth) {
        this.allowBluetooth = allowBluetooth;
    }

    public int getAllowBluetoothA2dp() {
        return allowBluetoothA2dp;
    }

    public void setAllowBluetoothA2dp(int allowBluetoothA2dp) {
        this.allowBluetoothA2dp = allowBluetoothA2dp;
    }

    public double getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(double sampleRate) {
        this.sampleRate = sampleRate;
    }

    public double getIoBufferDuration() {
        return ioBufferDuration;
    }

    public void setIoBufferDuration(double ioBufferDuration) {
        this.ioBufferDuration = ioBufferDuration;
    }

    public int getInputNumberOfChannels() {
        return inputNumberOfChannels;
    }

    public void setInputNumberOfChannels(int inputNumberOfChannels) {
        this.inputNumberOfChannels = inputNumberOfChannels;
    }

    public int getOutputNumberOfChannels() {
        return outputNumberOfChannels;
    }

    public void setOutputNumberOfChannels(int outputNumberOfChannels) {
        this.outputNumberOfChannels = outputNumberOfChannels;
    }
}
