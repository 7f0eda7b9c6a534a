package standin.rtc;

import io.agora.rtc.AgoraRecordDevice;

import org.robolectric.annotation.*;

/**
 * Stands in for the native recording device behind AgoraRecordDevice: recording starts only after
 * it was initialised, and its tracks record while it does.
 */
@Implements(value = AgoraRecordDevice.class, isInAndroidSdk = false)
public class ShadowAgoraRecordDevice extends SourceShadow {
    private boolean initialised;
    private boolean recording;

    @Override
    boolean ready() {
        return recording;
    }

    @Implementation
    protected int audioDeviceInitRecording() {
        ShadowAgoraRecordDevice device = self();
        if (null == device) {
            return RtcEngine.INVALID;
        }
        device.initialised = true;
        return RtcEngine.OK;
    }

    @Implementation
    protected int startRecording() {
        ShadowAgoraRecordDevice device = self();
        if (null == device || !device.initialised) {
            return RtcEngine.NOT_READY;
        }
        device.recording = true;
        return RtcEngine.OK;
    }
}
