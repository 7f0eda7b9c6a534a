package io.agora.rtc.internal;

/**
 * Told of the events of a screen sharing session (e.g. capture refused by the user).
 */
public interface ExternalScreenSharingCallback {
    void onExtenalScreenCaptureEvent(int event, int error);
}
