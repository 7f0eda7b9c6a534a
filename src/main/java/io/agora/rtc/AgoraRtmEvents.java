/*
 * Callbacks for the RTM messaging that AgoraRtcService.loginRtm starts. The nested constants give
 * the eventType values for onRtmEvent and the state values for onSendRtmDataResult.
 */
package io.agora.rtc;

public interface AgoraRtmEvents {
    /**
     * Values 0 to 2 for onRtmEvent's eventType; the errCode there can be compared with
     * AgoraRtcService.RtmErrCode.
     */
    static public class RtmEventType {
        final static public int RTM_EVENT_TYPE_LOGIN = 0;
        final static public int RTM_EVENT_TYPE_KICKOFF = 1;
        final static public int RTM_EVENT_TYPE_EXIT = 2;
    }

    public void onRtmData(String peerId, byte[] data);
    public void onRtmEvent(String peerId, int eventType, int errCode);
    public void onSendRtmDataResult(String peerId, int msgId, int state);

    static public class RtmMsgState {
        final static public int RTM_MSG_STATE_INIT = 0;
        final static public int RTM_MSG_STATE_RECEIVED = 1;
        final static public int RTM_MSG_STATE_UNREACHABLE = 2;
        final static public int RTM_MSG_STATE_TIMEOUT = 3;
    }
}
