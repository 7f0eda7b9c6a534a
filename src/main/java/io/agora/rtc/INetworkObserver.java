package io.agora.rtc;

/**
 * Network updates of one connection, registered with AgoraRtcConn.registerNetworkObserver.
 */
public interface INetworkObserver {
    void onUplinkNetworkInfoUpdated(AgoraRtcConn rtc_conn, UplinkNetworkInfo info);

    void onDownlinkNetworkInfoUpdated(AgoraRtcConn rtc_conn, DownlinkNetworkInfo info);
}
