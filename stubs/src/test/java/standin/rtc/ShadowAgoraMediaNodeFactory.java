package standin.rtc;

import io.agora.rtc.AgoraAudioEncodedFrameSender;
import io.agora.rtc.AgoraAudioPcmDataSender;
import io.agora.rtc.AgoraCameraCapturer;
import io.agora.rtc.AgoraMediaNodeFactory;
import io.agora.rtc.AgoraMediaPacketSender;
import io.agora.rtc.AgoraMediaPlayerSource;
import io.agora.rtc.AgoraScreenCapturer;
import io.agora.rtc.AgoraVideoEncodedImageSender;
import io.agora.rtc.AgoraVideoFrameSender;
import io.agora.rtc.AgoraVideoMixer;
import io.agora.rtc.AgoraVideoRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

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
