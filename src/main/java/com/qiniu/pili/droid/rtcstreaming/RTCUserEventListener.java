package com.qiniu.pili.droid.rtcstreaming;

/**
 * Told when a participant joins or leaves the conference; participants already in the room are
 * reported as joined when the listener is set.
 */
public interface RTCUserEventListener {
    void onUserJoinConference(String remoteUserId);

    void onUserLeaveConference(String remoteUserId);
}
