/*
 * Wraps a native connection handle held as a long and forwards connection, token, observer, data
 * stream, encryption and statistics calls to native methods. Info, user and stats objects obtained
 * here have matching destroy methods that take them back.
 */
package io.agora.rtc;

public  class AgoraRtcConn {
    private long cptr;
    private IRtcConnObserver _RtcConnObserver;
    private INetworkObserver _NetworkObserver;

    /**
     * The handle is supplied by the caller; this class does not create it.
     */
    public AgoraRtcConn(long ptr) {
        cptr = ptr;
    }

    private native void ndestroy();
    public void  destroy() {
        ndestroy();
        // Zeroed only after the native teardown call, so the old handle value is not kept.
        cptr = 0;
    }
    public native int connect(String token, String name, String userId);
    public native int disconnect();
    public native int startLastmileProbeTest(LastmileProbeConfig config);
    public native int stopLastmileProbeTest();
    public native int renewToken(String token);
    public native RtcConnInfo getConnInfo();
    public native void destroyConnInfo(RtcConnInfo connInfo);
    public native AgoraLocalUser getLocalUser();
    public native UserInfo getUserInfo(String userid);
    public native AccountInfo getUserInfoByUserAccount(String userAccount);
    public native AccountInfo getUserInfoByUid(String uid);
    public native void destroyUserInfo(UserInfo userInfo);
    public native int registerObserver(IRtcConnObserver observer);
    public native int unregisterObserver();
    public native int registerNetworkObserver(INetworkObserver networkObserver);
    public native int unregisterNetworkObserver();
    public native int getConnId();
    public native RtcStats getTransportStats();
    public native void destroyTransportStats(RtcStats stats);
    public native AgoraParameter getAgoraParameter();
    /**
     * Takes an Out holder for the stream id alongside the int result; reliable and ordered are
     * passed as ints rather than booleans.
     */
    public native int createDataStream(Out<Integer> streamId, int reliable, int ordered);
    public native int sendStreamMessage(int streamId, String bytes, int length);
    public native int enableEncryption(int enabled, EncryptionConfig config);
    public native int sendCustomReportMessage(String id, String category, String event, String label, int value);
}
