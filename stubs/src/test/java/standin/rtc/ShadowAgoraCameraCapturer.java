/*
 * Ready only once ShadowAgoraDeviceInfo.camera finds a camera for the given id or name;
 * getCaptureFormat returns a fresh copy of the stored format, or null if none was set.
 */
package standin.rtc;

import io.agora.rtc.*;

import org.robolectric.annotation.*;

/**
 * Stands in for the native camera capturer behind AgoraCameraCapturer: it opens a plugged stand-in
 * camera by id or name and keeps the capture format; it captures once a camera is open.
 */
@Implements(value = AgoraCameraCapturer.class, isInAndroidSdk = false)
public class ShadowAgoraCameraCapturer extends SourceShadow {
    private Object[] camera;
    private VideoFormat format;

    @Override
    boolean ready() {
        return null != camera;
    }

    private int open(String key, int at) {
        ShadowAgoraCameraCapturer capturer = self();
        Object[] found = null == capturer || null == key ? null : ShadowAgoraDeviceInfo.camera(key, at);
        if (null == found) {
            return RtcEngine.INVALID;
        }
        capturer.camera = found;
        return RtcEngine.OK;
    }

    @Implementation
    protected AgoraDeviceInfo createDeviceInfo() {
        return null == self() ? null : (AgoraDeviceInfo) RtcEngine.create(AgoraDeviceInfo.class, ShadowAgoraDeviceInfo.class).real;
    }

    @Implementation
    protected int initWithDeviceId(String deviceId) {
        return open(deviceId, 0);
    }

    @Implementation
    protected int initWithDeviceName(String deviceName) {
        return open(deviceName, 1);
    }

    @Implementation
    protected void setCaptureFormat(VideoFormat videoFormat) {
        ShadowAgoraCameraCapturer capturer = self();
        if (null != capturer && null != videoFormat) {
            capturer.format = videoFormat;
        }
    }

    @Implementation
    protected VideoFormat getCaptureFormat() {
        ShadowAgoraCameraCapturer capturer = self();
        VideoFormat f = null == capturer ? null : capturer.format;
        return null == f ? null : new VideoFormat(f.getWidth(), f.getHeight(), f.getFps());
    }
}
