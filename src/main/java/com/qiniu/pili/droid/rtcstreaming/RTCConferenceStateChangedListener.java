/*
 * Receives RTCConferenceState changes with an int extra, which RTCConferenceManager's own calls
 * set to 0.
 */
package com.qiniu.pili.droid.rtcstreaming;

public interface RTCConferenceStateChangedListener {
    void onConferenceStateChanged(RTCConferenceState conferenceState, int extra);
}
