/*
 * Carries four audio settings that are set by the only constructor and read through getters. The
 * fields are public and non-final, so code can also change them directly.
 */
package io.agora.rtc;

public class AudioParams {
    /**
     * The = 0 initialisers are always overwritten, since the only constructor assigns all four
     * fields.
     */
    public int sampleRate = 0;
    public int channel = 0;
    public int mode = 0;
    public int samplesPerCall = 0;

    /**
     * The parameter channelCnt is stored in the field channel.
     */
    public AudioParams(int sampleRate, int channelCnt, int mode, int samplesPerCall) {
        this.sampleRate = sampleRate;
        this.channel = channelCnt;
        this.mode = mode;
        this.samplesPerCall = samplesPerCall;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannel() {
        return channel;
    }

    public int getMode() {
        return mode;
    }
    public int getSamplesPerCall() {
        return samplesPerCall;
    }

    /**
     * With arguments 48000, 2, 0, 480 this returns AudioParams{sampleRate=48000, channel=2,
     * mode=0, samplesPerCall=480}.
     */
    @Override
    public String toString() {
        return "AudioParams{" +
                "sampleRate=" + sampleRate +
                ", channel=" + channel +
                ", mode=" + mode +
                ", samplesPerCall=" + samplesPerCall +
                '}';
    }
}
