package standin.rtc;

import io.agora.rtc.*;

import java.nio.charset.StandardCharsets;
import java.util.*;

import org.robolectric.annotation.*;

/**
 * Stands in for the native connection behind AgoraRtcConn: it meets the other connections of its
 * channel in the stand-in engine and answers through the IRtcConnObserver and INetworkObserver
 * fields it sets on register, with the values it was given.
 */
@Implements(value = AgoraRtcConn.class, isInAndroidSdk = false)
public class ShadowAgoraRtcConn extends NativeShadow {
    static final int ERR_DECRYPTION_FAILED = 120;
    ShadowAgoraService service;
    RtcConnConfig config;
    ShadowAgoraLocalUser user;
    ShadowAgoraParameter parameter;
    String channel;
    String userId;
    int uid;
    boolean connected;
    long txBytes;
    long rxBytes;
    private int session;
    private int streams;
    private String key;

    AgoraRtcConn java() {
        return (AgoraRtcConn) real;
    }

    IRtcConnObserver observer() {
        return RtcEngine.<IRtcConnObserver>or(RtcEngine.field(real, "_RtcConnObserver"), new DefaultRtcConnObserver());
    }

    List<ShadowAgoraRtcConn> peers() {
        List<ShadowAgoraRtcConn> peers = new ArrayList<>(connected ? RtcEngine.channel(channel) : List.of());
        peers.remove(this);
        return peers;
    }

    ShadowAgoraRtcConn peer(String peerId) {
        return peers().stream().filter(peer -> peer.userId.equals(peerId)).findFirst().orElse(null);
    }

    private RtcConnInfo info() {
        return new RtcConnInfo((int) cptr(real), channel, connected ? 3 : 1, userId, uid);
    }

    /** Reports the bitrate the enabled published video now targets. */
    void uplinkChanged() {
        INetworkObserver network = RtcEngine.field(real, "_NetworkObserver");
        if (null != network && connected) {
            network.onUplinkNetworkInfoUpdated(java(), new UplinkNetworkInfo(user.published.stream()
                    .filter(track -> track.video() && track.enabled).mapToInt(track -> track.targetBitrate).sum()));
        }
    }

    private void reportStats(int run) {
        if (connected && run == session) {
            observer().onTransportStats(java(), stats());
            user.reportStats();
            RtcEngine.later(2000, () -> reportStats(run));
        }
    }

    private RtcStats stats() {
        return new RtcStats(txBytes, rxBytes, RtcEngine.channel(channel).size());
    }

    @Implementation
    protected void ndestroy() {
        ShadowAgoraRtcConn conn = self();
        if (null != conn) {
            conn.disconnect();
            conn.service.log("destroy connection " + cptr(real));
            release();
        }
    }

    /**
     * The token is never checked in this stub, and the whole join, with its onConnected and
     * onUserJoined callbacks, happens before connect returns. Agora's connect is asynchronous and
     * its service can refuse a token that is invalid for the channel.
     */
    @Implementation
    protected int connect(String token, String channelId, String userId) {
        ShadowAgoraRtcConn conn = self();
        if (null == conn || null == channelId || channelId.isEmpty() || null == userId || userId.isEmpty()) {
            return RtcEngine.INVALID;
        }
        if (conn.connected) {
            return RtcEngine.REFUSED;
        }
        conn.channel = channelId;
        conn.userId = userId;
        conn.uid = RtcEngine.uidOf(userId);
        conn.connected = true;
        RtcEngine.channel(channelId).add(conn);
        conn.service.log("connect " + channelId + " " + userId);
        conn.observer().onConnected(conn.java(), conn.info(), 1);
        for (ShadowAgoraRtcConn peer : conn.peers()) {
            peer.observer().onUserJoined(peer.java(), userId);
            conn.observer().onUserJoined(conn.java(), peer.userId);
        }
        conn.user.published.forEach(conn.user::announce);
        conn.user.resync();
        int run = ++conn.session;
        RtcEngine.later(2000, () -> conn.reportStats(run));
        return RtcEngine.OK;
    }

    @Implementation
    protected int disconnect() {
        ShadowAgoraRtcConn conn = self();
        if (null == conn || !conn.connected) {
            return RtcEngine.NOT_READY;
        }
        List<ShadowAgoraRtcConn> peers = conn.peers();
        conn.connected = false;
        RtcEngine.channel(conn.channel).remove(conn);
        conn.user.dropAll();
        conn.service.log("disconnect " + conn.channel + " " + conn.userId);
        conn.observer().onDisconnected(conn.java(), conn.info(), 5);
        for (ShadowAgoraRtcConn peer : peers) {
            peer.observer().onUserLeft(peer.java(), conn.userId, 0);
            peer.user.resync();
        }
        return RtcEngine.OK;
    }

    @Implementation
    protected int startLastmileProbeTest(LastmileProbeConfig config) {
        ShadowAgoraRtcConn conn = self();
        if (null == conn || null == config) {
            return RtcEngine.INVALID;
        }
        // The stand-in network carries what is asked of it, without delay.
        conn.observer().onLastmileProbeResult(conn.java(), new LastmileProbeResult(1,
                0 != config.getProbeUplink() ? config.getExpectedUplinkBitrate() : 0,
                0 != config.getProbeDownlink() ? config.getExpectedDownlinkBitrate() : 0));
        return RtcEngine.OK;
    }

