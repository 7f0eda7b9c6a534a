/*
 * Sits between the processor and the user's observer and, when a VAD config is given, runs each
 * frame through its own VAD instance first. If APM dumping is also on, a dump writer records each
 * input frame with the VAD output and state. onAudioFrame reads each volatile field once into a
 * local, so a concurrent destroy that nulls them does not change them partway through a call.
 */
package io.agora.rtc;

import io.agora.rtc.apm.AgoraApmConfig;
import io.agora.rtc.utils.Utils;
import io.agora.rtc.utils.VadDumpUtils;

import java.io.File;

class AgoraExternalAudioProcessorObserverWrapper {
    private volatile AgoraExternalAudioProcessor audioProcessor;
    private volatile IExternalAudioProcessorObserver externalAudioProcessorObserver;

    private volatile AgoraAudioVadV2 vad;

    private volatile VadProcessResult vadProcessResult;
    private volatile VadDumpUtils vadDumpUtils;

    public AgoraExternalAudioProcessorObserverWrapper(AgoraExternalAudioProcessor audioProcessor,
                                                      IExternalAudioProcessorObserver observer,
                                                      AgoraAudioVadConfigV2 vadConfig,
                                                      AgoraServiceConfig agoraServiceConfig,
                                                      AgoraApmConfig apmConfig) {
        this.audioProcessor = audioProcessor;
        this.externalAudioProcessorObserver = observer;
        if (vadConfig != null) {
            vad = new AgoraAudioVadV2(vadConfig);
            vadProcessResult = new VadProcessResult(null, Constants.VadState.UNKNOWN);
            if (apmConfig != null && apmConfig.isEnableDump()) {
                // Dump folder: an empty log path gives the relative "vad_dump/", a directory gets
                // a "vad_dump" subfolder, and anything else, including a path that does not exist,
                // uses a sibling folder, e.g. "/var/log/agora.log" becomes "/var/log/vad_dump/".
                String apmDumpPath = agoraServiceConfig.getLogFilePath();
                if (apmDumpPath == null || apmDumpPath.isEmpty()) {
                    apmDumpPath = "vad_dump/";
                } else {
                    File file = new File(apmDumpPath);
                    if (file.isDirectory()) {
                        apmDumpPath = apmDumpPath + "/vad_dump/";
                    } else {
                        apmDumpPath = file.getAbsoluteFile().getParent() + "/vad_dump/";
                    }
                }
                Utils.checkDirectoryExistsOrCreate(apmDumpPath);
                vadDumpUtils = new VadDumpUtils(apmDumpPath, vad);
            }
        }
    }

    /**
     * The observer is nulled first, so later frames are dropped before the VAD and dump writer are
     * released.
     */
    public synchronized void destroy(){
        externalAudioProcessorObserver = null;
        vadProcessResult = null;
        if (vad != null) {
            vad.destroy();
            vad = null;
        }
        if (vadDumpUtils != null) {
            vadDumpUtils.release();
            vadDumpUtils = null;
        }
    }

    public void onAudioFrame(AudioFrame audioFrame) {
        if (audioFrame == null) return;

        IExternalAudioProcessorObserver observer = externalAudioProcessorObserver;
        if (observer != null) {
            // Without a VAD config this stays null, so the observer receives a null result.
            VadProcessResult result = vadProcessResult;
            AgoraAudioVadV2 vadInstance = vad;
            if (vadInstance != null) {
                result = vadInstance.processFrame(audioFrame);
                VadDumpUtils dumpUtils = vadDumpUtils;
                if (dumpUtils != null) {
                    dumpUtils.write(audioFrame, result.getOutFrame(), result.getState());
                }
            }

            observer.onAudioFrame(audioProcessor, audioFrame, result);
        }
    }
}
