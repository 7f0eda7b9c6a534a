/*
 * No-op IRtcConnObserver: every callback has an empty body. That covers connection state,
 * last-mile probing, token expiry, remote users, role changes, quality, errors, warnings, media
 * relay and stream messages. A subclass overrides only what it reacts to, and without an override
 * even onError and onTokenPrivilegeWillExpire are ignored by this class.
 */
package io.agora.rtc;

public class DefaultRtcConnObserver implements IRtcConnObserver {
    @Override
    public void onConnected(AgoraRtcConn conn, RtcConnInfo connInfo, int reason) {

    }

    @Override
    public void onDisconnected(AgoraRtcConn conn, RtcConnInfo connInfo, int reason) {

    }

    @Override
    public void onReconnecting(AgoraRtcConn conn, RtcConnInfo connInfo, int reason) {

    }

    @Override
    public void onReconnected(AgoraRtcConn conn, RtcConnInfo connInfo, int reason) {

    }

    /**
     * Unlike the other connection-state callbacks, it carries no reason code.
     */
    @Override
    public void onConnectionLost(AgoraRtcConn conn, RtcConnInfo connInfo) {

    }

    @Override
    public void onLastmileQuality(AgoraRtcConn conn, int quality) {

    }

    @Override
    public void onLastmileProbeResult(AgoraRtcConn conn, LastmileProbeResult result) {

    }

    /**
     * Receives the token as a String; any renewal through AgoraRtcConn.renewToken is left to an
     * override.
     */
    @Override
    public void onTokenPrivilegeWillExpire(AgoraRtcConn conn, String token) {

    }

    @Override
    public void onTokenPrivilegeDidExpire(AgoraRtcConn conn) {

    }

    @Override
    public void onConnectionFailure(AgoraRtcConn conn, RtcConnInfo connInfo, int errCode) {

    }

    @Override
    public void onUserJoined(AgoraRtcConn conn, String userId) {

    }

    @Override
    public void onUserLeft(AgoraRtcConn conn, String userId, int reason) {

    }

    @Override
    public void onTransportStats(AgoraRtcConn conn, RtcStats stats) {

    }

    @Override
    public void onChangeRoleSuccess(AgoraRtcConn conn, int oldRole, int newRole) {

    }

    @Override
    public void onChangeRoleFailure(AgoraRtcConn conn) {

    }

    @Override
    public void onUserNetworkQuality(AgoraRtcConn conn, String remoteUid, int txQuality, int rxQuality) {

    }

    @Override
    public void onApiCallExecuted(AgoraRtcConn conn, int err, String api, String result) {

    }

    @Override
    public void onError(AgoraRtcConn conn, int error, String msg) {

    }

    @Override
    public void onWarning(AgoraRtcConn conn, int warn, String msg) {

    }

    @Override
    public void onChannelMediaRelayStateChanged(AgoraRtcConn conn, int state, int code) {

    }

    /**
     * data arrives as a String with a separate length, matching the parameters of
     * AgoraRtcConn.sendStreamMessage.
     */
    @Override
    public void onStreamMessage(AgoraRtcConn conn, String userId, int streamId, String data, int length) {

    }

    @Override
    public void onStreamMessageError(AgoraRtcConn conn, String userId, int streamId, int error, int missed, int cached) {

    }
}