    @Implementation
    protected int stopLastmileProbeTest() {
        return null == self() ? RtcEngine.INVALID : RtcEngine.OK;
    }

    @Implementation
    protected int renewToken(String token) {
        // Any non-empty token is accepted without being checked. Agora's service verifies the
        // renewed token.
        return null == self() || null == token || token.isEmpty() ? RtcEngine.INVALID : RtcEngine.OK;
    }

    @Implementation
    protected RtcConnInfo getConnInfo() {
        ShadowAgoraRtcConn conn = self();
        return null == conn ? null : conn.info();
    }

    @Implementation
    protected AgoraLocalUser getLocalUser() {
        ShadowAgoraRtcConn conn = self();
        return null == conn ? null : conn.user.java();
    }

    @Implementation
    protected UserInfo getUserInfo(String userid) {
        ShadowAgoraRtcConn conn = self();
        ShadowAgoraRtcConn peer = null == conn ? null : conn.peer(userid);
        return null == peer ? null : new UserInfo(userid, peer.user.sends(false) ? 1 : 0, peer.user.sends(true) ? 1 : 0);
    }

    @Implementation
    protected AccountInfo getUserInfoByUserAccount(String userAccount) {
        ShadowAgoraRtcConn conn = self();
        ShadowAgoraRtcConn peer = null == conn ? null : conn.peer(userAccount);
        return null == peer ? null : new AccountInfo(peer.uid, peer.userId);
    }

    @Implementation
    protected AccountInfo getUserInfoByUid(String unit) {
        ShadowAgoraRtcConn conn = self();
        return null == conn ? null : conn.peers().stream().filter(peer -> String.valueOf(peer.uid).equals(unit))
                .map(peer -> new AccountInfo(peer.uid, peer.userId)).findFirst().orElse(null);
    }

    @Implementation
    protected int registerObserver(IRtcConnObserver observer) {
        return register("_RtcConnObserver", observer);
    }

    @Implementation
    protected int unregisterObserver() {
        return unregister("_RtcConnObserver", null);
    }

    @Implementation
    protected int registerNetworkObserver(INetworkObserver networkObserver) {
        return register("_NetworkObserver", networkObserver);
    }

    @Implementation
    protected int unregisterNetworkObserver() {
        return unregister("_NetworkObserver", null);
    }

    @Implementation
    protected int getConnId() {
        return null == self() ? RtcEngine.INVALID : (int) cptr(real);
    }

    @Implementation
    protected RtcStats getTransportStats() {
        ShadowAgoraRtcConn conn = self();
        return null == conn ? null : conn.stats();
    }

    @Implementation
    protected AgoraParameter getAgoraParameter() {
        ShadowAgoraRtcConn conn = self();
        return null == conn ? null : (AgoraParameter) conn.parameter.real;
    }

    @Implementation
    protected int createDataStream(Out<Integer> streamId, int reliable, int ordered) {
        ShadowAgoraRtcConn conn = self();
        if (null == conn || null == streamId) {
            return RtcEngine.INVALID;
        }
        // The reliable and ordered flags are ignored. Every message on the stream reaches each
        // connected peer at once, in order, whereas Agora may drop or reorder messages on a stream
        // created as unreliable or unordered.
        streamId.set(++conn.streams);
        return RtcEngine.OK;
    }

    @Implementation
    protected int sendStreamMessage(int streamId, String bytes, int i) {
        ShadowAgoraRtcConn conn = self();
        if (null == conn || streamId < 1 || streamId > conn.streams || null == bytes || i < 0) {
            return RtcEngine.INVALID;
        }
        if (!conn.connected) {
            return RtcEngine.NOT_READY;
        }
        byte[] data = bytes.getBytes(StandardCharsets.UTF_8);
        int length = Math.min(i, data.length);
        String message = new String(data, 0, length, StandardCharsets.UTF_8);
        conn.txBytes += length;
        for (ShadowAgoraRtcConn peer : conn.peers()) {
            if (Objects.equals(conn.key, peer.key)) {
                peer.rxBytes += length;
                peer.observer().onStreamMessage(peer.java(), conn.userId, streamId, message, length);
            } else {
                peer.observer().onError(peer.java(), ERR_DECRYPTION_FAILED, "cannot decrypt data from " + conn.userId);
            }
        }
        return RtcEngine.OK;
    }

    @Implementation
    protected int enableEncryption(int enabled, EncryptionConfig config) {
        ShadowAgoraRtcConn conn = self();
        if (null == conn || 0 != enabled && (null == config || null == config.getEncryptionKey()
                || config.getEncryptionKey().isEmpty())) {
            return RtcEngine.INVALID;
        }
        conn.key = 0 == enabled ? null : config.getEncryptionMode() + ":" + config.getEncryptionKey();
        return RtcEngine.OK;
    }

    /** The report goes to the service's log (the stand-in has no report server). */
    @Implementation
    protected int sendCustomReportMessage(String id, String category, String event, String label, int value) {
        ShadowAgoraRtcConn conn = self();
        if (null == conn) {
            return RtcEngine.INVALID;
        }
        conn.service.log("report " + id + " " + category + " " + event + " " + label + " " + value);
        return RtcEngine.OK;
    }
}
