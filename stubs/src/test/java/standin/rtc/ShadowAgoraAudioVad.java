package standin.rtc;

import static io.agora.rtc.Constants.VadState.*;

import io.agora.rtc.*;

import java.io.ByteArrayOutputStream;
import java.util.*;

import org.robolectric.annotation.*;

/**
 * Stands in for the native v1 voice activity detector behind AgoraAudioVad, judging 16-bit PCM by
 * its energy: a frame above rmsThr dBFS is active. Speech starts once the active share of the last
 * startRecognizeCount frames reaches activePercent (letting out those frames and up to
 * preStartRecognizeCount before them) and stops once the active share of the last
 * stopRecognizeCount frames falls to inactivePercent.
 */
@Implements(value = AgoraAudioVad.class, isInAndroidSdk = false)
public class ShadowAgoraAudioVad extends NativeShadow {
    private AgoraAudioVadConfig config;
    private final Deque<byte[]> frames = new ArrayDeque<>();
    private final Deque<Boolean> active = new ArrayDeque<>();
    private Constants.VadState state = NONE_SPEAKING;

    @Implementation
    protected long nativeInitialize(AgoraAudioVadConfig config) {
        this.config = config;
        return RtcEngine.put(this);
    }

    @Implementation
    protected void nativeDestroy(long cptr) {
        RtcEngine.free(cptr);
    }

    @Implementation
    protected VadProcessResult nativeProcessPcmFrame(byte[] data) {
        double energy = 0;
        for (int i = 0; i + 1 < data.length; i += 2) {
            double sample = (short) (data[i] & 0xff | data[i + 1] << 8) / 32768.0;
            energy += sample * sample;
        }
        active.addLast(10 * Math.log10(energy / Math.max(1, data.length / 2)) > config.getRmsThr());
        state = START_SPEAKING == state ? SPEAKING : STOP_SPEAKING == state ? NONE_SPEAKING : state;
        if (NONE_SPEAKING == state) {
            frames.addLast(data);
            int window = config.getStartRecognizeCount();
            trim(frames, config.getPreStartRecognizeCount() + window);
            if (trim(active, window) < config.getActivePercent()) {
                return new VadProcessResult(new byte[0], state);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frames.forEach(out::writeBytes);
            frames.clear();
            active.clear();
            state = START_SPEAKING;
            return new VadProcessResult(out.toByteArray(), state);
        }
        float share = trim(active, config.getStopRecognizeCount());
        if (share >= 0 && share <= config.getInactivePercent()) {
            active.clear();
            state = STOP_SPEAKING;
        }
        return new VadProcessResult(data, state);
    }

    /** Keeps the last size entries; for a full window of activity flags, gives its active share (else -1). */
    private static float trim(Deque<?> window, int size) {
        while (window.size() > size) {
            window.removeFirst();
        }
        return window.size() < size ? -1 : window.stream().filter(Boolean.TRUE::equals).count() / (float) size;
    }
}
