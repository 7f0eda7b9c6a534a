/*
 * Empty uplink and downlink callbacks, so a subclass can handle just one direction.
 */
package io.agora.rtc;

public class DefaultNetworkObserver implements INetworkObserver {
    @Override
    public void onUplinkNetworkInfoUpdated(AgoraRtcConn rtc_conn, UplinkNetworkInfo info) {

    }

    @Override
    public void onDownlinkNetworkInfoUpdated(AgoraRtcConn rtc_conn, DownlinkNetworkInfo info) {

    }
}
