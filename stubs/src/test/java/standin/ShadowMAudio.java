package standin;

import cn.priladex.avd.Device;
import cn.priladex.avd.ErrorCode;
import cn.priladex.avd.MAudio;
import cn.priladex.avd.NetworkStats;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the native audio module of a room: this app's microphone is a stream on the
 * stand-in RoomServer that FakeAudioCapturer feeds; the other members' microphone streams are
 * heard, mixed (16 kHz mono, 16-bit) and measured. It answers through the listeners the Java code
 * hands it.
 */
@Implements(value = MAudio.class, isInAndroidSdk = false)
public class ShadowMAudio implements RoomServer.StreamWatcher {
    private static final int MIX_RATE = 16000;

    @RealObject
    private MAudio audio;
    private RoomServer.Stream microphone;
    private boolean microphoneMuted;
    private boolean speakerMuted;
    private boolean monitoring;
    private MAudio.MixerDataListener mixer;
    private boolean mixerStarted;
    private long mixedSamples;
    private final Map<RoomServer.Stream, Consumer<Object>> heard = new HashMap<>();
    private final Map<String, byte[]> pending = new LinkedHashMap<>();
    private final Map<String, Integer> levels = new LinkedHashMap<>();
    private int inputLevel;
    private int outputLevel;
    private String codec = "";
    private long since;
    private long bitsSent;
    private long bitsReceived;

    private ShadowRoom session() {
        return ShadowRoom.of(audio.getRoom());
    }

    private void tell(Consumer<MAudio.Listener> call) {
        session().each(MAudio.Listener.class, call);
    }

