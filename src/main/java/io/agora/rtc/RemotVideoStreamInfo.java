package io.agora.rtc;

/**
 * The three stream fields are Java bytes, signed, with a range of -128 to 127. A value above 127
 * cast in reads back negative.
 */
public class RemotVideoStreamInfo {
    /**
     * An int uid, while the observer callbacks pass uids as String.
     */
    private int uid;                         // The user ID of the remote user sending the video streams
    private byte streamType;                // The type (high/low) of the received video
    private byte currentDownscaleLevel;     // The current level used in the low/high live stream subscription mode
    /**
     * Nothing in this class keeps currentDownscaleLevel below this count.
     */
    private byte totalDownscaleLevelCounts; // The total downgrade rank set in the low/high stream subscription model

    public RemotVideoStreamInfo() {
    }

    public RemotVideoStreamInfo(int uid, byte streamType, byte currentDownscaleLevel, byte totalDownscaleLevelCounts) {
        this.uid = uid;
        this.streamType = streamType;
        this.currentDownscaleLevel = currentDownscaleLevel;
        this.totalDownscaleLevelCounts = totalDownscaleLevelCounts;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public byte getStreamType() {
        return streamType;
    }

    public void setStreamType(byte streamType) {
        this.streamType = streamType;
    }

    public byte getCurrentDownscaleLevel() {
        return currentDownscaleLevel;
    }

    public void setCurrentDownscaleLevel(byte currentDownscaleLevel) {
        this.currentDownscaleLevel = currentDownscaleLevel;
    }

    public byte getTotalDownscaleLevelCounts() {
        return totalDownscaleLevelCounts;
    }

    public void setTotalDownscaleLevelCounts(byte totalDownscaleLevelCounts) {
        this.totalDownscaleLevelCounts = totalDownscaleLevelCounts;
    }
}
