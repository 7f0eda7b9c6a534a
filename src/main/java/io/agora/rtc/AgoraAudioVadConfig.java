package io.agora.rtc;

/**
 * Plain holder of VAD tuning values passed to native initialize; no field is validated here, so
 * out-of-range values reach native code unchanged.
 */
public class AgoraAudioVadConfig {

    /**
     * -fftsz: fftSz: fft size, in point.
     */
    private int fftSz;

    /**
     * -hopsz: hopSz, in point
     */
    private int hopSz;

    /**
     * -win: anaWindowSz, in point
     */
    private int anaWindowSz;

    /**
     * -frq 1/0, flag. Specify that frequency-domain input is available in firstStageAi, otherwise computing FFT internal
     */
    private int frqInputAvailableFlag;

    /**
     * flag. Only in debugMode has effect for getting platform configuration. 1-use C version, 0-use Matrix version
     */
    private int useCVersionAIModule;

    /**
     * When Ai VAD probability prob exceeds this value, considered as activity (corresponding 1-50% real percent)
     */
    private float voiceProbThr;

    /**
     * frame rms(root mean square) exceeds this value, considered as activity (due to strong noise robustness, generally use very small value)
     */
    private float rmsThr;

    /**
     * vad judgement condition, dual combined conditions voiceProb&&rms to establish
     */
    private float jointThr;

    /**
     * noise spectral estimation aggressive parameter if low SNR, could increase this parameter, generally ranging between 3.0~7.0
     */
    private float aggressive;

    /**
     * vad start counter working with voiceProbThr, effective active frame conditions(vad decision)
     */
    private int startRecognizeCount;

    /**
     * vad end counter working with voiceProbThr, effective slience frame conditions(vad decision)
     */
    private int stopRecognizeCount;

    /**
     * vad start counter working with rmsThr, effective active frame conditions(vad decision)
     */
    private int preStartRecognizeCount;

    /**
     * vad start counter temporary threshold(vad decision)
     */
    private float activePercent;

    /**
     * vad end counter temporary threshold(vad decision)
     */
    private float inactivePercent;

    public AgoraAudioVadConfig() {
        // Sizes are in points (samples); the defaults keep hopSz 160 below anaWindowSz 768, which
        // is below fftSz 1024.
        this.fftSz = 1024;
        this.hopSz = 160;
        this.anaWindowSz = 768;
        // Flags use 0/1 integers rather than booleans; 0 computes the FFT internally.
        this.frqInputAvailableFlag = 0;
        this.useCVersionAIModule = 0;
        // Default probability threshold 0.8 applies to the AI voice probability.
        this.voiceProbThr = 0.8F;
        // Negative default RMS threshold of -40, kept very small so that the AI probability drives
        // detection.
        this.rmsThr = -40F;
        // Zero default joint threshold.
        this.jointThr = 0F;
        // Midpoint of the usual 3.0 to 7.0 range for the noise estimation parameter.
        this.aggressive = 5F;
        // Default frame counts: 10 frames to start, 6 to stop, and 10 for the RMS pre-start
        // counter.
        this.startRecognizeCount = 10;
        this.stopRecognizeCount = 6;
        this.preStartRecognizeCount = 10;
        // Start and stop fractions, 0.6 and 0.2, differ so the detector does not flip on a
        // borderline frame.
        this.activePercent = 0.6F;
        this.inactivePercent = 0.2F;
    }

