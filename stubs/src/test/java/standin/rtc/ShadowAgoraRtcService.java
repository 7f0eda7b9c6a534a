/*
 * Keeps every SDK instance, channel and RTM login in static maps inside this process. Connections
 * therefore meet only other instances in the same JVM, never a server. Every event is raised
 * synchronously inside the call that causes it, rather than later from the native library's own
 * threads. reset clears the shared maps between tests.
 */
package standin.rtc;

import static io.agora.rtc.AgoraRtcService.ErrorCode.ERR_OKAY;

import io.agora.rtc.*;
import io.agora.rtc.AgoraRtcService.*;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.*;
import java.util.function.BiConsumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.*;

/**
 * Stands in for the native SDK behind AgoraRtcService (the connection-id API): each service object
 * is one SDK instance whose connections meet other instances' connections in shared channels, and
 * whose RTM login reaches the other logged-in instances. Events go to the AgoraRtcEvents and
 * AgoraRtmEvents handlers it was given, with the values sent. The licence natives always refuse:
 * no credential is made, no licence verifies, and an init with a licence fails.
 */
@Implements(value = AgoraRtcService.class, isInAndroidSdk = false)
public class ShadowAgoraRtcService {
    private static final int FAILED = -ErrorCode.ERR_FAILED;
    private static final Map<String, List<Conn>> channels = new HashMap<>();
    private static final Map<String, ShadowAgoraRtcService> rtm = new HashMap<>();
    private AgoraRtcEvents events;
    private RtcServiceOptions options;
    private final Map<Integer, Conn> conns = new HashMap<>();
    private int nextConnId = 1;
    private String rtmUid;
    private AgoraRtmEvents rtmEvents;

    static void reset() {
        channels.clear();
        rtm.clear();
    }

    /** One connection of this SDK instance. */
    private final class Conn {
        final int id = nextConnId++;
        String channel = "";
        int uid;
        ChannelOptions opt;
        boolean audioMuted;
        boolean videoMuted;
        final Set<Integer> mutedAudio = new HashSet<>();
        final Set<Integer> mutedVideo = new HashSet<>();

        AgoraRtcEvents events() {
            return events;
        }

        int areaCode() {
            return options.areaCode;
        }

        List<Conn> peers() {
            List<Conn> peers = new ArrayList<>(null == opt ? List.of() : channels.get(channel));
            peers.remove(this);
            return peers;
        }

        Conn peer(int peerUid) {
            return peers().stream().filter(peer -> peer.uid == peerUid).findFirst().orElse(null);
        }

        boolean rdt(Conn peer) {
            return opt.autoConnectRdt && peer.opt.autoConnectRdt;
        }
    }

    private Conn conn(int connId) {
        return null == events ? null : conns.get(connId);
    }

    /** A connection of this instance in a channel (opt is set while joined). */
    private Conn joined(int connId) {
        Conn conn = conn(connId);
        return null == conn || null == conn.opt ? null : conn;
    }

    /** Hands something from a joined connection to the peer with the given uid, if both exist. */
    private int toPeer(int connId, int uid, Object data, BiConsumer<Conn, Conn> send) {
        Conn conn = joined(connId);
        Conn peer = null == conn ? null : conn.peer(uid);
        if (null == peer || null == data) {
            return FAILED;
        }
        send.accept(conn, peer);
        return ERR_OKAY;
    }

    @Implementation
    protected String getVersion() {
        // A fixed text, not the native library's build version.
        return "stand-in 1.0";
    }

