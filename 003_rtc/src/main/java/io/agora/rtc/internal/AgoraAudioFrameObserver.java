/*
 * Wraps a caller's audio frame observer and forwards each callback to it, returning 0 once that
 * observer has been cleared. For playback frames before mixing, it can run voice activity
 * detection on each frame through a manager built from the given config, and passes the result to
 * the wrapped observer. When detection is off or the manager is gone, that callback receives a
 * fresh UNKNOWN result instead. After destroy clears the observer and tears down the manager,
 * every callback returns 0.
 */
package io.agora.rtc.internal;

import io.agora.rtc.AgoraAudioVadConfigV2;
import io.agora.rtc.AgoraLocalUser;
import io.agora.rtc.AudioFrame;
import io.agora.rtc.Constants;
import io.agora.rtc.IAudioFrameObserver;
import io.agora.rtc.VadProcessResult;

public class AgoraAudioFrameObserver implements IAudioFrameObserver {
    /**
     * Set by the constructor and cleared only by destroy; a null value is what makes every
     * callback return 0.
     */
    private IAudioFrameObserver audioFrameObserver;
    /**
     * Cleared by destroy, and checked together with vadManager on each playback frame before
     * mixing.
     */
    private boolean enableVad;
    /**
     * Null when detection is disabled, and also after destroy.
     */
    private AgoraAudioVadManager vadManager;

    /**
     * A manager is built only when enableVad is true. A null vadConfig still builds one, but it
     * stays uninitialized, so each of its process calls answers UNKNOWN.
     */
    public AgoraAudioFrameObserver(IAudioFrameObserver observer, boolean enableVad, AgoraAudioVadConfigV2 vadConfig) {
        this.audioFrameObserver = observer;
        this.enableVad = enableVad;
        if (enableVad) {
            vadManager = new AgoraAudioVadManager(vadConfig);
        }
    }

    /**
     * Clears the wrapped observer first, so callbacks arriving after this point return 0 instead
     * of reaching a released observer. Callbacks read each field once into a local, since they
     * are not synchronized with this.
     */
    public synchronized void destroy() {
        this.audioFrameObserver = null;
        this.enableVad = false;
        if (vadManager != null) {
            vadManager.destroy();
            vadManager = null;
        }
    }

    @Override
    public int onRecordAudioFrame(AgoraLocalUser agoraLocalUser,String channelId, AudioFrame audioFrame) {
        IAudioFrameObserver observer = this.audioFrameObserver;
        if (null != observer)
            return observer
                    .onRecordAudioFrame(agoraLocalUser, channelId, audioFrame);
        else
            return 0;
    }

    @Override
    public int onPlaybackAudioFrame(AgoraLocalUser agoraLocalUser,String channelId, AudioFrame audioFrame) {
        IAudioFrameObserver observer = this.audioFrameObserver;
        if (null != observer)
            return observer
                    .onPlaybackAudioFrame(agoraLocalUser, channelId, audioFrame);
        else
            return 0;
    }

    @Override
    public int onMixedAudioFrame(AgoraLocalUser agoraLocalUser,String channelId, AudioFrame audioFrame) {
        IAudioFrameObserver observer = this.audioFrameObserver;
        if (null != observer)
            return observer
                    .onMixedAudioFrame(agoraLocalUser, channelId, audioFrame);
        else
            return 0;
    }

    @Override
    public int onEarMonitoringAudioFrame(AgoraLocalUser agoraLocalUser, AudioFrame audioFrame) {
        IAudioFrameObserver observer = this.audioFrameObserver;
        if (null != observer)
            return observer
                    .onEarMonitoringAudioFrame(agoraLocalUser, audioFrame);
        else
            return 0;
    }

    @Override
    public int onPlaybackAudioFrameBeforeMixing(AgoraLocalUser agoraLocalUser, String channelId, String userId, AudioFrame audioFrame, VadProcessResult vadResult) {
        IAudioFrameObserver observer = this.audioFrameObserver;
        // The manager is read into a local alongside the observer, so the null check below and the
        // process call both use the same reference.
        AgoraAudioVadManager manager = this.vadManager;
        if (null != observer) {
            // Both checks are needed: destroy clears enableVad and nulls vadManager, and callbacks
            // are not synchronized with destroy; a manager read before destroy answers UNKNOWN.
            if (enableVad && null != manager) {
                // The detection result for this channel and user is computed before the wrapped
                // observer is called, so the observer gets it as its last argument.
                return observer.onPlaybackAudioFrameBeforeMixing(agoraLocalUser, channelId, userId, audioFrame,
                        manager.process(channelId, userId, audioFrame));
            }
            // Reached when detection was disabled at construction or has been torn down; a new
            // UNKNOWN result is built for each frame.
            return observer.onPlaybackAudioFrameBeforeMixing(agoraLocalUser, channelId, userId, audioFrame,
                    new VadProcessResult(null, Constants.VadState.UNKNOWN));
        } else {
            return 0;
        }
    }

    @Override
    public int getObservedAudioFramePosition() {
        // Answers 0 once the observer has been cleared.
        IAudioFrameObserver observer = this.audioFrameObserver;
        if (null != observer)
            return observer
                    .getObservedAudioFramePosition();
        else
            return 0;
    }

}
