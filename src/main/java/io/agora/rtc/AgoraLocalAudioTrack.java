/*
 * Local audio track that AgoraService creates from several sources and AgoraLocalUser publishes.
 * Its native methods enable it, report state and stats, set publish volume, and switch local
 * playback and ear monitoring with int flags.
 */
package io.agora.rtc;

public class AgoraLocalAudioTrack {
    private long cptr;

    public AgoraLocalAudioTrack(long cptr){
        this.cptr = cptr;
    }

    private native void ndestroy();

    public void destroy() {
        ndestroy();
        cptr = 0;
    }

    public native void setEnabled(int enabled);
    public native int isEnabled();
    public native int getState();
    public native LocalAudioTrackStats getStats();
    public native void destroyStats(LocalAudioTrackStats stats);
    public native int adjustPublishVolume(int volume);
    public native int getPublishVolume(Out volumeOut);
    public native int enableLocalPlayback(int enabled);
    public native int enableEarMonitor(int enabled, int includeAudioFilters);
}
