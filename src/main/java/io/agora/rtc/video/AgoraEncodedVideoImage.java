/*
 * Holds one encoded video frame as plain public fields, with int constants for the values that the
 * frame type and rotation fields take.
 */
package io.agora.rtc.video;

public class AgoraEncodedVideoImage {
    public static final int VIDEO_FRAME_TYPE_BLANK_FRAME = 0;
    public static final int VIDEO_FRAME_TYPE_KEY_FRAME = 3;
    public static final int VIDEO_FRAME_TYPE_DELTA_FRAME = 4;
    public static final int VIDEO_FRAME_TYPE_B_FRAME = 7;
    public static final int VIDEO_ORIENTATION_0 = 0;
    public static final int VIDEO_ORIENTATION_90 = 90;
    public static final int VIDEO_ORIENTATION_180 = 180;
    public static final int VIDEO_ORIENTATION_270 = 270;
    public int length = 0;
    /**
     * Starts at 0, which equals VIDEO_FRAME_TYPE_BLANK_FRAME until a caller sets another type.
     */
    public int frameType = 0;
    public long frameNum = 0;
    public long timeStamp = 0;
    public byte[] buf = null;
    /**
     * Starts at 0, which matches VIDEO_ORIENTATION_0.
     */
    public int rotation = 0;
    public int frameRate = 0;
}
