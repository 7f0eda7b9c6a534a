/*
 * Holds a native local audio track pointer: each method passes it and its arguments to a matching
 * native call and returns that result unchanged. The pointer comes from package code through the
 * constructor, and destroy releases it once and sets it to 0. Only destroy checks the handle; the
 * other methods pass it as it is, including 0 after destroy.
 */
package io.agora.rtc;

public class AgoraLocalAudioTrack {
    private long cptr;

    AgoraLocalAudioTrack(long cptr) {
        this.cptr = cptr;
    }

    /**
     * The processor passes this handle to its own native initialize.
     */
    long getNativeHandle() {
        return cptr;
    }

    /**
     * Synchronized so two destroys cannot both release the same pointer.
     */
    synchronized void destroy() {
        if (cptr != 0) {
            nativeDestroy(cptr);
            cptr = 0;
        }
    }

    /**
     * enabled is an int flag; the processor passes 1.
     */
    void setEnabled(int enabled) {
        nativeSetEnabled(cptr, enabled);
    }

    int isEnabled() {
        return nativeIsEnabled(cptr);
    }

    int getState() {
        return nativeGetState(cptr);
    }

    LocalAudioTrackStats getStats() {
        return nativeGetStats(cptr);
    }

    /**
     * Hands a stats object, such as one from getStats, to native code together with the track
     * handle.
     */
    void destroyStats(LocalAudioTrackStats statsData) {
        nativeDestroyStats(cptr, statsData);
    }

    int adjustPublishVolume(int volume) {
        return nativeAdjustPublishVolume(cptr, volume);
    }

    /**
     * The volume comes back through the Out holder, not through the return value.
     */
    int getPublishVolume(Out<Integer> volume) {
        return nativeGetPublishVolume(cptr, volume);
    }

    int enableLocalPlayback(int enabled) {
        return nativeEnableLocalPlayback(cptr, enabled);
    }

    int enableEarMonitor(int enabled, int includeAudioFilters) {
        return nativeEnableEarMonitor(cptr, enabled, includeAudioFilters);
    }

    void setMaxBufferedAudioFrameNumber(int size) {
        nativeSetMaxBufferedAudioFrameNumber(cptr, size);
    }

    int clearSenderBuffer() {
        return nativeClearSenderBuffer(cptr);
    }

    void setSendDelayMs(int delay_ms) {
        nativeSetSendDelayMs(cptr, delay_ms);
    }

    int setTotalExtraSendMs(long totalExtraSendMs) {
        return nativeSetTotalExtraSendMs(cptr, totalExtraSendMs);
    }

    // Java native method declarations
    private native void nativeDestroy(long cptr);
    private native void nativeSetEnabled(long cptr, int enabled);
    private native int nativeIsEnabled(long cptr);
    private native int nativeGetState(long cptr);
    private native LocalAudioTrackStats nativeGetStats(long cptr);
    private native void nativeDestroyStats(long cptr, LocalAudioTrackStats statsData);
    private native int nativeAdjustPublishVolume(long cptr, int volume);
    private native int nativeGetPublishVolume(long cptr, Out<Integer> volume);
    private native int nativeEnableLocalPlayback(long cptr, int enabled);
    private native int nativeEnableEarMonitor(long cptr, int enabled, int includeAudioFilters);
    private native void nativeSetMaxBufferedAudioFrameNumber(long cptr, int size);
    private native int nativeClearSenderBuffer(long cptr);
    private native void nativeSetSendDelayMs(long cptr, int delay_ms);
    private native int nativeSetTotalExtraSendMs(long cptr, long totalExtraSendMs);
}