    /**
     * Takes every field in declaration order; arguments are stored as given, with no range checks.
     */
    public AgoraAudioVadConfig(int fftSz, int hopSz, int anaWindowSz, int frqInputAvailableFlag, int useCVersionAIModule, float voiceProbThr, float rmsThr, float jointThr, float aggressive, int startRecognizeCount, int stopRecognizeCount, int preStartRecognizeCount, float activePercent, float inactivePercent) {
        this.fftSz = fftSz;
        this.hopSz = hopSz;
        this.anaWindowSz = anaWindowSz;
        this.frqInputAvailableFlag = frqInputAvailableFlag;
        this.useCVersionAIModule = useCVersionAIModule;
        this.voiceProbThr = voiceProbThr;
        this.rmsThr = rmsThr;
        this.jointThr = jointThr;
        this.aggressive = aggressive;
        this.startRecognizeCount = startRecognizeCount;
        this.stopRecognizeCount = stopRecognizeCount;
        this.preStartRecognizeCount = preStartRecognizeCount;
        this.activePercent = activePercent;
        this.inactivePercent = inactivePercent;
    }

    /**
     * Get fft size
     * @return the fft size
     */
    public int getFftSz() {
        return fftSz;
    }

    /**
     * Set fft size
     * @param fftSz fft size
     */
    public void setFftSz(int fftSz) {
        this.fftSz = fftSz;
    }

    /**
     * Get hopSz
     * @return the hopSz
     */
    public int getHopSz() {
        return hopSz;
    }

    /**
     * Set hopSz
     * @param hopSz hopSz
     */
    public void setHopSz(int hopSz) {
        this.hopSz = hopSz;
    }

    /**
     * Get anaWindowSz
     * @return the anaWindowSz
     */
    public int getAnaWindowSz() {
        return anaWindowSz;
    }

    /**
     * Set anaWindowSz
     * @param anaWindowSz anaWindowSz
     */
    public void setAnaWindowSz(int anaWindowSz) {
        this.anaWindowSz = anaWindowSz;
    }

    /**
     * Get frqInputAvailableFlag
     * @return the frqInputAvailableFlag
     */
    public int getFrqInputAvailableFlag() {
        return frqInputAvailableFlag;
    }

    /**
     * Set frqInputAvailableFlag
     * @param frqInputAvailableFlag frqInputAvailableFlag
     */
    public void setFrqInputAvailableFlag(int frqInputAvailableFlag) {
        this.frqInputAvailableFlag = frqInputAvailableFlag;
    }

    /**
     * Get useCVersionAIModule, only in debugMode has effect for getting platform configuration. 1-use C version, 0-use Matrix version
     * @return the useCVersionAIModule
     */
    public int getUseCVersionAIModule() {
        return useCVersionAIModule;
    }

    /**
     * Set useCVersionAIModule, only in debugMode has effect for getting platform configuration. 1-use C version, 0-use Matrix version
     * @param useCVersionAIModule useCVersionAIModule
     */
    public void setUseCVersionAIModule(int useCVersionAIModule) {
        this.useCVersionAIModule = useCVersionAIModule;
    }

    /**
     * Get voiceProbThr, When Ai VAD probability prob exceeds this value, considered as activity (corresponding 1-50% real percent)
     * @return voiceProbThr
     */
    public float getVoiceProbThr() {
        return voiceProbThr;
    }

    /**
     * Set voiceProbThr, When Ai VAD probability prob exceeds this value, considered as activity (corresponding 1-50% real percent)
     * @param voiceProbThr voiceProbThr
     */
    public void setVoiceProbThr(float voiceProbThr) {
        this.voiceProbThr = voiceProbThr;
    }

    /**
     * frame rms(root mean square) exceeds this value, considered as activity (due to strong noise robustness, generally use very small value)
     * @return rmsThr
     */
    public float getRmsThr() {
        return rmsThr;
    }

    /**
     * Set rmsThr, frame rms(root mean square) exceeds this value, considered as activity (due to strong noise robustness, generally use very small value)
     * @param rmsThr rmsThr
     */
    public void setRmsThr(float rmsThr) {
        this.rmsThr = rmsThr;
    }

    /**
     * Get jointThr, vad judgement condition, dual combined conditions voiceProb&&rms to establish
     * @return jointThr
     */
    public float getJointThr() {
        return jointThr;
    }

    /**
     * Set jointThr, vad judgement condition, dual combined conditions voiceProb&&rms to establish
     * @param jointThr jointThr
     */
    public void setJointThr(float jointThr) {
        this.jointThr = jointThr;
    }

