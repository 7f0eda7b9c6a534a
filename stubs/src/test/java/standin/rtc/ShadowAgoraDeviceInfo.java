package standin.rtc;

import io.agora.rtc.*;

import java.util.*;

import org.robolectric.annotation.*;

/**
 * Stands in for the native capture-device list behind AgoraDeviceInfo. The machine has no camera:
 * a test plugs stand-in cameras in with plugCamera, and the list reports them.
 */
@Implements(value = AgoraDeviceInfo.class, isInAndroidSdk = false)
public class ShadowAgoraDeviceInfo extends NativeShadow {
    static final List<Object[]> cameras = new ArrayList<>();

    /** Plugs in a stand-in camera with its id, name and capture formats. */
    public static void plugCamera(String id, String name, VideoFormat... formats) {
        cameras.add(new Object[] {id, name, formats});
    }

    static Object[] camera(String key, int at) {
        for (Object[] camera : cameras) {
            if (camera[at].equals(key)) {
                return camera;
            }
        }
        return null;
    }

    @Implementation
    protected int numberOfDevices() {
        return null == self() ? RtcEngine.INVALID : cameras.size();
    }

    @Implementation
    protected int getDeviceName(int index, Out<String> name, Out<String> device, Out<String> property) {
        if (null == self() || index < 0 || index >= cameras.size() || null == name || null == device) {
            return RtcEngine.INVALID;
        }
        name.set((String) cameras.get(index)[1]);
        device.set((String) cameras.get(index)[0]);
        return RtcEngine.OK;
    }

    @Implementation
    protected int numberOfCapabilities(String device) {
        Object[] camera = null == self() || null == device ? null : camera(device, 0);
        return null == camera ? RtcEngine.INVALID : ((VideoFormat[]) camera[2]).length;
    }

    @Implementation
    protected int getCapability(String device, int capability, Out<VideoFormat> format) {
        Object[] camera = null == self() || null == device ? null : camera(device, 0);
        VideoFormat[] formats = null == camera ? new VideoFormat[0] : (VideoFormat[]) camera[2];
        if (capability < 0 || capability >= formats.length || null == format) {
            return RtcEngine.INVALID;
        }
        format.set(formats[capability]);
        return RtcEngine.OK;
    }
}
