/*
 * Voice activity detector driven one frame at a time, cycling NONE_SPEAKING, START_SPEAKING,
 * SPEAKING, STOP_SPEAKING and back. A frame is active if its voice probability is 1 or its RMS
 * exceeds a reference, which can adapt to the average RMS seen before the last start. While idle,
 * frames fill a sliding start window; once enough are active, the whole window is returned as one
 * buffer so the lead-in is kept. While speaking, each frame passes through and a sliding stop
 * window decides when silence ends the session. START_SPEAKING and STOP_SPEAKING last one frame,
 * because processFrame advances them right after building its result.
 */
package io.agora.rtc;

import io.agora.rtc.utils.Utils;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

public class AgoraAudioVadV2 {
    private volatile AgoraAudioVadConfigV2 vadConfig;

    private volatile Constants.VadState currentState;
    /**
     * Start window length, pre-start count plus start count; e.g. 3 + 5 gives 8 frames.
     */
    private volatile int startSize;
    private volatile Deque<VadData> startQueue; // start queue to store vad data
    private volatile Deque<VadData> stopQueue;  // stop queue to store vad data
    /**
     * While idle, voiceCount and totalVoiceRms sum the RMS of consecutive active frames, and any
     * inactive frame resets both.
     */
    private volatile int voiceCount;
    // Inactive (aka silence) frame count in current vad process
    private volatile int silenceCount;
    private volatile int totalVoiceRms;
    /**
     * Average RMS of active frames leading up to the last start; 0 until the first start.
     */
    private volatile int refAvgRmsInLastSession;
    private volatile int adaptiveStartRmsThreshold;
    private volatile int adaptiveStopRmsThreshold;

    /**
     * One frame's bytes with its activity flag.
     */
    private class VadData {
        byte[] data;
        boolean isActivity;

        public VadData(byte[] data, boolean isActivity) {
            this.data = data;
            this.isActivity = isActivity;
        }

        @Override
        public String toString() {
            return "VadData{" +
                    "data=" + data +
                    ", isActivity=" + isActivity +
                    '}';
        }
    }

    public AgoraAudioVadV2(AgoraAudioVadConfigV2 config) {
        if (config != null) {
            vadConfig = config;
            initData();
        }
    }

    private void initData() {
        currentState = Constants.VadState.NONE_SPEAKING;

        if (vadConfig != null) {
            startSize = vadConfig.getPreStartRecognizeCount() + vadConfig.getStartRecognizeCount();

            startQueue = new ConcurrentLinkedDeque<>();
            stopQueue = new ConcurrentLinkedDeque<>();
            voiceCount = 0;
            silenceCount = 0;
            totalVoiceRms = 0;
            refAvgRmsInLastSession = 0;

            // Configured thresholds are offset by 127 here and in getRefActiveAvgRms; e.g. a
            // configured -50 becomes 77.
            adaptiveStartRmsThreshold = vadConfig.getStartRmsThreshold() + 127;
            adaptiveStopRmsThreshold = vadConfig.getStopRmsThreshold() + 127;
        } else {
            startSize = 0;
            startQueue = new ConcurrentLinkedDeque<>();
            stopQueue = new ConcurrentLinkedDeque<>();
        }
    }

    /**
     * Returns UNKNOWN with no data if there is no config or the queues are gone (as after
     * destroy), and null for a null frame.
     */
    public VadProcessResult processFrame(AudioFrame frame) {
        AgoraAudioVadConfigV2 localVadConfig = vadConfig;
        if (localVadConfig == null) {
            return new VadProcessResult(null, Constants.VadState.UNKNOWN);
        }

        Deque<VadData> localStartQueue = startQueue;
        Deque<VadData> localStopQueue = stopQueue;
        if (localStartQueue == null || localStopQueue == null) {
            return new VadProcessResult(null, Constants.VadState.UNKNOWN);
        }

        if (frame == null){
            return null;
        }

        byte[] byteArray = Utils.getBytes(frame.getBuffer());
        boolean isActive = isVadActive(frame, localVadConfig);

        // Counters update before processStart, so the frame that triggers a start is included in
        // the average.
        if (currentState == Constants.VadState.NONE_SPEAKING) {
            if (isActive) {
                totalVoiceRms += frame.getRms();
                voiceCount += 1;
            } else {
                voiceCount = 0;
                totalVoiceRms = 0;
            }
        }

        VadData vadData = new VadData(byteArray, isActive);
        byte[] result = null;
        if (currentState == Constants.VadState.NONE_SPEAKING) {
            result = processStart(vadData, localVadConfig);
        } else if (currentState == Constants.VadState.SPEAKING) {
            result = processSpeaking(vadData, localVadConfig);
        }

        // The result keeps the state from before the advance below, so the caller sees
        // START_SPEAKING or STOP_SPEAKING for exactly one frame.
        VadProcessResult vadProcessResult = new VadProcessResult(result, currentState);

        // update state
        if (currentState == Constants.VadState.START_SPEAKING) {
            currentState = Constants.VadState.SPEAKING;
        } else if (currentState == Constants.VadState.STOP_SPEAKING) {
            currentState = Constants.VadState.NONE_SPEAKING;
        }

        return vadProcessResult;

    }

    private boolean isVadActive(AudioFrame frame, AgoraAudioVadConfigV2 currentVadConfig) {
        int refRms = getRefActiveAvgRms(currentVadConfig);
        // E.g. with adaptation on, a last-session average of 80 and factor 0.8 give a reference of
        // 64, so an RMS of 70 is active.
        return frame.getVoiceProb() == 1 || frame.getRms() > refRms;
    }

