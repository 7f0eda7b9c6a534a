package io.agora.mediaplayer.data;

/**
 * One stream of an opened media source, filled in by native code.
 */
public class MediaStreamInfo {
    public static final int STREAM_TYPE_VIDEO = 1;
    public static final int STREAM_TYPE_AUDIO = 2;

    public int streamIndex;
    public int mediaStreamType;
    public String codecName;
    public int audioSampleRate;
    public int audioChannels;
    public int audioBitsPerSample;
    /** In milliseconds. */
    public long duration;
}
