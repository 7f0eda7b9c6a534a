/*
 * Local user wrapper obtained from AgoraRtcConn.getLocalUser. It publishes and unpublishes local
 * audio and video tracks, and subscribes to remote audio and video by uid or all at once. It also
 * sets audio frame and volume indication parameters, and registers observers for user events,
 * audio frames, video frames, encoded video and media control packets. Role, volume and statistics
 * calls go through native methods on its long.
 */
package io.agora.rtc;

public class AgoraLocalUser {
    private long cptr;

    private ILocalUserObserver _LocalUserObserver;
    private IAudioFrameObserver _AudioFrameObserver;

    public AgoraLocalUser(long cptr){
        this.cptr = cptr;
    }

    public native void setUserRole(int role);
    public native int getUserRole();
    public native int setAudioEncoderConfig(AudioEncoderConfig audioEncoderConfig);
    public native LocalAudioDetailedStats getLocalAudioStatistics();
    public native void destroyLocalAudioStatistics(LocalAudioDetailedStats stats);
    public native int publishAudio(AgoraLocalAudioTrack audioTrack);
    public native int unpublishAudio(AgoraLocalAudioTrack audioTrack);
    public native int publishVideo(AgoraLocalVideoTrack videoTrack);
    public native int unpublishVideo(AgoraLocalVideoTrack videoTrack);
    public native int subscribeAudio(String uid);
    public native int subscribeAllAudio();
    public native int unsubscribeAudio(String uid);
    public native int unsubscribeAllAudio();
    public native int adjustPlaybackSignalVolume(int volume);
    public native int getPlaybackSignalVolume(Out volumeOut);
    /**
     * Playback and recording variants take sample rate, channel count, a mode and samples per
     * call. The mixed variant drops the mode, and the before-mixing variant takes only rate and
     * channels.
     */
    public native int setPlaybackAudioFrameParameters(int sampleRate, int channel, int mode, int samplesPerCall);
    public native int setRecordingAudioFrameParameters(int sampleRate, int channel, int mode, int samplesPerCall);
    public native int setMixedAudioFrameParameters(int sampleRate, int channel, int samplesPerCall);
    public native int setPlaybackAudioFrameBeforeMixingParameters(int sampleRate, int channel);
    public native int registerAudioFrameObserver(IAudioFrameObserver audioFrameObserver);
    /**
     * This audio unregister and the user observer unregister take no argument, unlike the video
     * observer unregister calls.
     */
    public native int unregisterAudioFrameObserver();
    public native int registerVideoEncodedFrameObserver(AgoraVideoEncodedFrameObserver agoraVideoEncodedFrameObserver);
    public native int unregisterVideoEncodedFrameObserver(AgoraVideoEncodedFrameObserver agoraVideoEncodedFrameObserver);
    public native int registerVideoFrameObserver(AgoraVideoFrameObserver2 agoraVideoFrameObserver);
    public native int unregisterVideoFrameObserver(AgoraVideoFrameObserver2 agoraVideoFrameObserver);
    public native int subscribeVideo(String uid, VideoSubscriptionOptions options);
    public native int subscribeAllVideo(VideoSubscriptionOptions options);
    public native int unsubscribeVideo(String uid);
    public native int unsubscribeAllVideo();
    /**
     * interval and smooth are ints; reportVad is the only boolean parameter in this class.
     */
    public native int setAudioVolumeIndicationParameters(int interval, int smooth, boolean reportVad);
    public native int registerObserver(ILocalUserObserver observer);
    public native int unregisterObserver();
    /**
     * Returns the sender for media control packets; the receiving side is an
     * AgoraMediaCtrlPacketReceiver registered by the method below.
     */
    public native AgoraMediaCtrlPacketSender getMediaControlPacketSender();
    public native int registerMediaControlPacketReceiver(AgoraMediaCtrlPacketReceiver receiver);
    public native int unregisterMediaControlPacketReceiver(AgoraMediaCtrlPacketReceiver receiver);
    public native int sendIntraRequest(String userId);
}
