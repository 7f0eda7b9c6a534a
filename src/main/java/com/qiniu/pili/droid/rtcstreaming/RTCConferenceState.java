package com.qiniu.pili.droid.rtcstreaming;

/**
 * States reported through RTCConferenceStateChangedListener; READY, OPEN_CAMERA_FAIL and
 * AUDIO_RECORDING_FAIL come from local capture, others from the session.
 */
public enum RTCConferenceState {
    /**
     * when media capture is ready
     */

    READY,
    /**
     * state of connecting
     */

    CONNECTING,
    /**
     * state of success
     */
    CONNECTED,

    /**
     * state of failed connecting to conference
     */
    CONNECT_FAIL,

    /**
     * state of failed publishing
     */
    VIDEO_PUBLISH_FAILED,

    AUDIO_PUBLISH_FAILED,

    VIDEO_PUBLISH_SUCCESS,

    AUDIO_PUBLISH_SUCCESS,

    USER_JOINED_AGAIN,

    /**
     * state of kickout by host
     */
    USER_KICKOUT_BY_HOST,

    OPEN_CAMERA_FAIL,
    AUDIO_RECORDING_FAIL
}
