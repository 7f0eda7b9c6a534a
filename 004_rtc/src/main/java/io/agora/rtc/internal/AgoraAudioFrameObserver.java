/*
 * Wraps an application audio frame observer, passing each audio callback on to it and returning
 * its result, or 0 once no observer is set. For the playback-before-mixing callback it can run
 * voice activity detection on each remote user's frame through an AgoraAudioVadManager and pass
 * that result along with the frame. destroy clears the delegate, turns detection off and releases
 * the manager. Callbacks already running keep the references they read before destroy ran.
 */
package io.agora.rtc.internal;

import io.agora.rtc.AgoraAudioVadConfigV2;
import io.agora.rtc.AgoraLocalUser;
import io.agora.rtc.AudioFrame;
import io.agora.rtc.Constants;
import io.agora.rtc.IAudioFrameObserver;
import io.agora.rtc.VadProcessResult;

public class AgoraAudioFrameObserver implements IAudioFrameObserver {
    private volatile IAudioFrameObserver audioFrameObserver;
    private volatile AgoraAudioVadManager vadManager;
    // place holder for vad process result, to be returned to upper layer
    private volatile VadProcessResult vadProcessResult;
    private volatile boolean enableVad;
    /*
     Construct audio frame observer
     */
    public AgoraAudioFrameObserver(IAudioFrameObserver observer, boolean enableVad, AgoraAudioVadConfigV2 vadConfig)
    {
        this.audioFrameObserver = observer;
        this.enableVad = enableVad;
        if (enableVad) {
            // The manager is built only when detection is requested; with a null vadConfig it is
            // built uninitialized and its process returns an UNKNOWN result for every frame.
            this.vadManager = new AgoraAudioVadManager(vadConfig);
        }
        // One shared UNKNOWN result with no payload, handed to the delegate on every before-mixing
        // call made while detection is off or no manager exists.
        this.vadProcessResult = new VadProcessResult(null, Constants.VadState.UNKNOWN);
    }

    /**
     * Synchronized only against other destroy calls; callbacks are not synchronized and may still
     * be running while fields are cleared, which is why each reads a field once into a local.
     */
    public synchronized void destroy()
    {
        this.audioFrameObserver = null;
        this.enableVad = false;
        // A second destroy finds vadManager already null and skips this block, so the manager is
        // destroyed at most once.
        if (this.vadManager != null)
        {
            this.vadManager.destroy();
            this.vadManager = null;
        }
    }

    @Override
    public int onRecordAudioFrame(AgoraLocalUser agoraLocalUser, String channelId, AudioFrame frame) {
        IAudioFrameObserver observer = this.audioFrameObserver;
        // Stays 0 when destroy has cleared the delegate, so the caller gets 0 rather than an
        // exception.
        int ret = 0;
        if (null != observer)
            ret = observer.onRecordAudioFrame(agoraLocalUser, channelId, frame);
        return ret;
    }

    @Override
    public int onPlaybackAudioFrame(AgoraLocalUser agoraLocalUser, String channelId, AudioFrame frame) {
        IAudioFrameObserver observer = this.audioFrameObserver;
        int ret = 0;
        if (null != observer)
            ret = observer.onPlaybackAudioFrame(agoraLocalUser, channelId, frame);
        return ret;
    }

    @Override
    public int onMixedAudioFrame(AgoraLocalUser agoraLocalUser, String channelId, AudioFrame frame) {
        IAudioFrameObserver observer = this.audioFrameObserver;
        int ret = 0;
        if (null != observer)
            ret = observer.onMixedAudioFrame(agoraLocalUser, channelId, frame);
        return ret;
    }

    @Override
    public int onEarMonitoringAudioFrame(AgoraLocalUser agoraLocalUser, AudioFrame frame) {
        IAudioFrameObserver observer = this.audioFrameObserver;
        int ret = 0;
        if (null != observer)
            ret = observer.onEarMonitoringAudioFrame(agoraLocalUser, frame);
        return ret;
    }

    @Override
    public int onPlaybackAudioFrameBeforeMixing(AgoraLocalUser agoraLocalUser, String channelId, String userId, AudioFrame frame, VadProcessResult vadResult) {
        IAudioFrameObserver observer = this.audioFrameObserver;
        // The manager is read once into a local, so destroy nulling the field partway through this
        // call cannot cause a null dereference below.
        AgoraAudioVadManager manager = this.vadManager;
        int ret = 0;
        if (null != observer)
        {
            // enableVad is read from the field, so after destroy the call falls to the shared
            // UNKNOWN result even if a manager reference was already captured.
            if (this.enableVad && null != manager)
            {
                // The first frame for a given channel and user creates that pair's detector; later
                // frames reuse it.
                VadProcessResult result = manager.process(channelId, userId, frame);
                ret = observer.onPlaybackAudioFrameBeforeMixing(agoraLocalUser, channelId, userId, frame, result);
            }
            else
            {
                ret = observer.onPlaybackAudioFrameBeforeMixing(agoraLocalUser, channelId, userId, frame, this.vadProcessResult);
            }
        }
        return ret;
    }

    @Override
    public int getObservedAudioFramePosition() {
        IAudioFrameObserver observer = this.audioFrameObserver;
        // With no delegate, 0 is reported as the observed position.
        int pos = 0;
        if (null != observer)
            pos = observer.getObservedAudioFramePosition();
        return pos;
    }
}
