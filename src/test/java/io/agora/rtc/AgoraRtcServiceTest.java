/*
 * Exercises the connection-id API with two separate AgoraRtcService instances that meet in one
 * channel through RtcEngine, which is reset before each test. Every handler writes "name: callback
 * args" lines into the one events list, so a single comparison checks the order of events across
 * both services. A service must be initialised before createConnection and joinChannel. The joined
 * helper does all three and enables automatic RDT, whose opening and closing show up as onRdtState
 * events. The tests cover media, control and RDT messages, RTM login and delivery, the licence
 * refusal, and calls with unknown ids.
 */
package io.agora.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import io.agora.rtc.AgoraRtcService.AudioFrameInfo;
import io.agora.rtc.AgoraRtcService.ChannelOptions;
import io.agora.rtc.AgoraRtcService.ConnectionInfo;
import io.agora.rtc.AgoraRtcService.RdtStatusInfo;
import io.agora.rtc.AgoraRtcService.RtcServiceOptions;
import io.agora.rtc.AgoraRtcService.VideoFrameInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.rtc.RtcEngine;

/** The connection-id API: two SDK instances meeting in a channel, RTM messages, the licence refusal, misuse. */
@RunWith(RobolectricTestRunner.class)
public class AgoraRtcServiceTest {
    /**
     * Both services' handlers share this list, so it holds the interleaved events of the whole
     * test.
     */
    private final List<String> events = new ArrayList<>();
    private final AgoraRtcService ann = new AgoraRtcService();
    private final AgoraRtcService bob = new AgoraRtcService();

    private <T> T handler(Class<T> type, String who) {
        // A fresh list takes the handed objects, which these tests never inspect.
        return RtcFixture.recorder(type, who, events, new ArrayList<>());
    }

    @Before
    public void reset() {
        // RtcEngine state is static and shared by both services, so it is cleared before each test
        // to start from an empty channel.
        RtcEngine.reset();
    }

    private int joined(AgoraRtcService service, String who) {
        assertEquals(0, service.init("app-id", handler(AgoraRtcEvents.class, who), new RtcServiceOptions()));
        int conn = service.createConnection();
        ChannelOptions options = new ChannelOptions();
        // With autoConnectRdt set, the RDT channel to each other user opens on join, which gives
        // the onRdtState lines ending in 1.
        options.autoConnectRdt = true;
        // Passing uid 0 lets the engine assign one: ann joins first and gets 1, bob gets 2, as the
        // expected events show.
        assertEquals(0, service.joinChannel(conn, "room", 0, "token", options));
        return conn;
    }

    @Test
    public void connectionsByIdExchangeMediaMessagesAndState() {
        int a = joined(ann, "ann");
        int b = joined(bob, "bob");
        assertEquals(List.of("ERR_INVALID_TOKEN", "stand-in 1.0"), List.of(ann.errToStr(-110), ann.getVersion()));
        assertEquals(0, ann.setLogLevel(AgoraRtcService.LogLevel.RTC_LOG_INFO));
        assertEquals(0, ann.configLog(AgoraRtcService.LogLevel.RTC_LOG_DEBUG, 1024));
        assertEquals(0, ann.renewToken(a, "token-2"));
        // The audio sent while muted is not delivered, so bob sees both mute changes but only one
        // onAudioData.
        ann.muteLocalAudio(a, true);
        ann.sendAudioData(a, "pcm".getBytes(), new AudioFrameInfo());
        ann.muteLocalAudio(a, false);
        ann.sendAudioData(a, "pcm".getBytes(), new AudioFrameInfo());
        // In the same way, bob's mute of uid 1's video drops the first frame, which leaves one
        // onVideoData.
        bob.muteRemoteVideo(b, 1, true);
        ann.sendVideoData(a, "h264".getBytes(), new VideoFrameInfo());
        bob.muteRemoteVideo(b, 1, false);
        ann.sendVideoData(a, "h264".getBytes(), new VideoFrameInfo());
        ann.requestVideoKeyFrame(a, 2, AgoraRtcService.VideoStreamType.VIDEO_STREAM_LOW);
        // The reported target bitrate of 2000000 is the last argument times 1000.
        ann.setBweParam(a, 5_000_000, 100, 2000);
        assertEquals(0, ann.setFecConfig(a, true, 2));
        ann.sendMediaCtrlMsg(a, 2, "ctl".getBytes());
        ann.sendRdtMsg(a, 2, AgoraRtcService.RdtStreamType.RDT_STREAM_DATA, "rdt".getBytes());
        RdtStatusInfo rdt = new RdtStatusInfo();
        ann.getRdtStatusInfo(a, 2, rdt);
        assertEquals(AgoraRtcService.RdtState.RDT_STATE_OPENED, rdt.state);
        assertEquals(0, ann.setParams("{\"rtc.log_size\": 1024}"));
        // setCloudProxy(7) is refused with -1 and adds no event.
        assertEquals(-1, ann.setCloudProxy(7));
        // A network change makes ann reconnect and rejoin, and bob does not see her leave.
        ann.notifyNetworkEvent(AgoraRtcService.NetworkEventType.NETWORK_EVENT_CHANGE);
        ConnectionInfo info = new ConnectionInfo();
        ann.getConnectionInfo(a, info);
        assertEquals(List.of(a, 1, "room"), List.of(info.connId, info.uid, info.channelName));
        // bob sees the leave as ann going offline and her RDT state closing to 0.
        ann.leaveChannel(a);
        assertEquals(0, ann.fini());
        assertEquals(List.of("ann: onJoinChannelSuccess 1 1 0", "bob: onJoinChannelSuccess 1 2 0",
                "ann: onUserJoined 1 2 -1", "bob: onUserJoined 1 1 -1", "ann: onRdtState 1 2 1", "bob: onRdtState 1 1 1",
                "bob: onUserMuteAudio 1 1 true", "bob: onUserMuteAudio 1 1 false", "bob: onAudioData 1 1 0 pcm",
                "bob: onVideoData 1 1 0 h264", "bob: onKeyFrameGenReq 1 1 1", "ann: onTargetBitrateChanged 1 2000000",
                "bob: onMediaCtrlMsg 1 1 ctl", "bob: onRdtMsg 1 1 1 rdt", "ann: onReconnecting 1",
                "ann: onRejoinChannelSuccess 1 1 0", "bob: onUserOffline 1 1 0", "bob: onRdtState 1 1 0"), events);
    }

