package com.qiniu.pili.droid.rtcstreaming;

/**
 * The outcome of startConference: success, or one of the RTCErrorCode values.
 */
public interface RTCStartConferenceCallback {
    void onStartConferenceSuccess();

    void onStartConferenceFailed(int errorCode);
}
