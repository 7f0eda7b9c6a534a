/*
 * Drives RtcEngineXM by feeding it engine events through EngineEvents and records each XM callback
 * as one line in the events list. Whole lists are compared, so both the order and the number of
 * callbacks matter. The statistics test also reads getVoipStatsXM and checks it against the
 * objects handed to onUpdateSessionStats and onLeaveChannel. Each test builds its own engine, and
 * joined() makes every list start with "join room 5".
 */
package io.agora.rtc.xm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import io.agora.rtc.internal.RtcEngineMessage;
import io.agora.rtc.xm.IRtcEngineEventHandlerXM.RemoteMediaStats;
import io.agora.rtc.xm.IRtcEngineEventHandlerXM.RtcStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.agora.EngineEvents;

/** The XM engine: join, the engine's events as XM events, 5-second statistics, bitrate cap. */
@RunWith(RobolectricTestRunner.class)
public class RtcEngineXMTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each handler callback appends one formatted line here, so a callback that fires twice or out
     * of order fails the list comparison.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Keeps the object passed to onLeaveChannel, so it can be compared by identity with
     * assertSame.
     */
    private RtcStats leaveStats;
    /**
     * Keeps the object passed to onUpdateSessionStats, so it can be compared by identity with the
     * engine's own stats.
     */
    private RtcStats sessionStats;

    private final IRtcEngineEventHandlerXM handler = new IRtcEngineEventHandlerXM() {
        @Override public void onJoinChannelSuccess(String channel, int uid, int elapsed) { events.add("join " + channel + " " + uid); }
        @Override public void onMediaEngineStartCallSuccess() { events.add("call started"); }
        @Override public void onFirstLocalVideoFrame(int width, int height, int elapsed) { events.add("first local " + width + "x" + height); }
        @Override public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) { events.add("first remote " + uid + " " + width + "x" + height); }
        @Override public void onLocalVideoStat(int sentBitRate, int sentFrameRate) { events.add("local stat " + sentBitRate + " " + sentFrameRate); }
        @Override public void onRemoteVideoStat(int uid, int delay, int bitrate, int frameRate) { events.add("remote stat " + uid + " " + delay + " " + bitrate + " " + frameRate); }
        @Override public void onAudioTransportQuality(int uid, short delay, short lost) { events.add("audio quality " + uid + " " + delay + " " + lost); }
        @Override public void onVideoTransportQuality(int uid, short delay, short lost) { events.add("video quality " + uid + " " + delay + " " + lost); }
        @Override public void onError(int err) { events.add("error " + err); }
        @Override public void onErrorXM(int err) { events.add("errorXM " + err); }
        @Override public void onNetworkQualityXM(int quality) { events.add("quality " + quality); }
        @Override public void onUpdateSessionStats(RtcStats stats) { sessionStats = stats; }
        @Override public void onLeaveChannel(RtcStats stats) { leaveStats = stats; }
    };

    /**
     * Joins channel "room" as uid 5 with a null token and empty info and requires a 0 return. The
     * expected event lists show that the join callback arrives first.
     */
    private RtcEngineXM joined() {
        RtcEngineXM engine = new RtcEngineXM(context, "app-id", handler);
        assertEquals(0, engine.joinChannel(null, "room", "", 5));
        return engine;
    }

    @Test
    public void engineEventsReachTheXmHandler() {
        RtcEngineXM engine = joined();
        RtcEngineMessage.MediaCallParameters call = new RtcEngineMessage.MediaCallParameters();
        call.codec = "OPUS";
        EngineEvents.send(engine, EngineEvents.START_CALL, call);
        RtcEngineMessage.PFirstLocalVideoFrame local = new RtcEngineMessage.PFirstLocalVideoFrame();
        local.width = 640;
        local.height = 360;
        EngineEvents.send(engine, EngineEvents.FIRST_LOCAL_VIDEO_FRAME, local);
        RtcEngineMessage.PFirstRemoteVideoFrame remote = new RtcEngineMessage.PFirstRemoteVideoFrame();
        remote.uid = 7;
        remote.width = 320;
        remote.height = 240;
        EngineEvents.send(engine, EngineEvents.FIRST_REMOTE_VIDEO_FRAME, remote);
        EngineEvents.localVideoStat(engine, 500, 14);
        EngineEvents.remoteVideoStat(engine, 7, 40, 300, 10);
        // The expected list has no line for this uid 0 report, so a remote stat for uid 0 is not
        // passed on to the handler.
        EngineEvents.remoteVideoStat(engine, 0, 40, 300, 10);
        EngineEvents.transportQuality(engine, true, 7, 40, 2);
        EngineEvents.transportQuality(engine, false, 7, 61, 5);

        assertEquals(Arrays.asList("join room 5", "call started", "first local 640x360", "first remote 7 320x240",
                "local stat 500 14", "remote stat 7 40 300 10", "audio quality 7 40 2", "video quality 7 61 5"), events);
        // The codec from the START_CALL parameters is kept in the engine's statistics.
        assertEquals("OPUS", engine.getVoipStatsXM().codec);
    }

    @Test
    public void errorsReachOnErrorXmWithTheirCodeOncePerChannel() {
        RtcEngineXM engine = joined();
        // In the expected list, only the first 1003, 1018 and 1001 of a channel add an "errorXM"
        // line before "error". Repeats and 17 produce only "error". After leaving and rejoining,
        // 1003 gets its "errorXM" line again.
        for (int err : new int[] {1003, 1003, 1018, 1018, 1001, 17}) {
            EngineEvents.error(engine, err);
        }
        engine.leaveChannel();
        engine.joinChannel(null, "room", "", 5);
        EngineEvents.error(engine, 1003);

        assertEquals(Arrays.asList("join room 5", "errorXM 1003", "error 1003", "error 1003", "errorXM 1018", "error 1018",
                "error 1018", "errorXM 1001", "error 1001", "error 17", "join room 5", "errorXM 1003", "error 1003"), events);
    }

    @Test
    public void fiveSecondStatsNetworkQualityAndFinalStats() throws Exception {
        // Voice-call volume at its maximum and the speakerphone on are what later appear as
        // audioVolume 100 and audioRouting 3.
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
        audio.setSpeakerphoneOn(true);
        RtcEngineXM engine = joined();
        EngineEvents.localVideoStat(engine, 500, 14);
        EngineEvents.localVideoStat(engine, 520, 15);
        EngineEvents.remoteVideoStat(engine, 7, 40, 300, 10);
        EngineEvents.transportQuality(engine, true, 7, 40, 2);
        EngineEvents.transportQuality(engine, false, 7, 40, 3);
        EngineEvents.transportQuality(engine, false, 7, 61, 5);
        // Sends 1000 sent bytes, 2000 received bytes and 12.5 CPU. The loop below then waits up to
        // 10 seconds for the engine's own five-second timer to record a sample.
        EngineEvents.rtcStats(engine, 1000, 2000, 12.5);
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // The bytes list is read while holding the engine's monitor.
            synchronized (engine) {
                if (!engine.getVoipStatsXM().bytes.isEmpty()) {
                    break;
                }
            }
            Thread.sleep(100);
        }
        // Clears the list so that only the quality callback from the next rtcStats call is
        // checked.
        events.clear();
        EngineEvents.rtcStats(engine, 1500, 2500, 10);

        RtcStats stats = engine.getVoipStatsXM();
        assertSame(stats, sessionStats);
        assertEquals(Arrays.asList("quality 1"), events);
        // One sample of 1000 + 2000 = 3000 bytes, taken from the first rtcStats call.
        assertEquals(Arrays.asList(3000), stats.bytes);
        assertEquals(Arrays.asList(12.5), stats.cpuUsage);
        assertEquals(1, stats.localMediaStats.size());
        assertEquals(15, stats.localMediaStats.get(0).video.frameRate);
        // 510 is the mean of the two local bitrates, (500 + 520) / 2, while the frame rate is the
        // last one reported, 15.
        assertEquals(510, stats.localMediaStats.get(0).video.KBitRate);
        RemoteMediaStats remote = stats.remoteMediaStats.get(7).get(0);
        assertEquals(40, remote.audio.delay);
        assertEquals(2, remote.audio.lost);
        // Video delay is (40 + 61) / 2 = 50 with the fraction dropped, and loss is (3 + 5) / 2 =
        // 4. Audio had a single sample of 40 and 2.
        assertEquals(50, remote.video.delay);
        assertEquals(4, remote.video.lost);
        assertEquals(11, remote.video.frameRate);
        assertEquals(300, remote.video.KBitRate);
        assertEquals(100, stats.audioVolume);
        assertEquals(3, stats.audioRouting);

        // eight samples of a stalled local video, each ticked as the timer does
        for (int i = 0; i < 8; i++) {
            EngineEvents.localVideoStat(engine, 0, 0);
            // Calls the private onTimer directly, so each stalled sample is taken without waiting
            // five seconds.
            ReflectionHelpers.callInstanceMethod(engine, "onTimer");
        }
        events.clear();
        EngineEvents.rtcStats(engine, 0, 0, 0);
        // After eight zero-rate samples, zero-byte statistics report quality 4, where the healthy
        // sample earlier gave 1.
        assertEquals(Arrays.asList("quality 4"), events);

        assertEquals(0, engine.leaveChannel());
        // Leaving hands the same statistics object to onLeaveChannel.
        assertSame(stats, leaveStats);
    }

    @Test
    public void bitrateCapTakesOnlyTheListedRates() {
        RtcEngineXM engine = new RtcEngineXM(context, "app-id", handler);
        // The default cap is 540000. 270000 is accepted, while 300000 returns -2 and leaves the
        // previous value in place.
        assertEquals("540000", engine.getParameter("rtc.video.bitrate_limit", null));
        assertEquals(0, engine.setVideoBitrateLimitation(270000));
        assertEquals("270000", engine.getParameter("rtc.video.bitrate_limit", null));
        assertEquals(-2, engine.setVideoBitrateLimitation(300000));
        assertEquals("270000", engine.getParameter("rtc.video.bitrate_limit", null));
    }
}
