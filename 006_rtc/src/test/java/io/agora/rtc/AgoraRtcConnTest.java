package io.agora.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Connections: connect and leave, probe and information, data streams, encryption and parameters. */
@RunWith(RobolectricTestRunner.class)
public class AgoraRtcConnTest extends RtcFixture {
    @Test
    public void connectingMeetsTheChannelAndDisconnectingLeavesIt() {
        join("ann");
        Peer bob = join("bob");
        assertEquals(0, bob.conn.renewToken("token-2"));
        assertEquals(-2, bob.conn.renewToken(""));
        assertEquals(-5, bob.conn.connect("token", CHANNEL, "bob"));
        assertEquals(0, bob.conn.disconnect());
        assertEquals(-3, bob.conn.disconnect());
        assertEquals(List.of("ann: connected room-1 as ann reason 1", "bob: connected room-1 as bob reason 1",
                "ann: joined bob", "bob: joined ann", "bob: disconnected reason 5", "ann: left bob reason 0"), events);
    }

    @Test
    public void probeInformationAndStatisticsDescribeTheChannel() {
        Peer ann = join("ann");
        join("bob");
        List<LastmileProbeResult> results = new ArrayList<>();
        ann.conn.registerObserver(new DefaultRtcConnObserver() {
            @Override
            public void onLastmileProbeResult(AgoraRtcConn conn, LastmileProbeResult result) {
                results.add(result);
            }
        });
        assertEquals(0, ann.conn.startLastmileProbeTest(new LastmileProbeConfig(1, 0, 500_000, 800_000)));
        assertEquals(500_000, results.get(0).getUplinkAvailableBandwidth());
        assertEquals(0, results.get(0).getDownlinkAvailableBandwidth());

        RtcConnInfo info = ann.conn.getConnInfo();
        assertEquals(ann.conn.getConnId(), info.getId());
        assertEquals(3, info.getState());
        AccountInfo bob = ann.conn.getUserInfoByUserAccount("bob");
        assertEquals("bob", ann.conn.getUserInfoByUid(String.valueOf(bob.getUid())).getUserAccount());
        assertEquals(0, ann.conn.getUserInfo("bob").getHasAudio());
        assertNull(ann.conn.getUserInfo("zed"));
        assertEquals(2, ann.conn.getTransportStats().getUserCount());
    }

    @Test
    public void streamMessagesReachTheOtherUsersUpToTheGivenLength() {
        Peer ann = join("ann");
        join("bob");
        events.clear();
        Out<Integer> stream = new Out<>();
        assertEquals(0, ann.conn.createDataStream(stream, 1, 1));
        assertEquals(0, ann.conn.sendStreamMessage(stream.get(), "hello bob", 5));
        assertEquals(-2, ann.conn.sendStreamMessage(stream.get() + 1, "lost", 4));
        assertEquals(List.of("bob: message 1 from ann hello (5)"), events);
        assertEquals(5, ann.conn.getTransportStats().getTxBytes());
    }

    @Test
    public void onlyPeersWithTheSameKeyReadMessagesAndParametersComeBackTyped() {
        Peer ann = join("ann");
        Peer bob = join("bob");
        join("cid");
        events.clear();
        ann.conn.enableEncryption(1, new EncryptionConfig(1, "secret"));
        bob.conn.enableEncryption(1, new EncryptionConfig(1, "secret"));
        Out<Integer> stream = new Out<>();
        ann.conn.createDataStream(stream, 1, 1);
        ann.conn.sendStreamMessage(stream.get(), "hi", 2);
        assertEquals(List.of("bob: message 1 from ann hi (2)", "cid: error 120"), events);

        AgoraParameter parameter = ann.conn.getAgoraParameter();
        assertEquals(0, parameter.setParameters("{\"che.video.fps\": 15, \"rtc.dual_stream\": true, \"rtc.gain\": 1.5}"));
        assertEquals(0, parameter.setString("rtc.name", "ann"));
        Out value = new Out();
        parameter.getInt("che.video.fps", value);
        assertEquals(15, value.get());
        parameter.getBool("rtc.dual_stream", value);
        assertEquals(true, value.get());
        parameter.getNumber("rtc.gain", value);
        assertEquals(1.5, value.get());
        parameter.getString("rtc.name", value);
        assertEquals("ann", value.get());
        assertEquals(-2, parameter.getInt("rtc.name", value));
        assertEquals(-2, parameter.setParameters("{broken"));
    }
}