    /**
     * Get aggressive, noise spectral estimation aggressive parameter if low SNR, could increase this parameter, generally ranging between 3.0~7.0
     * @return aggressive
     */
    public float getAggressive() {
        return aggressive;
    }

    /**
     * Set aggressive, noise spectral estimation aggressive parameter if low SNR, could increase this parameter, generally ranging between 3.0~7.0
     * @param aggressive aggressive
     */
    public void setAggressive(float aggressive) {
        this.aggressive = aggressive;
    }

    /**
     * Get startRecognizeCount, vad start counter working with voiceProbThr, effective active frame conditions(vad decision)
     * @return startRecognizeCount
     */
    public int getStartRecognizeCount() {
        return startRecognizeCount;
    }

    /**
     * Set startRecognizeCount, vad start counter working with voiceProbThr, effective active frame conditions(vad decision)
     * @param startRecognizeCount startRecognizeCount
     */
    public void setStartRecognizeCount(int startRecognizeCount) {
        this.startRecognizeCount = startRecognizeCount;
    }

    /**
     * Get stopRecognizeCount, vad end counter working with voiceProbThr, effective slience frame conditions(vad decision)
     * @return stopRecognizeCount
     */
    public int getStopRecognizeCount() {
        return stopRecognizeCount;
    }

    /**
     * Set stopRecognizeCount, vad end counter working with voiceProbThr, effective slience frame conditions(vad decision)
     * @param stopRecognizeCount stopRecognizeCount
     */
    public void setStopRecognizeCount(int stopRecognizeCount) {
        this.stopRecognizeCount = stopRecognizeCount;
    }

    /**
     * Get preStartRecognizeCount, vad start counter working with rmsThr, effective active frame conditions(vad decision)
     * @return preStartRecognizeCount
     */
    public int getPreStartRecognizeCount() {
        return preStartRecognizeCount;
    }

    /**
     * Set preStartRecognizeCount, vad start counter working with rmsThr, effective active frame conditions(vad decision)
     * @param preStartRecognizeCount preStartRecognizeCount
     */
    public void setPreStartRecognizeCount(int preStartRecognizeCount) {
        this.preStartRecognizeCount = preStartRecognizeCount;
    }

    /**
     * Get activePercent, vad start counter temporary threshold(vad decision)
     * @return activePercent
     */
    public float getActivePercent() {
        return activePercent;
    }

    /**
     * Set activePercent, vad start counter temporary threshold(vad decision)
     * @param activePercent activePercent
     */
    public void setActivePercent(float activePercent) {
        this.activePercent = activePercent;
    }

    /**
     * Get inactivePercent, vad end counter temporary threshold(vad decision)
     * @return inactivePercent
     */
    public float getInactivePercent() {
        return inactivePercent;
    }

    /**
     * Set inactivePercent, vad end counter temporary threshold(vad decision)
     * @param inactivePercent inactivePercent
     */
    public void setInactivePercent(float inactivePercent) {
        this.inactivePercent = inactivePercent;
    }

    @Override
    public String toString() {
        return "AgoraAudioVadConfig{" +
                "fftSz=" + fftSz +
                ", hopSz=" + hopSz +
                ", anaWindowSz=" + anaWindowSz +
                ", frqInputAvailableFlag=" + frqInputAvailableFlag +
                ", useCVersionAIModule=" + useCVersionAIModule +
                ", voiceProbThr=" + voiceProbThr +
                ", rmsThr=" + rmsThr +
                ", jointThr=" + jointThr +
                ", aggressive=" + aggressive +
                ", startRecognizeCount=" + startRecognizeCount +
                ", stopRecognizeCount=" + stopRecognizeCount +
                ", preStartRecognizeCount=" + preStartRecognizeCount +
                ", activePercent=" + activePercent +
                ", inactivePercent=" + inactivePercent +
                '}';
    }
}
