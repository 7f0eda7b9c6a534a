/*
 * Factory from AgoraService.createMediaNodeFactory that makes senders, capturers, a mixer, a
 * renderer, a media player and a packet sender. All of these except the renderer are inputs that
 * AgoraService's track creation methods accept.
 */
package io.agora.rtc;

public class AgoraMediaNodeFactory {
    private long cptr;

    public AgoraMediaNodeFactory(long cptr){
        this.cptr = cptr;
    }

    private native void ndestroy();

    public void destroy() {
        ndestroy();
        cptr = 0;
    }

    public native AgoraAudioPcmDataSender createAudioPcmDataSender();
    public native AgoraAudioEncodedFrameSender createAudioEncodedFrameSender();
    public native AgoraCameraCapturer createCameraCapturer();
    public native AgoraScreenCapturer createScreenCapturer();
    public native AgoraVideoMixer createVideoMixer();
    public native AgoraVideoFrameSender createVideoFrameSender();
    public native AgoraVideoEncodedImageSender createVideoEncodedImageSender();
    public native AgoraVideoRenderer createVideoRenderer();
    public native AgoraMediaPlayerSource createMediaPlayerSource(int zorder);
    public native AgoraMediaPacketSender createMediaPacketSender();
}
