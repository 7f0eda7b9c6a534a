package io.agora.rtc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;

import standin.rtc.RtcEngine;

/**
 * What the connection API tests share: an initialised service and its node factory, users that
 * connect to one channel, and the events their observers receive, as lines "user: event".
 */
abstract class RtcFixture {
    static final String CHANNEL = "room-1";
    final List<String> events = new ArrayList<>();
    AgoraService service;
    AgoraMediaNodeFactory factory;

    @Before
    public void startService() {
        RtcEngine.reset();
        service = new AgoraService();
        assertEquals(0, service.initialize(new AgoraServiceConfig(1, 1, 1, null, "app-id", 1, 1, 0, 1)));
        factory = service.createMediaNodeFactory();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A user of the channel: its connection and local user, observed, and the remote tracks it got. */
    final class Peer {
        final String id;
        final AgoraRtcConn conn;
        final AgoraLocalUser user;
        final List<AgoraRemoteAudioTrack> audio = new ArrayList<>();
        final List<AgoraRemoteVideoTrack> video = new ArrayList<>();

        Peer(String id, RtcConnConfig config) {
            this.id = id;
            conn = service.agoraRtcConnCreate(config);
            user = conn.getLocalUser();
            conn.registerObserver(new ConnEvents(id));
            user.registerObserver(new UserEvents(this));
        }

        Peer connect() {
            assertEquals(0, conn.connect("token", CHANNEL, id));
            return this;
        }
    }

    /** A broadcaster subscribing to everything, connected. */
    Peer join(String id) {
        return new Peer(id, new RtcConnConfig(1, 1, 1)).connect();
    }

    /** count samples of 16-bit mono PCM, all of one value. */
    static byte[] pcm(int count, int value) {
        ByteBuffer out = ByteBuffer.allocate(count * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) {
            out.putShort((short) value);
        }
        return out.array();
    }

    /** An I420 frame of one luma value (chroma 128). */
    static ExternalVideoFrame i420(int width, int height, int luma) {
        byte[] data = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(data, 0, width * height, (byte) luma);
        java.util.Arrays.fill(data, width * height, data.length, (byte) 128);
        return new ExternalVideoFrame(1, ByteBuffer.wrap(data), width, height, 0, 40);
    }

    static int luma(VideoFrame frame, int x, int y) {
        return frame.getYBuffer().get(y * frame.getYStride() + x) & 0xff;
    }

    class ConnEvents extends DefaultRtcConnObserver {
        final String id;

        ConnEvents(String id) {
            this.id = id;
        }

        @Override
        public void onConnected(AgoraRtcConn conn, RtcConnInfo info, int reason) {
            events.add(id + ": connected " + info.getChannelId() + " as " + info.getLocalUserId() + " reason " + reason);
        }

        @Override
        public void onDisconnected(AgoraRtcConn conn, RtcConnInfo info, int reason) {
            events.add(id + ": disconnected reason " + reason);
        }

        @Override
        public void onUserJoined(AgoraRtcConn conn, String userId) {
            events.add(id + ": joined " + userId);
        }

        @Override
        public void onUserLeft(AgoraRtcConn conn, String userId, int reason) {
            events.add(id + ": left " + userId + " reason " + reason);
        }

        @Override
        public void onChangeRoleSuccess(AgoraRtcConn conn, int oldRole, int newRole) {
            events.add(id + ": role " + oldRole + " -> " + newRole);
        }

        @Override
        public void onChangeRoleFailure(AgoraRtcConn conn) {
            events.add(id + ": role refused");
        }

        @Override
        public void onStreamMessage(AgoraRtcConn conn, String userId, int streamId, String data, int length) {
            events.add(id + ": message " + streamId + " from " + userId + " " + data + " (" + length + ")");
        }

        @Override
        public void onError(AgoraRtcConn conn, int error, String msg) {
            events.add(id + ": error " + error);
        }

        @Override
        public void onTransportStats(AgoraRtcConn conn, RtcStats stats) {
            events.add(id + ": transport sent " + stats.getTxBytes() + " received " + stats.getRxBytes());
        }
    }

    class UserEvents extends DefaultLocalUserObserver {
        final Peer peer;
        final String id;

        UserEvents(Peer peer) {
            this.peer = peer;
            id = peer.id;
        }

        @Override
        public void onAudioTrackPublishSuccess(AgoraLocalUser user, AgoraLocalAudioTrack track) {
            events.add(id + ": audio published");
        }

        @Override
        public void onAudioTrackPublicationFailure(AgoraLocalUser user, AgoraLocalAudioTrack track, int errorCode) {
            events.add(id + ": audio refused " + errorCode);
        }

        @Override
        public void onVideoTrackPublishSuccess(AgoraLocalUser user, AgoraLocalVideoTrack track) {
            events.add(id + ": video published");
        }

        @Override
        public void onLocalAudioTrackStateChanged(AgoraLocalUser user, AgoraLocalAudioTrack track, int state, int errorCode) {
            events.add(id + ": local audio state " + state + " error " + errorCode);
        }

        @Override
        public void onLocalVideoTrackStateChanged(AgoraLocalUser user, AgoraLocalVideoTrack track, int state, int errorCode) {
            events.add(id + ": local video state " + state + " error " + errorCode);
        }

        @Override
        public void onUserAudioTrackSubscribed(AgoraLocalUser user, String userId, AgoraRemoteAudioTrack track) {
            events.add(id + ": audio of " + userId);
            peer.audio.add(track);
        }

        @Override
        public void onUserVideoTrackSubscribed(AgoraLocalUser user, String userId, VideoTrackInfo info, AgoraRemoteVideoTrack track) {
            events.add(id + ": video of " + userId + " codec " + info.getCodecType());
            peer.video.add(track);
        }

        @Override
        public void onUserAudioTrackStateChanged(AgoraLocalUser user, String userId, AgoraRemoteAudioTrack track, int state, int reason, int elapsed) {
            events.add(id + ": audio of " + userId + " state " + state + " reason " + reason);
        }

        @Override
        public void onUserVideoTrackStateChanged(AgoraLocalUser user, String userId, AgoraRemoteVideoTrack track, int state, int reason, int elapsed) {
            events.add(id + ": video of " + userId + " state " + state);
        }

        @Override
        public void onIntraRequestReceived(AgoraLocalUser user) {
            events.add(id + ": key frame requested");
        }
    }
}
