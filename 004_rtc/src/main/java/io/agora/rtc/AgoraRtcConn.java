/*
 * Connection wrapper that connects with a token, channel id and user id, renews the token or
 * disconnects, and runs a last-mile probe. It also hands out the local user and the parameter
 * object, opens data streams, enables encryption and reports statistics. The conn info, user info
 * and transport stats objects it returns each have a matching destroy method in this class.
 */
package io.agora.rtc;

public class AgoraRtcConn {
    private long cptr;

    private IRtcConnObserver _RtcConnObserver;
    private INetworkObserver _NetworkObserver;

    public AgoraRtcConn(long cptr){
        this.cptr = cptr;
    }
    private native void ndestroy();

    /**
     * Calls ndestroy while cptr is still set, then clears it to zero.
     */
    public void destroy() {
        ndestroy();
        cptr = 0;
    }

    public native int connect(String token, String channelId, String userId);
    public native int disconnect();
    public native int startLastmileProbeTest(LastmileProbeConfig config);
    public native int stopLastmileProbeTest();
    public native int renewToken(String token);
    public native RtcConnInfo getConnInfo();
    public native  void destroyConnInfo(RtcConnInfo connInfo);
    public native AgoraLocalUser getLocalUser();
    public native UserInfo getUserInfo(String uid);
    public native void destroyUserInfo(UserInfo userInfo);
    public native int registerObserver(IRtcConnObserver observer);
    /**
     * Takes no observer, unlike registerObserver; the network observer pair below has the same
     * shape.
     */
    public native int unregisterObserver();
    public native int registerNetworkObserver(INetworkObserver observer);
    public native int unregisterNetworkObserver();
    public native int getConnId();
    public native RtcStats getTransportStats();
    public native void destroyTransportStats(RtcStats stats);
    public native AgoraParameter getAgoraParameter();
    /**
     * reliable and ordered are passed as ints, not booleans; sendStreamMessage later takes an int
     * stream index.
     */
    public native int createDataStream(Out index, int reliable, int ordered);
    public native int sendStreamMessage(int index, String data, int length);
    public native int enableEncryption(int enabled, EncryptionConfig config);
    public native int sendCustomReportMessage(String id, String category, String event,
                                              String label, int value);

}
