/*
 * Drives peers that RtcFixture joins to one channel and checks each connection's return codes
 * against the ordered callback lines recorded in events. Every join adds onConnected and
 * onUserJoined lines. Tests that care only about later callbacks clear the list after joining. The
 * tests cover token renewal and repeated connect or disconnect, the last-mile probe and user
 * lookups, the data-stream length limit, and what a shared encryption key and typed parameters do.
 */
package io.agora.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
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
        // Each misuse has its own code: an empty token is refused with -2, connecting a connection
        // that is already connected gives -5, and a second disconnect gives -3.
        assertEquals(0, bob.conn.renewToken("token-2"));
        assertEquals(-2, bob.conn.renewToken(""));
        assertEquals(-5, bob.conn.connect("token", CHANNEL, "bob"));
        assertEquals(0, bob.conn.unregisterObserver());
        assertEquals(0, bob.conn.disconnect());
        assertEquals(-3, bob.conn.disconnect());
        // The expected list holds no callback for bob after his observer is unregistered; only ann
        // hears him leave, with reason 0.
        assertEquals(List.of("ann: onConnected room-1 1", "bob: onConnected room-1 1", "ann: onUserJoined bob",
                "bob: onUserJoined ann", "ann: onUserLeft bob 0"), events);
    }

    @Test
    public void probeInformationAndStatisticsDescribeTheChannel() {
        Peer ann = join("ann");
        join("bob");
        assertEquals(0, ann.conn.startLastmileProbeTest(new LastmileProbeConfig(1, 0, 500_000, 800_000)));
        // The probe result reaches ann as a recorded callback; its uplink of 500_000 matches the
        // third config argument.
        LastmileProbeResult result = ann.remote(LastmileProbeResult.class, 0);
        assertEquals(List.of(1, 500_000, 0), List.of(result.getState(), result.getUplinkAvailableBandwidth(),
                result.getDownlinkAvailableBandwidth()));
        RtcConnInfo info = ann.conn.getConnInfo();
        // With two users in the channel, ann's connection reports state 3 under her own connection
        // id.
        assertEquals(List.of(ann.conn.getConnId(), 3), List.of(info.getId(), info.getState()));
        AccountInfo bob = ann.conn.getUserInfoByUserAccount("bob");
        // Looking bob up by account and then by the string form of his uid leads back to the same
        // account.
        assertEquals("bob", ann.conn.getUserInfoByUid(String.valueOf(bob.getUid())).getUserAccount());
        // bob publishes nothing, so hasAudio is 0, and an account nobody joined with gives null.
        assertEquals(0, ann.conn.getUserInfo("bob").getHasAudio());
        assertNull(ann.conn.getUserInfo("zed"));
        assertEquals(2, ann.conn.getTransportStats().getUserCount());
    }

    @Test
    public void streamMessagesReachTheOtherUsersUpToTheGivenLength() {
        Peer ann = join("ann");
        join("bob");
        // Clearing after both joins leaves only the stream callbacks in the list.
        events.clear();
        Out<Integer> stream = new Out<>();
        assertEquals(0, ann.conn.createDataStream(stream, 1, 1));
        // The length 5 cuts "hello bob" to "hello", which bob receives and which counts as the 5
        // transmitted bytes below; an id one past the created stream is refused with -2 and sends
        // nothing.
        assertEquals(0, ann.conn.sendStreamMessage(stream.get(), "hello bob", 5));
        assertEquals(-2, ann.conn.sendStreamMessage(stream.get() + 1, "lost", 4));
        assertEquals(List.of("bob: onStreamMessage ann 1 hello 5"), events);
        assertEquals(5, ann.conn.getTransportStats().getTxBytes());
    }

    @Test
    public void onlyPeersWithTheSameKeyReadMessagesAndParametersComeBackTyped() {
        Peer ann = join("ann");
        Peer bob = join("bob");
        // cid joins without the key, so it gets error 120 in place of the message, while bob, who
        // shares ann's mode and key, reads it.
        join("cid");
        events.clear();
        ann.conn.enableEncryption(1, new EncryptionConfig(1, "secret"));
        bob.conn.enableEncryption(1, new EncryptionConfig(1, "secret"));
        Out<Integer> stream = new Out<>();
        ann.conn.createDataStream(stream, 1, 1);
        ann.conn.sendStreamMessage(stream.get(), "hi", 2);
        assertEquals(List.of("bob: onStreamMessage ann 1 hi 2", "cid: onError 120 cannot decrypt data from ann"), events);

        AgoraParameter parameter = ann.conn.getAgoraParameter();
        // The JSON values keep their JSON types, so fps, dual_stream and gain come back as an int,
        // a boolean and a number.
        assertEquals(0, parameter.setParameters("{\"che.video.fps\": 15, \"rtc.dual_stream\": true, \"rtc.gain\": 1.5}"));
        assertEquals(0, parameter.setString("rtc.name", "ann"));
        parameter.setInt("rtc.fps", 24);
        parameter.setUint("rtc.bitrate", 800);
        parameter.setBool("rtc.audio", false);
        parameter.setNumber("rtc.volume", 0.5);
        Out[] values = {new Out(), new Out(), new Out(), new Out(), new Out(), new Out(), new Out(), new Out()};
        parameter.getInt("che.video.fps", values[0]);
        parameter.getBool("rtc.dual_stream", values[1]);
        parameter.getNumber("rtc.gain", values[2]);
        parameter.getString("rtc.name", values[3]);
        parameter.getInt("rtc.fps", values[4]);
        parameter.getUint("rtc.bitrate", values[5]);
        parameter.getBool("rtc.audio", values[6]);
        parameter.getNumber("rtc.volume", values[7]);
        // Each getter writes into its own Out, so comparing with a typed list checks both value
        // and type: 15 stays an Integer and 1.5 a Double, whether set through JSON or through a
        // typed setter.
        assertEquals(List.of(15, true, 1.5, "ann", 24, 800, false, 0.5), 
                Arrays.stream(values).map(Out::get).toList());
        // Reading a string key as an int, parsing malformed JSON and setting a malformed array
        // each fail with -2.
        assertEquals(-2, parameter.getInt("rtc.name", values[0]));
        assertEquals(-2, parameter.setParameters("{broken"));
        assertEquals(List.of(0, -2), List.of(parameter.setArray("rtc.codecs", "[\"h264\"]"),
                parameter.setArray("rtc.codecs", "[1")));
    }
}