    @Implementation
    protected String errToStr(int err) {
        for (Field code : ErrorCode.class.getFields()) {
            try {
                if (Modifier.isStatic(code.getModifiers()) && code.getInt(null) == Math.abs(err)) {
                    return code.getName();
                }
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        return "unknown error " + err;
    }

    @Implementation
    protected String licenseGenCredential() {
        // Always null here, where the native library generates a credential for licensing.
        return null;
    }

    @Implementation
    protected int licenseVerify(String credential, String license) {
        // Every licence is refused here, whatever is passed, unlike the native check.
        return FAILED;
    }

    @Implementation
    protected int init(String appId, AgoraRtcEvents eventHandler, RtcServiceOptions options) {
        if (null == appId || appId.isEmpty()) {
            return -ErrorCode.ERR_INVALID_APP_ID;
        }
        if (null != events || null == eventHandler || null == options) {
            return FAILED;
        }
        if (null != options.licenseValue && !options.licenseValue.isEmpty()) {
            eventHandler.onLicenseValidationFailure(LicenseValidationErrorReason.ERR_LICENSE_INVALID, 0);
            return FAILED;
        }
        events = eventHandler;
        this.options = options;
        return ERR_OKAY;
    }

    @Implementation
    protected int fini() {
        if (null == events) {
            return FAILED;
        }
        new ArrayList<>(conns.keySet()).forEach(this::destroyConnection);
        logoutRtm();
        events = null;
        return ERR_OKAY;
    }

    @Implementation
    protected int setLogLevel(int level) {
        return level < 0 || level > LogLevel.RTC_LOG_DEBUG ? FAILED : ERR_OKAY;
    }

    @Implementation
    protected int configLog(int level, int sizeKb) {
        return sizeKb <= 0 ? FAILED : setLogLevel(level);
    }

    @Implementation
    protected int notifyNetworkEvent(int eventType) {
        if (null == events || eventType < 0 || eventType > 2) {
            return FAILED;
        }
        for (Conn conn : conns.values()) {
            // Events are raised at once. A down event reports the connection lost, and any other
            // accepted type ends straight in a rejoin success, so no real reconnection is ever
            // attempted.
            if (null != conn.opt && NetworkEventType.NETWORK_EVENT_DOWN == eventType) {
                events.onConnectionLost(conn.id);
            } else if (null != conn.opt) {
                if (NetworkEventType.NETWORK_EVENT_CHANGE == eventType) {
                    events.onReconnecting(conn.id);
                }
                events.onRejoinChannelSuccess(conn.id, conn.uid, 0);
            }
        }
        return ERR_OKAY;
    }

    @Implementation
    protected int createConnection() {
        if (null == events) {
            return ConnectionIdSpecial.CONNECTION_ID_INVALID;
        }
        Conn conn = new Conn();
        conns.put(conn.id, conn);
        return conn.id;
    }

    @Implementation
    protected int destroyConnection(int connId) {
        if (null == conn(connId)) {
            return FAILED;
        }
        leaveChannel(connId);
        conns.remove(connId);
        return ERR_OKAY;
    }

    @Implementation
    protected int getConnectionInfo(int connId, ConnectionInfo info) {
        Conn conn = conn(connId);
        if (null == conn || null == info) {
            return FAILED;
        }
        info.connId = conn.id;
        info.uid = conn.uid;
        info.channelName = conn.channel;
        return ERR_OKAY;
    }

    @Implementation
    protected int joinChannel(int connId, String channel, int uid, String token, ChannelOptions opt) {
        Conn conn = conn(connId);
        if (null == conn || null != conn.opt || null == opt) {
            return FAILED;
        }
        if (null == channel || channel.isEmpty()) {
            return -ErrorCode.ERR_INVALID_CHANNEL_NAME;
        }
        List<Conn> members = channels.computeIfAbsent(channel, k -> new ArrayList<>());
        conn.channel = channel;
        conn.uid = 0 != uid ? uid : 1 + members.stream().mapToInt(member -> member.uid).max().orElse(0);
        conn.opt = opt;
        members.add(conn);
        events.onJoinChannelSuccess(conn.id, conn.uid, 0);
        for (Conn peer : conn.peers()) {
            peer.events().onUserJoined(peer.id, conn.uid, options.areaCode);
            events.onUserJoined(conn.id, peer.uid, peer.areaCode());
            if (conn.rdt(peer)) {
                peer.events().onRdtState(peer.id, conn.uid, RdtState.RDT_STATE_OPENED);
                events.onRdtState(conn.id, peer.uid, RdtState.RDT_STATE_OPENED);
            }
        }
        return ERR_OKAY;
    }

    @Implementation
    protected int leaveChannel(int connId) {
        Conn conn = joined(connId);
        if (null == conn) {
            return FAILED;
        }
        for (Conn peer : conn.peers()) {
            peer.events().onUserOffline(peer.id, conn.uid, UserOfflineReason.USER_OFFLINE_QUIT);
            if (conn.rdt(peer)) {
                peer.events().onRdtState(peer.id, conn.uid, RdtState.RDT_STATE_CLOSED);
            }
        }
        channels.get(conn.channel).remove(conn);
        conn.opt = null;
        return ERR_OKAY;
    }

    @Implementation
    protected int renewToken(int connId, String token) {
        if (null == conn(connId)) {
            return FAILED;
        }
        // Any non-empty token is accepted without being checked, which the native service would
        // authenticate.
        return null == token || token.isEmpty() ? -ErrorCode.ERR_INVALID_TOKEN : ERR_OKAY;
    }

    @Implementation
    protected int muteLocalAudio(int connId, boolean muted) {
        Conn conn = conn(connId);
        if (null == conn) {
            return FAILED;
        }
        conn.audioMuted = muted;
        conn.peers().forEach(peer -> peer.events().onUserMuteAudio(peer.id, conn.uid, muted));
        return ERR_OKAY;
    }

    @Implementation
    protected int muteLocalVideo(int connId, boolean muted) {
        Conn conn = conn(connId);
        if (null == conn) {
            return FAILED;
        }
        conn.videoMuted = muted;
        conn.peers().forEach(peer -> peer.events().onUserMuteVideo(peer.id, conn.uid, muted));
        return ERR_OKAY;
    }

    private int muteRemote(int connId, int uid, boolean muted, boolean video) {
        Conn conn = conn(connId);
        if (null == conn) {
            return FAILED;
        }
        Set<Integer> muting = video ? conn.mutedVideo : conn.mutedAudio;
        if (muted) {
            muting.add(uid);
        } else {
            muting.remove(uid);
        }
        return ERR_OKAY;
    }

    @Implementation
    protected int muteRemoteAudio(int connId, int uid, boolean muted) {
        return muteRemote(connId, uid, muted, false);
    }

    @Implementation
    protected int muteRemoteVideo(int connId, int uid, boolean muted) {
        return muteRemote(connId, uid, muted, true);
    }

    @Implementation
    protected int requestVideoKeyFrame(int connId, int uid, int videoStreamType) {
        return toPeer(connId, uid, uid, (conn, peer) -> peer.events().onKeyFrameGenReq(peer.id, conn.uid, videoStreamType));
    }

    @Implementation
    protected int sendAudioData(int connId, byte[] data, AudioFrameInfo frameInfo) {
        Conn conn = joined(connId);
        if (null == conn || null == data || null == frameInfo) {
            return FAILED;
        }
        for (Conn peer : conn.audioMuted ? List.<Conn>of() : conn.peers()) {
            if (!peer.mutedAudio.contains(conn.uid)) {
                peer.events().onAudioData(peer.id, conn.uid, 0, data.clone(), frameInfo);
            }
        }
        return ERR_OKAY;
    }

    @Implementation
    protected int sendVideoData(int connId, byte[] data, VideoFrameInfo frameInfo) {
        Conn conn = joined(connId);
        if (null == conn || null == data || null == frameInfo) {
            return FAILED;
        }
        for (Conn peer : conn.videoMuted ? List.<Conn>of() : conn.peers()) {
            if (!peer.mutedVideo.contains(conn.uid)) {
                peer.events().onVideoData(peer.id, conn.uid, frameInfo.streamType, data.clone(), frameInfo);
            }
        }
        return ERR_OKAY;
    }

    @Implementation
    protected int setBweParam(int connId, int bps, int minKbps, int maxKbps) {
        Conn conn = conn(connId);
        if (null == conn || bps <= 0 || minKbps < 0 || minKbps > maxKbps) {
            return FAILED;
        }
        // The reported bitrate is only the requested bps clamped to the kbps bounds, not an
        // estimate from network conditions. For example, bps 3,000,000 with bounds 100 to 2000
        // kbps gives 2,000,000.
        events.onTargetBitrateChanged(conn.id, Math.max(minKbps * 1000, Math.min(maxKbps * 1000, bps)));
        return ERR_OKAY;
    }

    @Implementation
    protected int setFecConfig(int connId, boolean enabled, int fecLevel) {
        return null == conn(connId) || fecLevel < 0 ? FAILED : ERR_OKAY;
    }

    @Implementation
    protected int sendMediaCtrlMsg(int connId, int uid, byte[] data) {
        return toPeer(connId, uid, data, (conn, peer) -> peer.events().onMediaCtrlMsg(peer.id, conn.uid, data.clone()));
    }

    @Implementation
    protected int sendRdtMsg(int connId, int uid, int rdtStreamType, byte[] data) {
        Conn conn = joined(connId);
        Conn peer = null == conn ? null : conn.peer(uid);
        return null == peer || !conn.rdt(peer) || rdtStreamType < 0 || rdtStreamType >= RdtStreamType.RDT_STREAM_COUNT
                ? FAILED : toPeer(connId, uid, data, (from, to) -> to.events().onRdtMsg(to.id, from.uid, rdtStreamType, data.clone()));
    }

    @Implementation
    protected int getRdtStatusInfo(int connId, int uid, RdtStatusInfo info) {
        return toPeer(connId, uid, info, (conn, peer) -> {
            info.connId = conn.id;
            info.peerUid = uid;
            info.state = conn.rdt(peer) ? RdtState.RDT_STATE_OPENED : RdtState.RDT_STATE_CLOSED;
        });
    }

    @Implementation
    protected int setParams(String params) {
        try {
            // Only the JSON syntax is checked, and the keys are never applied, unlike the native
            // service.
            new JSONObject(params);
            return ERR_OKAY;
        } catch (JSONException | NullPointerException e) {
            return FAILED;
        }
    }

    @Implementation
    protected int setCloudProxy(int cloudProxyType) {
        // A known proxy type is accepted but has no effect on any connection.
        return List.of(CloudProxyType.CLOUD_PROXY_NONE, CloudProxyType.CLOUD_PROXY_UDP, CloudProxyType.CLOUD_PROXY_TCP,
                CloudProxyType.CLOUD_PROXY_AUTO).contains(cloudProxyType) ? ERR_OKAY : FAILED;
    }

    @Implementation
    protected int loginRtm(String uid, String token, AgoraRtmEvents eventHandler) {
        if (null == events || null != rtmUid || null == eventHandler) {
            return FAILED;
        }
        if (null == uid || uid.isEmpty() || rtm.containsKey(uid)) {
            return -RtmErrCode.ERR_RTM_INVALID_RTM_UID;
        }
        rtmUid = uid;
        rtmEvents = eventHandler;
        rtm.put(uid, this);
        eventHandler.onRtmEvent(uid, AgoraRtmEvents.RtmEventType.RTM_EVENT_TYPE_LOGIN, RtmErrCode.ERR_RTM_OK);
        return ERR_OKAY;
    }

    @Implementation
    protected int logoutRtm() {
        if (null == rtmUid) {
            return FAILED;
        }
        rtm.remove(rtmUid);
        rtmEvents.onRtmEvent(rtmUid, AgoraRtmEvents.RtmEventType.RTM_EVENT_TYPE_EXIT, RtmErrCode.ERR_RTM_OK);
        rtmUid = null;
        return ERR_OKAY;
    }

    @Implementation
    protected int sendRtm(String peerId, byte[] data, int msgId) {
        if (null == rtmUid || null == peerId || null == data) {
            return FAILED;
        }
        ShadowAgoraRtcService peer = rtm.get(peerId);
        if (null != peer) {
            peer.rtmEvents.onRtmData(rtmUid, data.clone());
        }
        rtmEvents.onSendRtmDataResult(peerId, msgId, null == peer ? AgoraRtmEvents.RtmMsgState.RTM_MSG_STATE_UNREACHABLE
                : AgoraRtmEvents.RtmMsgState.RTM_MSG_STATE_RECEIVED);
        return ERR_OKAY;
    }
}
