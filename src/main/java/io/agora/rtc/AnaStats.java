/*
 * Plain holder for six int counters and one float fraction, filled either by the full constructor
 * or by setters and read through getters. No method computes, accumulates or checks any value, so
 * the numbers are only as consistent as whatever code sets them.
 */
package io.agora.rtc;

public class AnaStats {
    private int bitrateActionCounter;
    private int channelActionCounter;
    private int dtxActionCounter;
    private int fecActionCounter;
    private int frameLengthIncreaseCounter;
    private int frameLengthDecreaseCounter;
    /**
     * Stored as a float with no range check; any float, including negatives or NaN, is kept as
     * given.
     */
    private float uplinkPacketLossFraction;

    /**
     * All counters start at 0 and the fraction at 0.0f.
     */
    public AnaStats() {
    }

    /**
     * Parameters map one to one onto fields in declaration order; the first six are all int, so a
     * swapped pair compiles without warning.
     */
    public AnaStats(int bitrateActionCounter, int channelActionCounter, int dtxActionCounter, int fecActionCounter, int frameLengthIncreaseCounter, int frameLengthDecreaseCounter, float uplinkPacketLossFraction) {
        this.bitrateActionCounter = bitrateActionCounter;
        this.channelActionCounter = channelActionCounter;
        this.dtxActionCounter = dtxActionCounter;
        this.fecActionCounter = fecActionCounter;
        this.frameLengthIncreaseCounter = frameLengthIncreaseCounter;
        this.frameLengthDecreaseCounter = frameLengthDecreaseCounter;
        this.uplinkPacketLossFraction = uplinkPacketLossFraction;
    }

    public int getBitrateActionCounter() {
        return bitrateActionCounter;
    }

    public void setBitrateActionCounter(int bitrateActionCounter) {
        this.bitrateActionCounter = bitrateActionCounter;
    }

    public int getChannelActionCounter() {
        return channelActionCounter;
    }

    public void setChannelActionCounter(int channelActionCounter) {
        this.channelActionCounter = channelActionCounter;
    }

    public int getDtxActionCounter() {
        return dtxActionCounter;
    }

    public void setDtxActionCounter(int dtxActionCounter) {
        this.dtxActionCounter = dtxActionCounter;
    }

    public int getFecActionCounter() {
        return fecActionCounter;
    }

    public void setFecActionCounter(int fecActionCounter) {
        this.fecActionCounter = fecActionCounter;
    }

    public int getFrameLengthIncreaseCounter() {
        return frameLengthIncreaseCounter;
    }

    /**
     * Increases and decreases are counted in separate fields, so any net change is left to the
     * caller: for example 5 increases and 3 decreases give a net of 2.
     */
    public void setFrameLengthIncreaseCounter(int frameLengthIncreaseCounter) {
        this.frameLengthIncreaseCounter = frameLengthIncreaseCounter;
    }

    public int getFrameLengthDecreaseCounter() {
        return frameLengthDecreaseCounter;
    }

    public void setFrameLengthDecreaseCounter(int frameLengthDecreaseCounter) {
        this.frameLengthDecreaseCounter = frameLengthDecreaseCounter;
    }

    public float getUplinkPacketLossFraction() {
        return uplinkPacketLossFraction;
    }

    public void setUplinkPacketLossFraction(float uplinkPacketLossFraction) {
        this.uplinkPacketLossFraction = uplinkPacketLossFraction;
    }
}
