/*
 * Java handle for a native connection that keeps the long it was built with. Connecting, token
 * renewal, last-mile probing, stats and data streams all go to native methods, and the local user
 * is handed out as an AgoraLocalUser. destroy is the only Java-side logic: it calls ndestroy and
 * then zeroes cptr.
 */
package io.agora.rtc;

public class AgoraRtcConn {
    private long cptr;
    private IRtcConnObserver _RtcConnObserver;
    private INetworkObserver _NetworkObserver;


    public AgoraRtcConn(long cptr) {
        this.cptr = cptr;
    }

    private native void ndestroy();

    /**
     * ndestroy runs first, so it still sees the original cptr; afterwards the field holds 0 for
     * any later native call on this object.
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

    public native void destroyConnInfo(RtcConnInfo info);

    public native AgoraLocalUser getLocalUser();

    public native UserInfo getUserInfo(String userId);

    public native void destroyUserInfo(UserInfo info);

    public native int registerObserver(IRtcConnObserver observer);

    public native int unregisterObserver();

    public native int registerNetworkObserver(INetworkObserver observer);

    public native int unregisterNetworkObserver();

    public native int getConnId();

    public native RtcStats getTransportStats();

    public native void destroyTransportStats(RtcStats stats);

    /**
     * Takes an Out argument for the stream id plus reliable and ordered as ints, not booleans.
     */
    public native int createDataStream(Out streamId, int reliable, int ordered);

    /**
     * data is a String with a separate length, the same shape onStreamMessage receives in
     * DefaultRtcConnObserver.
     */
    public native int sendStreamMessage(int streamId, String data, int length);

    public native int sendCustomReportMessage(String id, String category, String event, String label, int value);

}
