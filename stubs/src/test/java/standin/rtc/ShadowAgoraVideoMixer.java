package standin.rtc;

import io.agora.rtc.*;

import java.util.*;

import org.robolectric.annotation.*;

/**
 * Stands in for the native video mixer behind AgoraVideoMixer: on a canvas of the background
 * colour it draws the latest frame of each added track into its layout (higher zOrder on top),
 * and the mixed tracks made from it send the result.
 */
@Implements(value = AgoraVideoMixer.class, isInAndroidSdk = false)
public class ShadowAgoraVideoMixer extends SourceShadow {
    private final Map<String, LocalTrack> inputs = new HashMap<>();
    private final Map<String, MixerLayoutConfig> layouts = new HashMap<>();
    private final Map<String, Frame> latest = new HashMap<>();
    private int width;
    private int height;
    private int argb;

    @Override
    boolean ready() {
        return width > 0;
    }

    void update(LocalTrack track, Frame frame) {
        for (Map.Entry<String, LocalTrack> input : inputs.entrySet()) {
            if (input.getValue() == track) {
                latest.put(input.getKey(), frame);
            }
        }
        compose();
    }

    private void compose() {
        if (!ready()) {
            return;
        }
        Frame canvas = Frame.filled(width, height, argb);
        List<String> drawn = new ArrayList<>(layouts.keySet());
        drawn.sort(Comparator.comparingInt(uid -> layouts.get(uid).getZOrder()));
        for (String uid : drawn) {
            MixerLayoutConfig l = layouts.get(uid);
            if (latest.containsKey(uid)) {
                canvas.paste(latest.get(uid), l.getX(), l.getY(), l.getWidth(), l.getHeight());
            }
        }
        for (LocalTrack track : tracks) {
            track.pushFrame(canvas);
        }
    }

    @Implementation
    protected void addVideoTrack(String uid, AgoraVideoTrack videoTrack) {
        ShadowAgoraVideoMixer mixer = self();
        LocalTrack track = of(videoTrack, LocalTrack.class);
        if (null != mixer && null != uid && null != track && track != mixer.inputs.get(uid)) {
            mixer.inputs.put(uid, track);
            track.mixers.add(mixer);
        }
    }

    @Implementation
    protected void setStreamLayout(String uid, MixerLayoutConfig layoutConfig) {
        ShadowAgoraVideoMixer mixer = self();
        if (null != mixer && null != uid && null != layoutConfig) {
            mixer.layouts.put(uid, layoutConfig);
        }
    }

    @Implementation
    protected void setBackgroundColor(int width, int height, int index, int argb) {
        ShadowAgoraVideoMixer mixer = self();
        if (null != mixer && width > 0 && height > 0) {
            mixer.width = width;
            mixer.height = height;
            mixer.argb = argb;
        }
    }
}