    private int getRefActiveAvgRms(AgoraAudioVadConfigV2 currentVadConfig) {
        if (currentVadConfig.isEnableAdaptiveRmsThreshold() && refAvgRmsInLastSession > 0) {
            return (int) (refAvgRmsInLastSession *  currentVadConfig.getAdaptiveRmsThresholdFactor());
        }

        return currentVadConfig.getStartRmsThreshold() + 127;
    }

    private byte[] processStart(VadData vadData, AgoraAudioVadConfigV2 currentVadConfig) {
        if (startQueue == null) return new byte[0];

        startQueue.addLast(vadData);

        // Only the last getStartRecognizeCount frames are judged, skipping the pre-start ones;
        // with 5 of them and activePercent 0.8, one inactive frame gives (5-1)/5 = 0.8 and starts,
        // while two give 0.6 and the window slides.
        if (startQueue.size() >= startSize) {
            // get start inactive frame count
            int silenceCount = getSilenceCount(startQueue, currentVadConfig.getPreStartRecognizeCount());

            if (((double)(currentVadConfig.getStartRecognizeCount() - silenceCount)
                    / currentVadConfig.getStartRecognizeCount() >= currentVadConfig.getActivePercent())
            ) {
                // set state to start speaking
                currentState = Constants.VadState.START_SPEAKING;

                // process data
                byte[] result = new byte[startSize * vadData.data.length];
                int index = 0;
                for (VadData data : startQueue) {
                    System.arraycopy(data.data, 0, result, index, data.data.length);
                    index += data.data.length;
                }

                // clear queue
                if (startQueue != null) {
                    startQueue.clear();
                }
                if (stopQueue != null) {
                    // Clearing the stop queue makes the speaking phase start with an empty stop
                    // window.
                    stopQueue.clear();
                }

                if (voiceCount > 0) {
                    // for adaptive threshold
                    refAvgRmsInLastSession = totalVoiceRms / voiceCount;
                    if (currentVadConfig.isEnableAdaptiveRmsThreshold()) {
                        int adaptiveThreshold = (int) (refAvgRmsInLastSession * currentVadConfig.getAdaptiveRmsThresholdFactor());
                        adaptiveStartRmsThreshold = Math.max(0, Math.min(127, adaptiveThreshold));
                        adaptiveStopRmsThreshold = adaptiveStartRmsThreshold;
                    }
                }

                // reset
                voiceCount = 0;
                totalVoiceRms = 0;
                this.silenceCount = 0;

                return result;
            } else {
                if (startQueue != null) {
                    // Dropping the oldest frame keeps the window at startSize frames.
                    startQueue.poll();
                }
            }
        }

        return new byte[0];
    }

    /**
     * Always returns the frame's own data, including the frame that triggers STOP_SPEAKING; the
     * stop decision uses the window count, not the silenceCount field.
     */
    private byte[] processSpeaking(VadData vadData, AgoraAudioVadConfigV2 currentVadConfig) {
        if (stopQueue == null) {
            return vadData.data;
        }

        if (vadData.isActivity) {
            silenceCount = 0;
        } else {
            silenceCount++;
        }
        stopQueue.addLast(vadData);

        // E.g. a stop count of 10 and inactivePercent 0.7 stop once 7 of the last 10 frames are
        // inactive; otherwise the oldest frame is dropped.
        if (stopQueue.size() >= currentVadConfig.getStopRecognizeCount()) {
            // get stop inactive frame count
            int silenceCount = getSilenceCount(stopQueue, 0);

            if (((double)silenceCount / currentVadConfig.getStopRecognizeCount()
                    >= currentVadConfig.getInactivePercent())
            ) {
                // set state to stop speaking
                currentState = Constants.VadState.STOP_SPEAKING;

                if (stopQueue != null) {
                    stopQueue.clear();
                }

                // reset
                voiceCount = 0;
                totalVoiceRms = 0;
                this.silenceCount = 0;
            } else {
                if (stopQueue != null) {
                    stopQueue.poll();
                }
            }
        }

        return vadData.data;
    }

    private int getSilenceCount(Deque<VadData> queue, int startIndex) {
        if (queue == null) return 0;
        // startIndex skips the oldest entries, which lets processStart ignore pre-start frames.
        return (int) queue.stream().skip(startIndex).filter(data -> !data.isActivity).count();
    }

    /**
     * After processFrame returns, the state is never START_SPEAKING or STOP_SPEAKING, since both
     * are advanced before it returns.
     */
    public boolean isActive() {
        return currentState == Constants.VadState.SPEAKING || currentState == Constants.VadState.START_SPEAKING;
    }

    public int getRefAvgRmsInLastSession() {
        return refAvgRmsInLastSession;
    }

    public int getAdaptiveStartRmsThreshold() {
        return adaptiveStartRmsThreshold;
    }

    public int getAdaptiveStopRmsThreshold() {
        return adaptiveStopRmsThreshold;
    }

    /**
     * With the config and queues nulled, later processFrame calls return UNKNOWN.
     */
    public void destroy() {
        vadConfig = null;
        currentState = Constants.VadState.NONE_SPEAKING;
        Deque<VadData> localStartQueue = startQueue;
        startQueue = null;
        if (localStartQueue != null) {
            localStartQueue.clear();
        }
        Deque<VadData> localStopQueue = stopQueue;
        stopQueue = null;
        if (localStopQueue != null) {
            localStopQueue.clear();
        }
        voiceCount = 0;
        silenceCount = 0;
        totalVoiceRms = 0;
        refAvgRmsInLastSession = 0;
    }
}
