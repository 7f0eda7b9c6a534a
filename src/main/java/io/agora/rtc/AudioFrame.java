/*
 * Holds one audio frame as plain mutable state: format counts, the sample bytes in a ByteBuffer, a
 * render time in milliseconds, and integer fields type, avsyncType, farFiledFlag, rms, voiceProb,
 * musicProb and pitch. Values enter through the full constructor or the setters and come back
 * unchanged from the getters. Nothing is validated or derived, so keeping the counts consistent
 * with the buffer is up to whoever fills the frame. Apart from toString there is no logic and no
 * required call order.
 */
package io.agora.rtc;

import java.nio.ByteBuffer;

public class AudioFrame {
    private int type;
    private int samplesPerChannel;
    private int bytesPerSample;
    private int channels;
    private int samplesPerSec;
    /**
     * The frame keeps the reference it is given, so changes made elsewhere through that ByteBuffer
     * show up here, including changes to its position and limit. Nothing checks its size against
     * samplesPerChannel, bytesPerSample or channels.
     */
    private ByteBuffer buffer;
    private long renderTimeMs;
    private int avsyncType;
    private int farFiledFlag;
    private int rms;
    private int voiceProb;
    private int musicProb;
    private int pitch;

    /**
     * A frame built this way reads back zero for every numeric field and a null buffer until the
     * setters are called.
     */
    public AudioFrame() {

    }

    /**
     * Each argument is stored as given in the field of the same name, with no range checks, so
     * zero or negative counts and a null buffer pass through.
     */
    public AudioFrame(int type,
                      int samplesPerChannel,
                      int bytesPerSample,
                      int channels,
                      int samplesPerSec,
                      ByteBuffer buffer,
                      long renderTimeMs,
                      int avsyncType,
                      int farFiledFlag,
                      int rms,
                      int voiceProb,
                      int musicProb,
                      int pitch) {
        this.type = type;
        this.samplesPerChannel = samplesPerChannel;
        this.bytesPerSample = bytesPerSample;
        this.channels = channels;
        this.samplesPerSec = samplesPerSec;
        this.buffer = buffer;
        this.renderTimeMs = renderTimeMs;
        this.avsyncType = avsyncType;
        this.farFiledFlag = farFiledFlag;
        this.rms = rms;
        this.voiceProb = voiceProb;
        this.musicProb = musicProb;
        this.pitch = pitch;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSamplesPerChannel() {
        return samplesPerChannel;
    }

    public void setSamplesPerChannel(int samplesPerChannel) {
        this.samplesPerChannel = samplesPerChannel;
    }

    public int getBytesPerSample() {
        return bytesPerSample;
    }

    public void setBytesPerSample(int bytesPerSample) {
        this.bytesPerSample = bytesPerSample;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public int getSamplesPerSec() {
        return samplesPerSec;
    }

    public void setSamplesPerSec(int samplesPerSec) {
        this.samplesPerSec = samplesPerSec;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    /**
     * Only the reference is replaced; the previous buffer is left as it was.
     */
    public void setBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public long getRenderTimeMs() {
        return renderTimeMs;
    }

    public void setRenderTimeMs(long renderTimeMs) {
        this.renderTimeMs = renderTimeMs;
    }

    public int getAvsyncType() {
        return avsyncType;
    }

    public void setAvsyncType(int avsyncType) {
        this.avsyncType = avsyncType;
    }

    public int getFarFiledFlag() {
        return farFiledFlag;
    }

    public void setFarFiledFlag(int farFiledFlag) {
        this.farFiledFlag = farFiledFlag;
    }

    public int getRms() {
        return rms;
    }

    public void setRms(int rms) {
        this.rms = rms;
    }

    public int getVoiceProb() {
        return voiceProb;
    }

    public void setVoiceProb(int voiceProb) {
        this.voiceProb = voiceProb;
    }

    public int getMusicProb() {
        return musicProb;
    }

    public void setMusicProb(int musicProb) {
        this.musicProb = musicProb;
    }

    public int getPitch() {
        return pitch;
    }

    public void setPitch(int pitch) {
        this.pitch = pitch;
    }


    /**
     * Concatenates every field. For buffer this uses ByteBuffer's own toString, which reports
     * position, limit and capacity rather than the sample bytes, and a null buffer prints as
     * "null".
     */
    @Override
    public String toString() {
        return "AudioFrame{" +
                "type=" + type +
                ", samplesPerChannel=" + samplesPerChannel +
                ", bytesPerSample=" + bytesPerSample +
                ", channels=" + channels +
                ", samplesPerSec=" + samplesPerSec +
                ", buffer=" + buffer +
                ", renderTimeMs=" + renderTimeMs +
                ", avsyncType=" + avsyncType +
                ", farFiledFlag=" + farFiledFlag +
                ", rms=" + rms +
                ", voiceProb=" + voiceProb +
                ", musicProb=" + musicProb +
                ", pitch=" + pitch +
                '}';
    }
}
