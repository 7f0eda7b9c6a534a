package standin;

import cn.priladex.avd.AVImporter;
import cn.priladex.avd.ErrorCode;
import cn.priladex.avd.FakeVideoCapturer;
import cn.priladex.avd.User;
import cn.priladex.avd.VideoRenderer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the native engine-less importer behind AVImporter: it joins a room of the
 * stand-in RoomServer as a member and publishes what the app inputs as that member's "audio"
 * and "video" streams.
 */
@Implements(value = AVImporter.class, isInAndroidSdk = false)
public class ShadowAVImporter {
    private static boolean engineWorking;
    /** The room member of each joined importer, by its native handle. */
    private static final Map<Long, RemotePeer> members = new HashMap<>();

    @RealObject
    private AVImporter importer;
    private Object listener;
    private RemotePeer member;
    private boolean audioEnabled = true;
    private boolean videoEnabled = true;

    static void reset() {
        engineWorking = false;
        members.clear();
    }

    /** The result comes later, from the engine's own thread once it is up. */
    @Implementation
    protected static int nativeinitEngine(AVImporter.EngineInitResultListener cb, String severuri,
            String appkey, String modulesdire) {
        engineWorking = true;
        cb.onEngineInitResult(ErrorCode.AVD_OK);
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected static int nativeuninitEngine() {
        engineWorking = false;
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected static boolean nativeisEngineWorking() {
        return engineWorking;
    }

    /** No importer without a working engine. */
    @Implementation
    protected static long nativeobtain(String roomId) {
        return engineWorking ? ShadowAVDEngine.newHandle(roomId) : 0;
    }

    /** A joined importer leaves its room. */
    @Implementation
    protected static void nativerelease(long handle) {
        RemotePeer member = members.remove(handle);
        if (null != member) {
            member.leave();
        }
        ShadowAVDEngine.freeHandle(handle);
    }

    @Implementation
    protected static long nativeCreateListener(AVImporter.Listener l) {
        return ShadowAVDEngine.newHandle(l);
    }

    @Implementation
    protected static void nativeFreeListener(long handle) {
        ShadowAVDEngine.freeHandle(handle);
    }

    @Implementation
    protected int nativesetListener(long handle) {
        listener = ShadowAVDEngine.fromHandle(handle);
        return ErrorCode.AVD_OK;
    }

    /** Joins as a member publishing an audio and a video stream; the result goes to onJoinResult. */
    @Implementation
    protected int nativejoin(User user) {
        if (null != member) {
            return ErrorCode.Err_Wrong_Status;
        }
        String roomId = importer.getRoomId();
        RemotePeer joining = new RemotePeer(roomId, user.getUserId());
        int result = RoomServer.join(roomId, ShadowAVDEngine.copy(user), null, joining);
        if (ErrorCode.AVD_OK == result) {
            member = joining;
            members.put(ReflectionHelpers.<Long>getField(importer, "nativeobj"), member);
            member.publish("audio", "audio");
            member.publish("video", "video");
        }
        ReflectionHelpers.callInstanceMethod(listener, "onJoinResult", ClassParameter.from(int.class, result));
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected boolean nativeisWorking() {
        return null != member;
    }

    @Implementation
    protected int nativeenableAudio(boolean enable) {
        audioEnabled = enable;
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativeenableVideo(boolean enable) {
        videoEnabled = enable;
        return ErrorCode.AVD_OK;
    }

    private int push(boolean enabled, String name, Object frame) {
        if (null == member) {
            return ErrorCode.Err_Wrong_Status;
        }
        if (enabled) {
            member.push(member.userId + "_" + name, frame);
        }
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativeinputPCMFrame(long tick, int samplerate, int channels, byte[] buf, int length) {
        if (null == buf || length > buf.length || samplerate <= 0 || channels <= 0) {
            return ErrorCode.Err_Invalid_Arg;
        }
        return push(audioEnabled, "audio", Arrays.copyOf(buf, length));
    }

    @Implementation
    protected int nativeinputAACFrame(long tick, int samplerate, int channels, byte[] buf, int offset, int length) {
        if (null == buf || offset < 0 || offset + length > buf.length) {
            return ErrorCode.Err_Invalid_Arg;
        }
        return push(audioEnabled, "audio", Arrays.copyOfRange(buf, offset, offset + length));
    }

    /** I420 frames are rendered as they are; other raw formats are not decoded by this stand-in. */
    @Implementation
    protected int nativeinputRAWFrame(long timestamp, int fourcc, int width, int height, byte[] buffer, int offset,
            int length, boolean orientation) {
        if (FakeVideoCapturer.FourccType.ft_I420.ordinal() != fourcc) {
            return ErrorCode.Err_Not_Implemented;
        }
        if (null == buffer || offset < 0 || offset + length > buffer.length || length < width * height * 3 / 2) {
            return ErrorCode.Err_Invalid_Arg;
        }
        VideoRenderer.I420Frame frame = new VideoRenderer.I420Frame(timestamp, width, height, 0,
                new int[] {width, width / 2, width / 2}, null);
        frame.copyFrom(Arrays.copyOfRange(buffer, offset, offset + length), 0);
        return push(videoEnabled, "video", frame);
    }

    @Implementation
    protected int nativeinput264Frame(long timestamp, int width, int height, byte[] buffer, int length) {
        if (null == buffer || length > buffer.length) {
            return ErrorCode.Err_Invalid_Arg;
        }
        return push(videoEnabled, "video", Arrays.copyOf(buffer, length));
    }
}
