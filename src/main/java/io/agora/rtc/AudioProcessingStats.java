/*
 * Plain holder for echo and delay statistics: five doubles and three int millisecond values, set
 * by the full constructor or setters and returned by getters. No field is computed from another,
 * so values such as the likelihood and its recent maximum are kept separately and may disagree.
 */
package io.agora.rtc;

public class AudioProcessingStats {
    private double echoReturnLoss;
    private double echoReturnLossEnhancement;
    private double divergentFilterFraction;
    /**
     * Millisecond values are int, while the ratio and likelihood fields are double.
     */
    private int delayMedianMs;
    private int delayStandardDeviationMs;
    private double residualEchoLikelihood;
    /**
     * Stored independently of residualEchoLikelihood; nothing here keeps it at or above that
     * value.
     */
    private double residualEchoLikelihoodRecentMax;
    private int delayMs;

    /**
     * Leaves every double at 0.0 and every int at 0.
     */
    public AudioProcessingStats() {
    }

    /**
     * Parameter types come in blocks: three doubles, two ints, two doubles, one int. An int can
     * widen into a double slot but not the reverse, so some mix-ups fail to compile, while a swap
     * within a block compiles silently.
     */
    public AudioProcessingStats(double echoReturnLoss, double echoReturnLossEnhancement, double divergentFilterFraction, int delayMedianMs, int delayStandardDeviationMs, double residualEchoLikelihood, double residualEchoLikelihoodRecentMax, int delayMs) {
        this.echoReturnLoss = echoReturnLoss;
        this.echoReturnLossEnhancement = echoReturnLossEnhancement;
        this.divergentFilterFraction = divergentFilterFraction;
        this.delayMedianMs = delayMedianMs;
        this.delayStandardDeviationMs = delayStandardDeviationMs;
        this.residualEchoLikelihood = residualEchoLikelihood;
        this.residualEchoLikelihoodRecentMax = residualEchoLikelihoodRecentMax;
        this.delayMs = delayMs;
    }

    public double getEchoReturnLoss() {
        return echoReturnLoss;
    }

    public void setEchoReturnLoss(double echoReturnLoss) {
        this.echoReturnLoss = echoReturnLoss;
    }

    public double getEchoReturnLossEnhancement() {
        return echoReturnLossEnhancement;
    }

    public void setEchoReturnLossEnhancement(double echoReturnLossEnhancement) {
        this.echoReturnLossEnhancement = echoReturnLossEnhancement;
    }

    public double getDivergentFilterFraction() {
        return divergentFilterFraction;
    }

    public void setDivergentFilterFraction(double divergentFilterFraction) {
        this.divergentFilterFraction = divergentFilterFraction;
    }

    public int getDelayMedianMs() {
        return delayMedianMs;
    }

    public void setDelayMedianMs(int delayMedianMs) {
        this.delayMedianMs = delayMedianMs;
    }

    public int getDelayStandardDeviationMs() {
        return delayStandardDeviationMs;
    }

    public void setDelayStandardDeviationMs(int delayStandardDeviationMs) {
        this.delayStandardDeviationMs = delayStandardDeviationMs;
    }

    public double getResidualEchoLikelihood() {
        return residualEchoLikelihood;
    }

    public void setResidualEchoLikelihood(double residualEchoLikelihood) {
        this.residualEchoLikelihood = residualEchoLikelihood;
    }

    public double getResidualEchoLikelihoodRecentMax() {
        return residualEchoLikelihoodRecentMax;
    }

    public void setResidualEchoLikelihoodRecentMax(double residualEchoLikelihoodRecentMax) {
        this.residualEchoLikelihoodRecentMax = residualEchoLikelihoodRecentMax;
    }

    public int getDelayMs() {
        return delayMs;
    }

    public void setDelayMs(int delayMs) {
        this.delayMs = delayMs;
    }
}
