/*
 * Stream publishing service made by AgoraService.createRtmpStreamingService for a connection and
 * channel id. It adds or removes publish URLs with transcoding as an int flag, sets
 * LiveTranscoding, and registers observers.
 */
package io.agora.rtc;

public class AgoraRtmpStreamingService {
    private long cptr;

    private IRtmpStreamingObserver _RtmpStreamingObserver;

    public AgoraRtmpStreamingService(long cptr){
        this.cptr = cptr;
    }

    private native void ndestroy();
    public void destroy() {
        ndestroy();
        cptr = 0;
    }
    public native int addPublishStreamUrl(String url, int transcodingEnabled);
    public native int removePublishStreamUrl(String url);
    public native int setLiveTranscoding(LiveTranscoding transcoding);
    public native int registerObserver(IRtmpStreamingObserver observer);
    public native int unregisterObserver(IRtmpStreamingObserver observer);

}