    @Test
    public void rtmMessagesReachALoggedInPeerOnly() {
        joined(ann, "ann");
        joined(bob, "bob");
        events.clear();
        // Sending before loginRtm fails with -1 and records nothing.
        assertEquals(-1, ann.sendRtm("bob", "early".getBytes(), 1));
        ann.loginRtm("ann", "token", handler(AgoraRtmEvents.class, "ann rtm"));
        bob.loginRtm("bob", "token", handler(AgoraRtmEvents.class, "bob rtm"));
        ann.sendRtm("bob", "hello".getBytes(), 7);
        // zed never logged in, so message 8 reports result 2 while bob's message 7 reports 1, and
        // only bob gets onRtmData.
        ann.sendRtm("zed", "lost".getBytes(), 8);
        ann.logoutRtm();
        assertEquals(List.of("ann rtm: onRtmEvent ann 0 0", "bob rtm: onRtmEvent bob 0 0", "bob rtm: onRtmData ann hello",
                "ann rtm: onSendRtmDataResult bob 7 1", "ann rtm: onSendRtmDataResult zed 8 2", "ann rtm: onRtmEvent ann 2 0"), events);
    }

    @Test
    public void licenceIsNeverGrantedAndInitWithOneFails() {
        // No credential is generated and verification fails, so an init carrying a licence value
        // fails too and reports onLicenseValidationFailure.
        assertNull(ann.licenseGenCredential());
        assertNotEquals(0, ann.licenseVerify("credential", "licence"));
        RtcServiceOptions options = new RtcServiceOptions();
        options.licenseValue = "licence";
        assertNotEquals(0, ann.init("app-id", handler(AgoraRtcEvents.class, "ann"), options));
        // Because init failed, the service hands out the invalid connection id.
        assertEquals(AgoraRtcService.ConnectionIdSpecial.CONNECTION_ID_INVALID, ann.createConnection());
        assertEquals(List.of("ann: onLicenseValidationFailure 1 0"), events);
    }

    @Test
    public void unknownConnectionIdsAndNullOptionsAreRefused() {
        // Null options fail init with -1, but the service can still be initialised by joined
        // below.
        assertEquals(-1, ann.init("app-id", handler(AgoraRtcEvents.class, "ann"), null));
        int a = joined(ann, "ann");
        assertEquals(-1, ann.joinChannel(a + 1, "room", 0, "token", new ChannelOptions()));
        assertEquals(-1, ann.destroyConnection(a + 1));
        assertEquals(-1, ann.getConnectionInfo(a + 1, new ConnectionInfo()));
        assertEquals(-1, ann.sendAudioData(a + 1, "pcm".getBytes(), new AudioFrameInfo()));
        // ann is alone here, so asking uid 9 for a key frame is refused even on a valid
        // connection.
        assertEquals(-1, ann.requestVideoKeyFrame(a, 9, 0));
        assertEquals(0, ann.destroyConnection(a));
        // Once destroyed, the id is unknown, so leaving it fails.
        assertEquals(-1, ann.leaveChannel(a));
    }
}