    /** The 16-bit little-endian sample at byte i; 0 past the end. */
    private static int sample(byte[] pcm, int i) {
        return i + 1 < pcm.length ? (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)) : 0;
    }

    /** The level (0-10) of PCM: its peak against full scale. */
    private static int level(byte[] pcm) {
        int peak = 0;
        for (int i = 0; i < pcm.length; i += 2) {
            peak = Math.max(peak, Math.abs(sample(pcm, i)));
        }
        return Math.min(10, peak * 10 / 32767);
    }

    /** From now on the other members' microphones are heard. */
    @Implementation
    protected long nativeCreateListener(MAudio.Listener listener) {
        session().addModuleListener(listener);
        session().addModuleListener(this);
        return ShadowAVDEngine.newHandle(listener);
    }

    @Implementation
    protected void nativeFreeListener(long handle) {
        session().removeModuleListener(ShadowAVDEngine.fromHandle(handle));
        session().removeModuleListener(this);
        for (Map.Entry<RoomServer.Stream, Consumer<Object>> entry : heard.entrySet()) {
            entry.getKey().sinks.remove(entry.getValue());
        }
        heard.clear();
        ShadowAVDEngine.freeHandle(handle);
    }

    /** A member's microphone came or went: subscribe to it or drop it, and tell the listener. */
    @Override
    public void changed(RoomServer.Stream stream, boolean published) {
        if (!"audio".equals(stream.kind)) {
            return;
        }
        if (published) {
            Consumer<Object> sink = frame -> hear(stream.deviceId, (byte[]) frame);
            heard.put(stream, sink);
            stream.sinks.add(sink);
        } else {
            stream.sinks.remove(heard.remove(stream));
            pending.remove(stream.deviceId);
            levels.remove(stream.deviceId);
        }
        // A microphone that is no longer published is back to ready, as the conference manager reads it.
        Device.DeviceStatus status = published ? Device.DeviceStatus.published : Device.DeviceStatus.ready;
        tell(l -> l.onMicrophoneStatusNotify(status, stream.deviceId));
    }

    /** A frame mixes once every heard stream has one, or when a stream sends its next frame first. */
    private void hear(String deviceId, byte[] pcm) {
        bitsReceived += 8L * pcm.length;
        levels.put(deviceId, level(pcm));
        if (pending.containsKey(deviceId)) {
            mix();
        }
        pending.put(deviceId, pcm);
        if (pending.size() == heard.size()) {
            mix();
        }
        notifyLevels();
    }

    private void mix() {
        int length = 0;
        for (byte[] frame : pending.values()) {
            length = Math.max(length, frame.length & ~1);
        }
        byte[] mixed = new byte[length];
        for (int i = 0; i < length; i += 2) {
            int sum = 0;
            for (byte[] frame : pending.values()) {
                sum += sample(frame, i);
            }
            sum = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum));
            mixed[i] = (byte) sum;
            mixed[i + 1] = (byte) (sum >> 8);
        }
        pending.clear();
        outputLevel = level(mixed);
        if (null != mixer) {
            if (!mixerStarted) {
                mixerStarted = true;
                mixer.onAudioParam(MIX_RATE, 1);
            }
            mixer.onAudioData(mixedSamples * 1000 / MIX_RATE, mixed, mixed.length);
        }
        mixedSamples += length / 2;
    }

    private void notifyLevels() {
        if (!monitoring) {
            return;
        }
        MAudio.AudioInfo info = ReflectionHelpers.callConstructor(MAudio.AudioInfo.class,
                ClassParameter.from(HashMap.class, new HashMap<>(levels)),
                ClassParameter.from(int.class, inputLevel), ClassParameter.from(int.class, outputLevel));
        tell(l -> l.onAudioLevelMonitorNotify(info));
    }

    boolean isCapturing() {
        return null != microphone;
    }

    /** A frame from FakeAudioCapturer, "pcm" or "aac": sent on the microphone unless it is muted. */
    void captured(String format, byte[] frame) {
        if (microphoneMuted) {
            return;
        }
        codec = format;
        bitsSent += 8L * frame.length;
        if ("pcm".equals(format)) {
            inputLevel = level(frame);
        }
        microphone.push(frame);
        RoomServer.toOthers(session().roomId(), session().selfId(),
                format + " " + microphone.deviceId + " " + frame.length + " bytes", s -> { });
        notifyLevels();
    }

    /** The audio sent and heard since the microphone opened; null while it is closed. */
    NetworkStats.MediaStats stats() {
        if (null == microphone) {
            return null;
        }
        long seconds = Math.max(1, (SystemClock.elapsedRealtime() - since) / 1000);
        return new NetworkStats.MediaStats((int) (bitsReceived / seconds), (int) (bitsSent / seconds), 0, "audio",
                codec, inputLevel, outputLevel, 0, 0, 0);
    }

    /** Publishes the microphone stream, userId_mic. */
    @Implementation
    protected int nativeopenMicrophone() {
        ShadowRoom session = session();
        if (null == session.self() || null != microphone) {
            return ErrorCode.Err_Wrong_Status;
        }
        RoomServer.Stream stream = new RoomServer.Stream(session.selfId() + "_mic", session.selfId(), "audio");
        microphone = stream;
        since = SystemClock.elapsedRealtime();
        bitsSent = 0;
        bitsReceived = 0;
        RoomServer.publish(session.roomId(), stream);
        tell(l -> l.onOpenMicrophoneResult(ErrorCode.AVD_OK));
        tell(l -> l.onMicrophoneStatusNotify(Device.DeviceStatus.published, stream.deviceId));
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativecloseMicrophone() {
        if (null == microphone) {
            return ErrorCode.Err_Wrong_Status;
        }
        String deviceId = microphone.deviceId;
        microphone = null;
        RoomServer.unpublish(session().roomId(), deviceId);
        tell(l -> l.onCloseMicrophoneResult(ErrorCode.AVD_OK));
        tell(l -> l.onMicrophoneStatusNotify(Device.DeviceStatus.closed, deviceId));
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected Device.DeviceStatus nativegetMicrophoneStatus() {
        return null == microphone ? Device.DeviceStatus.closed : Device.DeviceStatus.published;
    }

    @Implementation
    protected int nativemuteMicrophone() {
        microphoneMuted = true;
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativeunmuteMicrophone() {
        microphoneMuted = false;
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected boolean nativeismuteMicrophone() {
        return microphoneMuted;
    }

    @Implementation
    protected int nativemuteSpeaker() {
        speakerMuted = true;
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativeunmuteSpeaker() {
        speakerMuted = false;
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected boolean nativeismuteSpeaker() {
        return speakerMuted;
    }

    @Implementation
    protected int nativemonitorAudioLevel() {
        monitoring = true;
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativeunmonitorAudioLevel() {
        monitoring = false;
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected boolean nativeismonitorAudioLevel() {
        return monitoring;
    }

    /** published when the user has a microphone stream; disabled for one not in the room. */
    @Implementation
    protected Device.DeviceStatus nativegetRemoteMicrophoneStatus(String userId) {
        RoomServer.Live live = RoomServer.room(session().roomId());
        if (null == live || !live.users.containsKey(userId)) {
            return Device.DeviceStatus.disabled;
        }
        for (RoomServer.Stream stream : live.streams.values()) {
            if (stream.ownerId.equals(userId) && "audio".equals(stream.kind)) {
                return Device.DeviceStatus.published;
            }
        }
        return Device.DeviceStatus.unpublished;
    }

    @Implementation
    protected int nativeremotecmdOpenMicrophone(String userId) {
        return command("open", userId);
    }

    @Implementation
    protected int nativeremotecmdCloseMicrophone(String userId) {
        return command("close", userId);
    }

    private int command(String what, String userId) {
        if (null == session().self()) {
            return ErrorCode.Err_Wrong_Status;
        }
        return RoomServer.toOne(session().roomId(), userId, what + " microphone by " + session().selfId(), s -> { });
    }

    /** Handle 0 detaches the mixer; else the handle must be a listener the Java code created. */
    @Implementation
    protected int nativesetMixerDataListener(long handle) {
        Object found = ShadowAVDEngine.fromHandle(handle);
        if (0 != handle && !(found instanceof MAudio.MixerDataListener)) {
            return ErrorCode.Err_Invalid_Arg;
        }
        mixer = (MAudio.MixerDataListener) found;
        mixerStarted = false;
        return ErrorCode.AVD_OK;
    }
}
