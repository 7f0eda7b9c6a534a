/*
 * Sits between its caller and a user IAudioFrameObserver, passing each frame callback through and
 * returning 0 once destroy has cleared the observer. For playback frames before mixing it can also
 * run voice activity detection through an AgoraAudioVadManager, built only when VAD is enabled,
 * and hand the observer that result instead of the one it was called with. State lives in volatile
 * fields that callbacks copy to locals, so destroy may run on another thread while callbacks are
 * in flight.
 */
package io.agora.rtc;

class AgoraAudioFrameObserverWrapper implements IAudioFrameObserver {
    public AgoraAudioFrameObserverWrapper(IAudioFrameObserver audioFrameObserver, boolean enableVad, AgoraAudioVadConfigV2 configure, AgoraServiceConfig agoraServiceConfig) {
        this.audioFrameObserver = audioFrameObserver;
        this.enableVad = enableVad;
        // agoraServiceConfig is dereferenced only on this branch, so it must be non-null when
        // enableVad is true; dumping is on only if APM mode is ENABLE, an APM config exists and
        // that config has dump enabled.
        if (enableVad) {
            this.vadManager =
                    new AgoraAudioVadManager(
                            configure,
                            agoraServiceConfig.getApmMode() == Constants.ApmMode.ENABLE &&
                                    agoraServiceConfig.getApmConfig() != null &&
                                    agoraServiceConfig.getApmConfig().isEnableDump(),
                            agoraServiceConfig.getLogFilePath());
        }
        // One shared result with no frame and state UNKNOWN, handed out on every call while VAD is
        // off.
        this.vadProcessResult = new VadProcessResult(null, Constants.VadState.UNKNOWN);
    }

    /**
     * Clearing the observer makes callbacks that arrive afterwards fall through to 0. The VAD
     * manager is destroyed once, then dropped. Callbacks read each field once into a local, so
     * they never see it go between a check and a call.
     */
    public synchronized void destroy(){
        this.audioFrameObserver = null;
        this.enableVad = false;
        if (this.vadManager != null) {
            // A callback that already copied the manager to a local may still call process after
            // this; the manager then answers UNKNOWN because it has marked itself uninitialized.
            this.vadManager.destroy();
            this.vadManager = null;
        }
    }

    @Override
    public int onRecordAudioFrame(AgoraLocalUser agoraLocalUser, String channelId, AudioFrame frame) {
        IAudioFrameObserver observer = this.audioFrameObserver;
        if (null != observer) {
            return observer.onRecordAudioFrame(agoraLocalUser, channelId, frame);
        }

        return 0;
    }

    @Override
    public int onPlaybackAudioFrame(AgoraLocalUser agoraLocalUser, String channelId, AudioFrame frame) {
        IAudioFrameObserver observer = this.audioFrameObserver;
        if (null != observer) {
            return observer.onPlaybackAudioFrame(agoraLocalUser, channelId, frame);
        }

        return 0;
    }

    @Override
    public int onMixedAudioFrame(AgoraLocalUser agoraLocalUser, String channelId, AudioFrame frame) {
        IAudioFrameObserver observer = this.audioFrameObserver;
        if (null != observer) {
            return observer.onMixedAudioFrame(agoraLocalUser, channelId, frame);
        }

        return 0;
    }

    @Override
    public int onEarMonitoringAudioFrame(AgoraLocalUser agoraLocalUser, AudioFrame frame) {
        IAudioFrameObserver observer = this.audioFrameObserver;
        if (null != observer) {
            return observer.onEarMonitoringAudioFrame(agoraLocalUser, frame);
        }

        return 0;
    }

    @Override
    public int onPlaybackAudioFrameBeforeMixing(AgoraLocalUser agoraLocalUser, String channelId, String uid, AudioFrame frame, VadProcessResult vadResult) {
        IAudioFrameObserver observer = this.audioFrameObserver;
        AgoraAudioVadManager manager = this.vadManager;
        if (null != observer) {
            // The incoming vadResult is never forwarded: the observer gets either a fresh result
            // for this channel and uid or the shared UNKNOWN one.
            if (enableVad && null != manager) {
                return observer.onPlaybackAudioFrameBeforeMixing(agoraLocalUser, channelId, uid, frame, manager.process(channelId, uid, frame));
            } else {
                return observer.onPlaybackAudioFrameBeforeMixing(agoraLocalUser, channelId, uid, frame, vadProcessResult);
            }
        }
        return 0;
    }

    @Override
    public int getObservedAudioFramePosition() {
        IAudioFrameObserver observer = this.audioFrameObserver;
        if (null != observer) {
            return observer.getObservedAudioFramePosition();
        }
        return 0;
    }

    private volatile IAudioFrameObserver audioFrameObserver;
    private volatile boolean enableVad;
    private volatile AgoraAudioVadManager vadManager;
    private volatile VadProcessResult vadProcessResult;
}
