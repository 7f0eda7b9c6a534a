package standin;

import cn.priladex.avd.ErrorCode;
import cn.priladex.avd.FakeAudioCapturer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native external audio capturer behind FakeAudioCapturer: once enabled it runs
 * while this app has a microphone open in a room, and the frames the app feeds go out on it.
 */
@Implements(value = FakeAudioCapturer.class, isInAndroidSdk = false)
public class ShadowFakeAudioCapturer {
    private boolean enabled;

    @Implementation
    protected long nativeCreateAudioCapturer() {
        return ShadowAVDEngine.newHandle(FakeAudioCapturer.class);
    }

    @Implementation
    protected int nativeenable(boolean isenable) {
        enabled = isenable;
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected boolean nativeisRunning() {
        return !microphones().isEmpty();
    }

    /** The open microphones of this app's sessions, when enabled. */
    private List<ShadowMAudio> microphones() {
        List<ShadowMAudio> open = new ArrayList<>();
        for (String roomId : RoomServer.directory.keySet()) {
            ShadowRoom session = RoomServer.room(roomId).local;
            if (enabled && null != session) {
                session.each(ShadowMAudio.class, audio -> {
                    if (audio.isCapturing()) {
                        open.add(audio);
                    }
                });
            }
        }
        return open;
    }

    int feed(String format, byte[] frame) {
        List<ShadowMAudio> open = microphones();
        if (open.isEmpty()) {
            return ErrorCode.Err_Wrong_Status;
        }
        for (ShadowMAudio audio : open) {
            audio.captured(format, frame);
        }
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativeinputCapturedFrame(long channel, int sampleRate, int channels, byte[] audioBuffer,
            int lengthInByte) {
        if (null == audioBuffer || lengthInByte <= 0 || lengthInByte > audioBuffer.length || sampleRate <= 0
                || channels <= 0) {
            return ErrorCode.Err_Invalid_Arg;
        }
        return feed("pcm", Arrays.copyOf(audioBuffer, lengthInByte));
    }

    @Implementation
    protected int nativeinputAACFrame(long channel, int sampleRate, int channels, byte[] samples, int offset,
            int size) {
        if (null == samples || offset < 0 || size <= 0 || offset + size > samples.length || sampleRate <= 0
                || channels <= 0) {
            return ErrorCode.Err_Invalid_Arg;
        }
        return feed("aac", Arrays.copyOfRange(samples, offset, offset + size));
    }
}
