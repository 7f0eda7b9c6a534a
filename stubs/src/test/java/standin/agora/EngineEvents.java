/*
 * Events reach the engine only when a test calls these methods, and on the caller's thread; the
 * native engine raises them by itself while a call runs.
 */
package standin.agora;

import io.agora.rtc.internal.RtcEngineImpl;
import io.agora.rtc.internal.RtcEngineMessage;

import java.lang.reflect.Method;

/**
 * Stand-in for the native client engine's media side (the engine library is not here): it sends
 * the events of a call (errors, first frames, video statistics, transport quality, call
 * statistics) to a Java engine the way native code does, through RtcEngineImpl.onEvent(int,
 * byte[]) with a record in RtcEngineMessage's format.
 */
public final class EngineEvents {
    public static final int ERROR = 101;
    public static final int START_CALL = 1002;
    public static final int TRANSPORT_QUALITY = 1101;
    public static final int RTC_STATS = 13010;
    public static final int FIRST_REMOTE_VIDEO_FRAME = 14002;
    public static final int LOCAL_VIDEO_STAT = 14003;
    public static final int REMOTE_VIDEO_STAT = 14004;
    public static final int FIRST_LOCAL_VIDEO_FRAME = 14005;

    private EngineEvents() {
    }

    public static void send(RtcEngineImpl engine, int eventId, RtcEngineMessage.Marshallable record) {
        try {
            Method onEvent = RtcEngineImpl.class.getDeclaredMethod("onEvent", int.class, byte[].class);
            onEvent.setAccessible(true);
            onEvent.invoke(engine, eventId, record.marshall());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void error(RtcEngineImpl engine, int err) {
        RtcEngineMessage.PError e = new RtcEngineMessage.PError();
        e.err = err;
        send(engine, ERROR, e);
    }

    public static void localVideoStat(RtcEngineImpl engine, int bitrate, int frameRate) {
        RtcEngineMessage.PLocalVideoStat s = new RtcEngineMessage.PLocalVideoStat();
        s.sentBitrate = bitrate;
        s.sentFrameRate = frameRate;
        send(engine, LOCAL_VIDEO_STAT, s);
    }

    public static void remoteVideoStat(RtcEngineImpl engine, int uid, int delay, int bitrate, int frameRate) {
        RtcEngineMessage.PRemoteVideoStat s = new RtcEngineMessage.PRemoteVideoStat();
        s.uid = uid;
        s.delay = delay;
        s.receivedBitrate = bitrate;
        s.receivedFrameRate = frameRate;
        send(engine, REMOTE_VIDEO_STAT, s);
    }

    public static void transportQuality(RtcEngineImpl engine, boolean audio, int uid, int delay, int lost) {
        RtcEngineMessage.PMediaResTransportQuality q = new RtcEngineMessage.PMediaResTransportQuality();
        q.isAudio = audio;
        q.peer_uid = uid;
        q.delay = (short) delay;
        q.lost = (short) lost;
        send(engine, TRANSPORT_QUALITY, q);
    }

    public static void rtcStats(RtcEngineImpl engine, int txBytes, int rxBytes, double cpuAppUsage) {
        RtcEngineMessage.PMediaResRtcStats s = new RtcEngineMessage.PMediaResRtcStats();
        s.txBytes = txBytes;
        s.rxBytes = rxBytes;
        s.cpuAppUsage = cpuAppUsage;
        send(engine, RTC_STATS, s);
    }
}
