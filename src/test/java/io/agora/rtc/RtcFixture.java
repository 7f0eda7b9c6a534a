package io.agora.rtc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;

import standin.rtc.RtcEngine;

/**
 * What the connection API tests share: an initialised service and its node factory, users that
 * connect to one channel, and the calls their observers receive, as lines "user: method values".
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

    /**
     * An observer of the given interface that writes each call to events with its plain values
     * (a connection info as its channel), and keeps the objects handed to it.
     */
    static <T> T recorder(Class<T> type, String who, List<String> events, List<Object> handed) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            StringBuilder line = new StringBuilder(who + ": " + method.getName());
            for (Object arg : args) {
                handed.add(arg);
                Object shown = arg instanceof RtcConnInfo ? ((RtcConnInfo) arg).getChannelId()
                        : arg instanceof byte[] ? new String((byte[]) arg) : arg;
                if (shown instanceof String || shown instanceof Number || shown instanceof Boolean) {
                    line.append(' ').append(shown);
                }
            }
            events.add(line.toString());
            return int.class == method.getReturnType() ? 0 : null;
        }));
    }

    /** A user of the channel: its connection and local user, both observed. */
    final class Peer {
        final String id;
        final AgoraRtcConn conn;
        final AgoraLocalUser user;
        final List<Object> handed = new ArrayList<>();

        Peer(String id, RtcConnConfig config) {
            this.id = id;
            conn = service.agoraRtcConnCreate(config);
            user = conn.getLocalUser();
            conn.registerObserver(recorder(IRtcConnObserver.class, id, events, handed));
            user.registerObserver(recorder(ILocalUserObserver.class, id, events, handed));
        }

        Peer connect() {
            assertEquals(0, conn.connect("token", CHANNEL, id));
            return this;
        }

        /** The index-th remote track of the given type this user was handed. */
        <T> T remote(Class<T> type, int index) {
            return type.cast(handed.stream().filter(type::isInstance).skip(index).findFirst().get());
        }
    }

    /** A broadcaster subscribing to everything, connected. */
    Peer join(String id) {
        return new Peer(id, new RtcConnConfig(1, 1, 1)).connect();
    }

    <T> T enabled(T track) {
        if (track instanceof AgoraLocalAudioTrack) {
            ((AgoraLocalAudioTrack) track).setEnabled(1);
        } else {
            ((AgoraLocalVideoTrack) track).setEnabled(1);
        }
        return track;
    }

    /** count samples of 16-bit mono PCM, all of one value. */
    static byte[] pcm(int count, int value) {
        ByteBuffer out = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) {
            out.putShort((short) value);
        }
        return out.array();
    }

    /** An I420 frame of one luma value (chroma 128). */
    static ExternalVideoFrame i420(int width, int height, int luma) {
        byte[] data = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(data, (byte) 128);
        java.util.Arrays.fill(data, 0, width * height, (byte) luma);
        return new ExternalVideoFrame(1, ByteBuffer.wrap(data), width, height);
    }

    static int luma(VideoFrame frame, int x, int y) {
        return frame.getYBuffer().get(y * frame.getYStride() + x) & 0xff;
    }
}
