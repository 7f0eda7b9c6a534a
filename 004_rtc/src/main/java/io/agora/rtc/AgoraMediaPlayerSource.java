/*
 * Controls a media player through native methods on the long it was built with. It opens a url at
 * a start position, then plays, pauses, resumes, stops, seeks and loops. It can also report
 * duration, position, stream count and state, pick audio tracks and subtitles, take screenshots,
 * and register source and audio frame observers.
 */
package io.agora.rtc;

public class AgoraMediaPlayerSource {
    private long cptr;

    private IAgoraMediaPlayerSourceObserver _AgoraMediaPlayerSourceObserver;
    private IAudioFrameObserver _AudioFrameObserver;

    public AgoraMediaPlayerSource(long cptr){
        this.cptr = cptr;
    }

    private native void ndestroy();
    /**
     * Calls ndestroy first and only then zeroes cptr.
     */
    public void destroy() {
        ndestroy();
        cptr = 0;
    }


    public native int getSourceId();
    public native int open(String url, long startPos);
    public native int play();
    public native int pause();
    public native int stop();
    public native int resume();
    public native int seek(long newPos);
    public native long getDuration();
    public native long getPlayPosition();
    /**
     * Returns a long, which matches the long index that getStreamInfo takes.
     */
    public native long getStreamCount();
    /**
     * Pairs with destroyStreamInfo below, which takes the returned MediaStreamInfo back.
     */
    public native MediaStreamInfo getStreamInfo(long index);
    public native void destroyStreamInfo(MediaStreamInfo info);
    public native int setLoopCount(int loopCount);
    public native int selectAudioTrack(int index);
    public native int setPlayerOption(String key, int value);
    public native int takeScreenshot(String filename);
    public native int selectInternalSubtitle(int index);
    public native int setExternalSubtitle(String url);
    public native int getState();
    public native int registerPlayerSourceObserver(IAgoraMediaPlayerSourceObserver observer);
    public native int unregisterPlayerSourceObserver(IAgoraMediaPlayerSourceObserver observer);
    public native int registerAudioFrameObserver(IAudioFrameObserver observer);
    public native int unregisterAudioFrameObserver(IAudioFrameObserver observer);
}
