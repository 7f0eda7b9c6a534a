package io.agora.rtc;

/**
 * Holder of one remote video stream's receive figures, with no validation. Every value is zero
 * after the no-argument constructor.
 */
public class RemoteVideoTrackStats {
    private int uid;                    // The remote user ID.
    private int delay;                  // The delay (ms) of the video stream
    private int width;                  // The width (pixels) of the video stream
    private int height;                 // The height (pixels) of the video stream
    /**
     * In Kbps here, while LocalVideoTrackStats reports its bitrates in bits per second.
     */
    private int receivedBitrate;        // The bitrate (Kbps) received since the last count
    private int decoderOutputFrameRate; // The decoder output frame rate (fps)
    private int rendererOutputFrameRate;// The renderer output frame rate (fps)
    /**
     * An int holds only whole percentages, so a fractional loss rate cannot be represented.
     */
    private int packetLossRate;         // The video packet loss rate (%)
    private int rxStreamType;           // The video stream type received by the current user
    private int totalFrozenTime;        // Total freeze time (ms) of the remote video stream after the remote user joins the channel

    /**
     * Stored as a truncated integer percent. For example, 500 ms frozen against 9500 ms rendered
     * gives 500 / (9500 + 500) × 100 = 5.
     */
    private int frozenRate;             // Total freeze time / (Total time for video rendering + Total video stream freeze time) × 100(%) of the remote video stream after the remote user joins the channel
    private int totalDecodedFrames;     // Total number of video frames decoded

    public RemoteVideoTrackStats() {
    }

    /**
     * Takes twelve int parameters in field order. Any two swapped still compile, whereas the
     * setters name each value.
     */
    public RemoteVideoTrackStats(int uid, int delay, int width, int height, int receivedBitrate, int decoderOutputFrameRate, int rendererOutputFrameRate, int packetLossRate, int rxStreamType, int totalFrozenTime, int frozenRate, int totalDecodedFrames) {
        this.uid = uid;
        this.delay = delay;
        this.width = width;
        this.height = height;
        this.receivedBitrate = receivedBitrate;
        this.decoderOutputFrameRate = decoderOutputFrameRate;
        this.rendererOutputFrameRate = rendererOutputFrameRate;
        this.packetLossRate = packetLossRate;
        this.rxStreamType = rxStreamType;
        this.totalFrozenTime = totalFrozenTime;
        this.frozenRate = frozenRate;
        this.totalDecodedFrames = totalDecodedFrames;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getReceivedBitrate() {
        return receivedBitrate;
    }

    public void setReceivedBitrate(int receivedBitrate) {
        this.receivedBitrate = receivedBitrate;
    }

    public int getDecoderOutputFrameRate() {
        return decoderOutputFrameRate;
    }

    public void setDecoderOutputFrameRate(int decoderOutputFrameRate) {
        this.decoderOutputFrameRate = decoderOutputFrameRate;
    }

    public int getRendererOutputFrameRate() {
        return rendererOutputFrameRate;
    }

    public void setRendererOutputFrameRate(int rendererOutputFrameRate) {
        this.rendererOutputFrameRate = rendererOutputFrameRate;
    }

    public int getPacketLossRate() {
        return packetLossRate;
    }

    public void setPacketLossRate(int packetLossRate) {
        this.packetLossRate = packetLossRate;
    }

    public int getRxStreamType() {
        return rxStreamType;
    }

    public void setRxStreamType(int rxStreamType) {
        this.rxStreamType = rxStreamType;
    }

    public int getTotalFrozenTime() {
        return totalFrozenTime;
    }

    public void setTotalFrozenTime(int totalFrozenTime) {
        this.totalFrozenTime = totalFrozenTime;
    }

    public int getFrozenRate() {
        return frozenRate;
    }

    public void setFrozenRate(int frozenRate) {
        this.frozenRate = frozenRate;
    }

    public int getTotalDecodedFrames() {
        return totalDecodedFrames;
    }

    public void setTotalDecodedFrames(int totalDecodedFrames) {
        this.totalDecodedFrames = totalDecodedFrames;
    }
}
