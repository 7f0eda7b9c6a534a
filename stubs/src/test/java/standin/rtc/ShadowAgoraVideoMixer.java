/*
 * Mixing is done in Java on the caller's thread rather than natively as in the Agora SDK. A new
 * mixed frame is built only when an input track delivers a frame or refresh is called.
 */
package standin.rtc;

import io.agora.rtc.*;

import java.util.*;

import org.robolectric.annotation.*;

/**
 * Stands in for the native video mixer behind AgoraVideoMixer: on a canvas of the background
 * colour or image it draws the latest frame of each added track, and each added image (an image
 * source's id is its file's path), into its layout (higher zOrder on top), turns the result by the
 * rotation (0 to 3 quarter turns clockwise), and the mixed tracks made from it send it on each new
 * frame or refresh.
 */
@Implements(value = AgoraVideoMixer.class, isInAndroidSdk = false)
public class ShadowAgoraVideoMixer extends SourceShadow {
    private final Map<String, LocalTrack> inputs = new HashMap<>();
    private final Map<String, MixerLayoutConfig> layouts = new HashMap<>();
    private final Map<String, Frame> latest = new HashMap<>();
    private int width;
    private int height;
    private int argb;
    private Frame background;
    private int rotation;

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
        if (null != background) {
            canvas.paste(background, 0, 0, width, height);
        }
        List<String> drawn = new ArrayList<>(layouts.keySet());
        drawn.sort(Comparator.comparingInt(uid -> layouts.get(uid).getZOrder()));
        for (String uid : drawn) {
            MixerLayoutConfig l = layouts.get(uid);
            if (latest.containsKey(uid)) {
                canvas.paste(latest.get(uid), l.getX(), l.getY(), l.getWidth(), l.getHeight());
            }
        }
        Frame turned = canvas.turned(rotation, false);
        for (LocalTrack track : tracks) {
            track.pushFrame(turned);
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
    protected void removeVideoTrack(String uid, AgoraVideoTrack videoTrack) {
        ShadowAgoraVideoMixer mixer = self();
        LocalTrack track = of(videoTrack, LocalTrack.class);
        if (null != mixer && null != track && mixer.inputs.remove(uid, track)) {
            mixer.latest.remove(uid);
            if (!mixer.inputs.containsValue(track)) {
                track.mixers.remove(mixer);
            }
        }
    }

    @Implementation
    protected void addImageSource(String uid, MixerLayoutConfig layoutConfig, int index) {
        ShadowAgoraVideoMixer mixer = self();
        Frame image = Frame.image(uid);
        if (null != mixer && null != image && null != layoutConfig) {
            mixer.latest.put(uid, image);
            mixer.layouts.put(uid, layoutConfig);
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
    protected void delStreamLayout(String uid) {
        ShadowAgoraVideoMixer mixer = self();
        if (null != mixer) {
            mixer.layouts.remove(uid);
        }
    }

    @Implementation
    protected void setBackgroundColor(int width, int height, int index, int argb) {
        ShadowAgoraVideoMixer mixer = self();
        if (null != mixer && width > 0 && height > 0) {
            mixer.width = width;
            mixer.height = height;
            mixer.argb = argb;
            mixer.background = null;
        }
    }

    @Implementation
    protected void setBackgroundUrl(int width, int height, int index, String imagePath) {
        ShadowAgoraVideoMixer mixer = self();
        Frame image = Frame.image(imagePath);
        if (null != mixer && width > 0 && height > 0 && null != image) {
            mixer.width = width;
            mixer.height = height;
            mixer.background = image;
        }
    }

    @Implementation
    protected void setRotation(byte rotation) {
        ShadowAgoraVideoMixer mixer = self();
        if (null != mixer && rotation >= 0 && rotation <= 3) {
            mixer.rotation = rotation;
        }
    }

    @Implementation
    protected void refresh() {
        ShadowAgoraVideoMixer mixer = self();
        if (null != mixer) {
            mixer.compose();
        }
    }
}
