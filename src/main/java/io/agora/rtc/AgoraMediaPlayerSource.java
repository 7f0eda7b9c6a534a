/*
 * Java handle for a native media player source. Opening, playback control and seeking are native
 * and mostly return an int, while positions and durations are longs. getStreamInfo takes a long
 * index, the same type getStreamCount returns, and its result has a matching destroyStreamInfo
 * call. Observers are unregistered by passing the same instance that was registered.
 */
package io.agora.rtc;

public class AgoraMediaPlayerSource {
    private long cptr;
    /**
     * Private and not assigned by Java code in this class; registration happens only through the
     * native methods below.
     */
    private IAgoraMediaPlayerSourceObserver _AgoraMediaPlayerSourceObserver;
    private IAudioFrameObserver _AudioFrameObserver;
    public AgoraMediaPlayerSource(long cptr) {
        this.cptr = cptr;
    }

    private native void ndestroy();

    /**
     * ndestroy runs while cptr still holds its value, then the field is set to 0.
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

    public native long getStreamCount();

    public native MediaStreamInfo getStreamInfo(long index);

    public native void destroyStreamInfo(MediaStreamInfo info);

    public native int setLoopCount(int loopCount);

    public native int changePlaybackSpeed(int speed);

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
