/*
 * Callback contract for events on an AgoraRtcConn: connection lifecycle and loss, last-mile
 * probing, token expiry, remote users joining and leaving, role changes, network quality, errors
 * and warnings, media relay and data-stream messages. Each method receives the connection first,
 * so one observer can watch several connections.
 */
package io.agora.rtc;

public interface IRtcConnObserver {
    void onConnected(AgoraRtcConn conn, RtcConnInfo connInfo, int reason);

    void onDisconnected(AgoraRtcConn conn, RtcConnInfo connInfo, int reason);

    void onReconnecting(AgoraRtcConn conn, RtcConnInfo connInfo, int reason);

    void onReconnected(AgoraRtcConn conn, RtcConnInfo connInfo, int reason);

    /**
     * Unlike its neighbours, this callback and onTokenPrivilegeDidExpire carry no reason code.
     * They receive only the connection, plus its info here.
     */
    void onConnectionLost(AgoraRtcConn conn, RtcConnInfo connInfo);

    void onLastmileQuality(AgoraRtcConn conn, int quality);

    void onLastmileProbeResult(AgoraRtcConn conn, LastmileProbeResult result);

    void onTokenPrivilegeWillExpire(AgoraRtcConn conn, String token);

    void onTokenPrivilegeDidExpire(AgoraRtcConn conn);

    void onConnectionFailure(AgoraRtcConn conn, RtcConnInfo conInfo, int reason);

    void onUserJoined(AgoraRtcConn conn, String uid);

    void onUserLeft(AgoraRtcConn conn, String uid, int reason);

    void onTransportStats(AgoraRtcConn conn, RtcStats stats);

    void onChangeRoleSuccess(AgoraRtcConn conn, int oldRole, int newRole);

    void onChangeRoleFailure(AgoraRtcConn conn);

    void onUserNetworkQuality(AgoraRtcConn conn, String uid, int txQuality, int rxQuality);

    void onApiCallExecuted(AgoraRtcConn conn, int err, String api, String reason);

    void onError(AgoraRtcConn conn, int err, String msg);

    void onWarning(AgoraRtcConn conn, int warn, String msg);
    void onChannelMediaRelayStateChanged(AgoraRtcConn conn, int oldState, int newState);
    /**
     * The message arrives as a String together with a separate length argument.
     */
    void onStreamMessage(AgoraRtcConn conn, String uid, int streamId, String data, int length);
    void onStreamMessageError(AgoraRtcConn conn, String uid, int streamId, int error, int missed, int cached);
}
