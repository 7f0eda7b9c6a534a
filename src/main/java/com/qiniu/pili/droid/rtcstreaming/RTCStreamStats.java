package com.qiniu.pili.droid.rtcstreaming;

import cn.priladex.avd.NetworkStats;

/**
 * Statistics of one stream, copied from the engine's media statistics when constructed; a stream
 * the engine has no statistics for reads as all zeros.
 */
public class RTCStreamStats {
    private int mFrameRate;
    private int mWidth;
    private int mHeight;
    private int mSentBitrate;
    private int mReceivedBitrate;
    private int mPacketLossPercent;

    public RTCStreamStats(NetworkStats.MediaStats stats) {
        if (stats != null) {
            mFrameRate = stats.getFrame_rate();
            mWidth = stats.getFrame_width();
            mHeight = stats.getFrame_height();
            mSentBitrate = stats.getBps_sent();
            mReceivedBitrate = stats.getBps_received();
            mPacketLossPercent = stats.getLostpercent();
        }
    }

    public int getFrameRate() {
        return mFrameRate;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Bits per second sent for a local stream.
     */
    public int getSentBitrate() {
        return mSentBitrate;
    }

    /**
     * Bits per second received for a remote stream.
     */
    public int getReceivedBitrate() {
        return mReceivedBitrate;
    }

    public int getPacketLossPercent() {
        return mPacketLossPercent;
    }

    @Override
    public String toString() {
        return "RTCStreamStats: " + mWidth + "x" + mHeight + "@" + mFrameRate + ", sent=" + mSentBitrate
                + ", received=" + mReceivedBitrate + ", lost=" + mPacketLossPercent + "%";
    }
}
