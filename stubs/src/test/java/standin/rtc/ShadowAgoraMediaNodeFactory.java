package standin.rtc;

import io.agora.rtc.*;

import org.robolectric.annotation.*;

/**
 * Stands in for the native media node factory behind AgoraMediaNodeFactory: each create hands out
 * a new (long)-constructed wrapper over its stand-in node.
 */
@Implements(value = AgoraMediaNodeFactory.class, isInAndroidSdk = false)
public class ShadowAgoraMediaNodeFactory extends NativeShadow {
    private Object make(Class<?> wrapper, Class<? extends NativeShadow> node) {
        return null == self() ? null : RtcEngine.create(wrapper, node).real;
    }

    @Implementation
    protected AgoraAudioPcmDataSender createAudioPcmDataSender() {
        return (AgoraAudioPcmDataSender) make(AgoraAudioPcmDataSender.class, ShadowAgoraAudioPcmDataSender.class);
    }

    @Implementation
    protected AgoraAudioEncodedFrameSender createAudioEncodedFrameSender() {
        return (AgoraAudioEncodedFrameSender) make(AgoraAudioEncodedFrameSender.class, ShadowAgoraAudioEncodedFrameSender.class);
    }

    @Implementation
    protected AgoraCameraCapturer createCameraCapturer() {
        return (AgoraCameraCapturer) make(AgoraCameraCapturer.class, ShadowAgoraCameraCapturer.class);
    }

    @Implementation
    protected AgoraScreenCapturer createScreenCapturer() {
        return (AgoraScreenCapturer) make(AgoraScreenCapturer.class, ShadowAgoraScreenCapturer.class);
    }

    @Implementation
    protected AgoraVideoMixer createVideoMixer() {
        return (AgoraVideoMixer) make(AgoraVideoMixer.class, ShadowAgoraVideoMixer.class);
    }

    @Implementation
    protected AgoraVideoFrameSender createVideoFrameSender() {
        return (AgoraVideoFrameSender) make(AgoraVideoFrameSender.class, ShadowAgoraVideoFrameSender.class);
    }

    @Implementation
    protected AgoraVideoEncodedImageSender createVideoEncodedImageSender() {
        return (AgoraVideoEncodedImageSender) make(AgoraVideoEncodedImageSender.class, ShadowAgoraVideoEncodedImageSender.class);
    }

    @Implementation
    protected AgoraVideoRenderer createVideoRenderer() {
        return (AgoraVideoRenderer) make(AgoraVideoRenderer.class, ShadowAgoraVideoRenderer.class);
    }

    @Implementation
    protected AgoraMediaPlayerSource createMediaPlayerSource(int zorder) {
        return (AgoraMediaPlayerSource) make(AgoraMediaPlayerSource.class, ShadowAgoraMediaPlayerSource.class);
    }

    @Implementation
    protected AgoraMediaPacketSender createMediaPacketSender() {
        return (AgoraMediaPacketSender) make(AgoraMediaPacketSender.class, ShadowAgoraMediaPacketSender.class);
    }
}
