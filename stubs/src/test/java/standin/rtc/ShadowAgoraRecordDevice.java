package standin.rtc;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import io.agora.rtc.*;

import org.robolectric.annotation.*;

/**
 * Stands in for the native recording device behind AgoraRecordDevice. Its device is Android's
 * microphone (AudioRecord): recording starts only after it was initialised, and while it records
 * it reads 10 ms of 16 kHz mono PCM every 10 ms (on the main looper), hands the frame to the
 * IAudioFrameObserver field it sets on register and sends it through its tracks.
 */
@Implements(value = AgoraRecordDevice.class, isInAndroidSdk = false)
public class ShadowAgoraRecordDevice extends SourceShadow {
    private static final int RATE = 16000, FRAME_MS = 10, FRAME_BYTES = RATE / 1000 * FRAME_MS * 2;
    private boolean initialised;
    private AudioRecord microphone;
    private int run;

    @Override
    boolean ready() {
        return null != microphone;
    }

    private void record(int run) {
        if (run != this.run) {
            return;
        }
        byte[] pcm = new byte[FRAME_BYTES];
        if (microphone.read(pcm, 0, pcm.length) == pcm.length) {
            IAudioFrameObserver observer = RtcEngine.field(real, "_AudioFrameObserver");
            if (null != observer) {
                observer.onRecordAudioFrame(null, ShadowAgoraLocalUser.frame(pcm, 1, RATE));
            }
            for (LocalTrack track : tracks) {
                ((ShadowAgoraLocalAudioTrack) track).pushPcm(pcm, pcm.length, 1, RATE);
            }
        }
        RtcEngine.later(FRAME_MS, () -> record(run));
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
        if (null == device.microphone) {
            device.microphone = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(FRAME_BYTES, AudioRecord.getMinBufferSize(RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
            device.microphone.startRecording();
            int run = ++device.run;
            RtcEngine.later(FRAME_MS, () -> device.record(run));
        }
        return RtcEngine.OK;
    }

    @Implementation
    protected int stopRecording() {
        ShadowAgoraRecordDevice device = self();
        if (null == device || null == device.microphone) {
            return RtcEngine.NOT_READY;
        }
        device.run++;
        device.microphone.stop();
        device.microphone.release();
        device.microphone = null;
        return RtcEngine.OK;
    }

    @Implementation
    protected int registerAudioFrameObserver(IAudioFrameObserver observer) {
        return null == observer ? RtcEngine.INVALID : register("_AudioFrameObserver", observer);
    }

    @Implementation
    protected int unregisterAudioFrameObserver(IAudioFrameObserver observer) {
        return null == observer ? RtcEngine.INVALID : unregister("_AudioFrameObserver", observer);
    }
}
