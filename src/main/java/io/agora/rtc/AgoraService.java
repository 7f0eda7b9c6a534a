/*
 * Entry point of these wrappers: the constructor gets cptr from native init(), and configuration
 * arrives in a separate initialize call. From here it creates connections, an audio device
 * manager, a media node factory, and RTMP streaming and RTM services. It also builds local audio
 * and video tracks from sources such as PCM or encoded senders, packet senders, media players,
 * recording devices, capturers and mixers. Data can go from a node factory source, into a track
 * made here, to publication through a connection's local user.
 */
package io.agora.rtc;

public class AgoraService {
    private long cptr;

    public AgoraService(){
        cptr = init();
    }

    private native long init();
    public native int initialize(AgoraServiceConfig config);
    private native void ndestroy();

    public void destroy() {
        ndestroy();
        cptr = 0;
    }

    public native int setAudioSessionPreset(int preset);
    public native int setAudioSessionConfig(AudioSessionConfig config);
    public native AudioSessionConfig getAudioSessionConfig();
    /**
     * The config returned by getAudioSessionConfig goes back through this method.
     */
    public native void destroyAudioSessionConfig(AudioSessionConfig config);
    public native int setLogFile(String filePath, int fileSize);
    public native int setLogFilter(int filter);
    public native AgoraLocalAudioTrack createLocalAudioTrack();
    public native AgoraLocalAudioTrack createCustomAudioTrackPcm(AgoraAudioPcmDataSender audioPcmDataSender);
    /**
     * Only this audio variant takes a trackType int; the PCM and packet variants take just their
     * sender.
     */
    public native AgoraLocalAudioTrack createCustomAudioTrackEncoded(AgoraAudioEncodedFrameSender audioEncodedFrameSender, int trackType);
    public native AgoraLocalAudioTrack createCustomAudioTrackPacket(AgoraMediaPacketSender audioMediaPacketSender);
    public native AgoraLocalAudioTrack createMediaPlayerAudioTrack(AgoraMediaPlayerSource audioSource);
    public native AgoraLocalAudioTrack createRecordingDeviceAudioTrack(AgoraRecordDevice recordingDevice);
    public native AgoraAudioDeviceManager createAudioDeviceManager();
    public native AgoraMediaNodeFactory createMediaNodeFactory();
    public native AgoraLocalVideoTrack createCameraVideoTrack(AgoraCameraCapturer cameraCapturer);
    public native AgoraLocalVideoTrack createScreenVideoTrack(AgoraScreenCapturer screenCapturer);
    public native AgoraLocalVideoTrack createMixedVideoTrack(AgoraVideoMixer videoMixer);
    public native AgoraLocalVideoTrack createCustomVideoTrackFrame(AgoraVideoFrameSender videoFrameSender);
    /**
     * The encoded video variant also takes SenderOptions alongside its sender.
     */
    public native AgoraLocalVideoTrack createCustomVideoTrackEncoded(AgoraVideoEncodedImageSender videoEncodedImageSender,
                                                                     SenderOptions senderOptions);
    public native AgoraLocalVideoTrack createCustomVideoTrackPacket(AgoraMediaPacketSender videoMediaPacketSender);
    public native AgoraLocalVideoTrack createMediaPlayerVideoTrack(AgoraMediaPlayerSource videoSource);


    public native AgoraRtmpStreamingService createRtmpStreamingService(AgoraRtcConn rtcConn,
                                                                       String channelId);
    public native AgoraRtmService createRtmService();
    public native AgoraRtcConn agoraRtcConnCreate(RtcConnConfig config);


}
