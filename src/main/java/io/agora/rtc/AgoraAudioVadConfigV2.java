/*
 * Holds the tuning values for one voice activity detector as a mutable bean with getters, setters
 * and a toString. The no-argument constructor fills defaults, the full constructor copies its
 * eleven arguments as given, and no setter checks ranges. AgoraAudioVadManager keeps the object it
 * is handed rather than a copy and passes that same object to each detector it creates per channel
 * and user, so setter calls made later reach detectors created afterwards.
 */
package io.agora.rtc;

public class AgoraAudioVadConfigV2 {
    /**
     * Defaults pair each start value with a stop value: the voice probabilities share 70 and the
     * RMS thresholds share -70, while the active and inactive fractions differ, 0.7 against 0.5.
     */
    public AgoraAudioVadConfigV2() {
        preStartRecognizeCount = 16;
        startRecognizeCount = 30;
        stopRecognizeCount = 65;
        // The two percent fields default to fractions below 1, whereas the two voice probability
        // fields default to whole numbers, so in these defaults the groups sit on different
        // scales.
        activePercent = 0.7f;
        inactivePercent = 0.5f;
        startVoiceProb = 70;
        stopVoiceProb = 70;
        startRmsThreshold = -70;
        stopRmsThreshold = -70;
        enableAdaptiveRmsThreshold = true;
        adaptiveRmsThresholdFactor = 0.67f;
    }

    /**
     * Argument order follows the field order printed by toString; since most neighbours share a
     * type, swapping two ints or two floats still compiles.
     */
    public AgoraAudioVadConfigV2(int preStartRecognizeCount, int startRecognizeCount, int stopRecognizeCount,
                                 float activePercent, float inactivePercent, int startVoiceProb, int stopVoiceProb,
                                 int startRmsThreshold, int stopRmsThreshold, boolean enableAdaptiveRmsThreshold,
                                 float adaptiveRmsThresholdFactor) {
        this.preStartRecognizeCount = preStartRecognizeCount;
        this.startRecognizeCount = startRecognizeCount;
        this.stopRecognizeCount = stopRecognizeCount;
        this.activePercent = activePercent;
        this.inactivePercent = inactivePercent;
        this.startVoiceProb = startVoiceProb;
        this.stopVoiceProb = stopVoiceProb;
        this.startRmsThreshold = startRmsThreshold;
        this.stopRmsThreshold = stopRmsThreshold;
        this.enableAdaptiveRmsThreshold = enableAdaptiveRmsThreshold;
        this.adaptiveRmsThresholdFactor = adaptiveRmsThresholdFactor;
    }

    public int getPreStartRecognizeCount() {
        return preStartRecognizeCount;
    }

    /**
     * Like every setter here it accepts any value, including zero or negative counts; nothing in
     * this class rejects them.
     */
    public void setPreStartRecognizeCount(int preStartRecognizeCount) {
        this.preStartRecognizeCount = preStartRecognizeCount;
    }

    public int getStartRecognizeCount() {
        return startRecognizeCount;
    }

    public void setStartRecognizeCount(int startRecognizeCount) {
        this.startRecognizeCount = startRecognizeCount;
    }

    public int getStopRecognizeCount() {
        return stopRecognizeCount;
    }

    public void setStopRecognizeCount(int stopRecognizeCount) {
        this.stopRecognizeCount = stopRecognizeCount;
    }

    public float getActivePercent() {
        return activePercent;
    }

    public void setActivePercent(float activePercent) {
        this.activePercent = activePercent;
    }

    public float getInactivePercent() {
        return inactivePercent;
    }

    public void setInactivePercent(float inactivePercent) {
        this.inactivePercent = inactivePercent;
    }

    public int getStartVoiceProb() {
        return startVoiceProb;
    }

    public void setStartVoiceProb(int startVoiceProb) {
        this.startVoiceProb = startVoiceProb;
    }

    public int getStopVoiceProb() {
        return stopVoiceProb;
    }

    public void setStopVoiceProb(int stopVoiceProb) {
        this.stopVoiceProb = stopVoiceProb;
    }

    public int getStartRmsThreshold() {
        return startRmsThreshold;
    }

    public void setStartRmsThreshold(int startRmsThreshold) {
        this.startRmsThreshold = startRmsThreshold;
    }

    public int getStopRmsThreshold() {
        return stopRmsThreshold;
    }

    public void setStopRmsThreshold(int stopRmsThreshold) {
        this.stopRmsThreshold = stopRmsThreshold;
    }

    public boolean isEnableAdaptiveRmsThreshold() {
        return enableAdaptiveRmsThreshold;
    }

    public void setEnableAdaptiveRmsThreshold(boolean enableAdaptiveRmsThreshold) {
        this.enableAdaptiveRmsThreshold = enableAdaptiveRmsThreshold;
    }

    public float getAdaptiveRmsThresholdFactor() {
        return adaptiveRmsThresholdFactor;
    }

    public void setAdaptiveRmsThresholdFactor(float adaptiveRmsThresholdFactor) {
        this.adaptiveRmsThresholdFactor = adaptiveRmsThresholdFactor;
    }

    /**
     * Prints all eleven fields in declaration order, which suits logging the settings a manager
     * was built with.
     */
    @Override
    public String toString() {
        return "AgoraAudioVadConfigV2{"
                + "preStartRecognizeCount=" + preStartRecognizeCount
                + ", startRecognizeCount=" + startRecognizeCount
                + ", stopRecognizeCount=" + stopRecognizeCount
                + ", activePercent=" + activePercent
                + ", inactivePercent=" + inactivePercent
                + ", startVoiceProb=" + startVoiceProb
                + ", stopVoiceProb=" + stopVoiceProb
                + ", startRmsThreshold=" + startRmsThreshold
                + ", stopRmsThreshold=" + stopRmsThreshold
                + ", enableAdaptiveRmsThreshold=" + enableAdaptiveRmsThreshold
                + ", adaptiveRmsThresholdFactor=" + adaptiveRmsThresholdFactor
                + '}';
    }

    /**
     * Plain fields with no volatile or locking, so changing them while another thread creates
     * detectors from this object gives no ordering guarantee.
     */
    private int preStartRecognizeCount;
    private int startRecognizeCount;
    private int stopRecognizeCount;
    private float activePercent;
    private float inactivePercent;
    private int startVoiceProb;
    private int stopVoiceProb;
    private int startRmsThreshold;
    private int stopRmsThreshold;
    private boolean enableAdaptiveRmsThreshold;
    private float adaptiveRmsThresholdFactor;
}
