/*
 * Video track built by AgoraService and published by AgoraLocalUser. Its native calls set the
 * encoder and simulcast config, enable the track and report state and statistics.
 */
package io.agora.rtc;

public class AgoraLocalVideoTrack extends AgoraVideoTrack {
    /**
     * Own copy of the value also given to super(cptr); destroy resets only this copy.
     */
    private long cptr;

    public AgoraLocalVideoTrack(long cptr){
        super(cptr);
        this.cptr = cptr;
    }

    private native void ndestroy();

    public void destroy() {
        ndestroy();
        cptr = 0;
    }

    public native void setEnabled(int enabled);
    public native int setVideoEncoderConfig(VideoEncoderConfig config);
    public native int enableSimulcastStream(int enabled, SimulcastStreamConfig simulcastStreamConfig);
    public native int getState();
    public native LocalVideoTrackStats getStatistics();
    public native void destroyStatistics(LocalVideoTrackStats stats);
}
