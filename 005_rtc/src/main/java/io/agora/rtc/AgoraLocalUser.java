/*
 * Java handle over a native local-user object. The constructor stores a raw long, and every other
 * method is native, so publishing, subscribing, audio frame settings, observer registration and
 * media control packets are all handled outside Java. Most methods return an int from the native
 * side. Statistics come back as an object, with a matching destroy call that takes the same object
 * back.
 */
package io.agora.rtc;

public class AgoraLocalUser {
    /**
     * Raw native value supplied by whoever builds the wrapper; the Java code here only stores it
     * and never checks it for zero.
     */
    private long cptr;
    /**
     * Private and never assigned by Java code in this class; registerAudioFrameObserver and
     * unregisterAudioFrameObserver are native.
     */
    private IAudioFrameObserver _AudioFrameObserver;
    private ILocalUserObserver _LocalUserObserver;


    public AgoraLocalUser(long cptr) {
        this.cptr = cptr;
    }

    public native void setUserRole(int role);

    public native int getUserRole();

    public native int setAudioEncoderConfig(AudioEncoderConfig config);

    /**
     * Hand the returned object to destroyLocalAudioStatistics when finished with it.
     */
    public native LocalAudioDetailedStats getLocalAudioStatistics();

    public native void destroyLocalAudioStatistics(LocalAudioDetailedStats localAudioDetailedStats);

    public native int publishAudio(AgoraLocalAudioTrack track);

    public native int unpublishAudio(AgoraLocalAudioTrack track);

    public native int publishVideo(AgoraLocalVideoTrack track);

    public native int unpublishVideo(AgoraLocalVideoTrack track);

    public native int subscribeAudio(String uid);

    public native int subscribeAllAudio();

    public native int unsubscribeAudio(String uid);

    public native int unsubscribeAllAudio();

    public native int adjustPlaybackSignalVolume(int volume);

    /**
     * Takes an Out argument alongside its int return instead of returning the volume directly.
     */
    public native int getPlaybackSignalVolume(Out data);

    public native int setPlaybackAudioFrameParameters(int sampleRate, int samplesPerCall);

    public native int setRecordingAudioFrameParameters(int sampleRate, int samplesPerCall);

    public native int setMixedAudioFrameParameters(int sampleRate, int samplesPerCall);

    public native int setPlaybackAudioFrameBeforeMixingParameters(int sampleRate, int samplesPerCall);

    public native int registerAudioFrameObserver(IAudioFrameObserver observer);

    public native int unregisterAudioFrameObserver();

    public native int subscribeVideo(String uid, VideoSubscriptionOptions options);

    public native int subscribeAllVideo(VideoSubscriptionOptions options);

    public native int unsubscribeVideo(String uid);

    public native int unsubscribeAllVideo();

    public native int setAudioVolumeIndicationParameters(int interval, int smooth);

    public native int registerObserver(ILocalUserObserver observer);

    public native int unregisterObserver();

    public native AgoraMediaCtrlPacketSender getMediaControlPacketSender();

    public native int registerMediaControlPacketReceiver(AgoraMediaPacketReceiver packetReceiver);

    public native int unregisterMediaControlPacketReceiver(AgoraMediaPacketReceiver packetReceiver);

    public native int sendIntraRequest(String userId);
}
