/*
 * Holds the tuning settings that the conference manager hands to the session, built with chained
 * setters that each log the value and return this. The encoding size is stored as a level plus an
 * aspect ratio. It is turned into pixels only by the width and height getters, which look it up in
 * one of three tables. The level is checked when it is set, so the getters can index the tables
 * directly.
 */
package com.qiniu.pili.droid.rtcstreaming;

import android.util.Log;

public class RTCConferenceOptions {
    /**
     * Only levels -1 to 4 and 11 to 12 are accepted; values 5 to 10 fall between the two ranges
     * and are rejected by setVideoEncodingSizeLevel.
     */
    public final static int VIDEO_ENCODING_SIZE_DEFAULT = -1;
    public final static int VIDEO_ENCODING_SIZE_HEIGHT_240 = 0;
    public final static int VIDEO_ENCODING_SIZE_HEIGHT_480 = 1;
    public final static int VIDEO_ENCODING_SIZE_HEIGHT_544 = 2;
    public final static int VIDEO_ENCODING_SIZE_HEIGHT_720 = 3;
    public final static int VIDEO_ENCODING_SIZE_HEIGHT_1088 = 4;
    /**
     * The special levels ignore the ratio and always pick a fixed size from specialSizes.
     */
    public final static int VIDEO_ENCODING_SIZE_192_144 = 11;
    public final static int VIDEO_ENCODING_SIZE_640_352 = 12;

    /**
     * Rows are indexed by the height levels 0 to 4; each row is width then height.
     */
    private static final int[][] fourThreeSizes = {
            {320, 240},
            {640, 480},
            {720, 544},
            {960, 720},
            {1440,1088},
    };
    /**
     * Uses the same height levels as the 4:3 table with wider widths; e.g. level 4 gives
     * 1920x1088, and each height is a multiple of 16.
     */
    private static final int[][] sixteenNineSizes = {
            {424, 240},
            {848, 480},
            {960, 544},
            {1280, 720},
            {1920, 1088},
    };
    //特殊尺寸
    private static final int[][] specialSizes = {
            {192, 144},
            {640, 352},
    };

    /**
     * Chooses which table levels 0 to 4 read from; it has no effect on the default or special
     * levels.
     */
    public enum VIDEO_ENCODING_SIZE_RATIO {
        RATIO_4_3,  //4:3
        RATIO_16_9, //16:9
    }

    /**
     * Bitrates are in bits per second: defaults 100 kbps to 300 kbps.
     */
    private int minVideoBitrate = 100 * 1000;
    private int maxVideoBitrate = 300 * 1000;
    private boolean hwCodecEnabled = false;
    private boolean builtInAECEnabled = false;
    private int reconnectTimes = 1; // default retry 1 time
    /**
     * Timeout in milliseconds: 5000 is five seconds.
     */
    private int connectTimeout = 5 * 1000;

    //音视频编码数据
    private VIDEO_ENCODING_SIZE_RATIO encodingSizeRatio = VIDEO_ENCODING_SIZE_RATIO.RATIO_16_9;
    /**
     * Default level makes the width and height getters return 0.
     */
    private int encodingSizeLevel = VIDEO_ENCODING_SIZE_DEFAULT;
    /**
     * Stays 0 unless setVideoEncodingFps is called.
     */
    private int encodingFps = 0;

    /**
     * Both values are stored as given, in bits per second, and are not compared with each other.
     */
    public RTCConferenceOptions setVideoBitrateRange(int minVideoBitrate, int maxVideoBitrate) {
        Log.d("RTCConferenceOptions", "setVideoBitrateRange: " + minVideoBitrate + ", " + maxVideoBitrate);
        this.minVideoBitrate = minVideoBitrate;
        this.maxVideoBitrate = maxVideoBitrate;
        return this;
    }

    public RTCConferenceOptions setVideoEncodingSizeRatio(VIDEO_ENCODING_SIZE_RATIO ratio) {
        Log.d("RTCConferenceOptions", "setVideoEncodingSizeRatio: " + ratio);
        encodingSizeRatio = ratio;
        return this;
    }

    public RTCConferenceOptions setVideoEncodingSizeLevel(int level) {
        Log.d("RTCConferenceOptions", "setVideoEncodingSizeLevel: " + level);
        // Two closed ranges are allowed. For example, 2 or 11 is stored, while 7 or 13 throws and
        // leaves the previous level in place.
        if (
                ((level >= VIDEO_ENCODING_SIZE_DEFAULT) &&
                 (level <= VIDEO_ENCODING_SIZE_HEIGHT_1088)) ||
                ((level >= VIDEO_ENCODING_SIZE_192_144) &&
                 (level <= VIDEO_ENCODING_SIZE_640_352))
        ) {
            encodingSizeLevel = level;
            return this;
        }
        throw new IllegalArgumentException("Illegal encoding size level !");
    }

    /**
     * Any int is stored unchanged.
     */
    public RTCConferenceOptions setVideoEncodingFps(int fps) {
        Log.d("RTCConferenceOptions", "setVideoEncodingFps: " + fps);
        this.encodingFps = fps;
        return this;
    }

    public RTCConferenceOptions setHWCodecEnabled(boolean enabled) {
        Log.d("RTCConferenceOptions", "setHWCodecEnabled: " + enabled);
        hwCodecEnabled = enabled;
        return this;
    }

    public RTCConferenceOptions setBuiltInAECEnabled(boolean enabled) {
        Log.d("RTCConferenceOptions", "setBuiltInAECEnabled: " + enabled);
        builtInAECEnabled = enabled;
        return this;
    }

    /**
     * Any int is stored; the default is one retry.
     */
    public RTCConferenceOptions setReconnectTimes(int reconnectTimes) {
        Log.d("RTCConferenceOptions", "setReconnectTimes: " + reconnectTimes);
        this.reconnectTimes = reconnectTimes;
        return this;
    }

    /**
     * The value is taken as milliseconds, like the 5000 default.
     */
    public RTCConferenceOptions setConnectTimeout(int connectTimeout) {
        Log.d("RTCConferenceOptions", "setConnectTimeout: " + connectTimeout);
        this.connectTimeout = connectTimeout;
        return this;
    }

    public int getMinVideoBitrate() {
        return minVideoBitrate;
    }

    public int getMaxVideoBitrate() {
        return maxVideoBitrate;
    }

    /**
     * Returns 0 for the default level, a special size for levels above 10, otherwise the ratio
     * table entry; e.g. level 3 with 16:9 gives 1280.
     */
    public int getVideoEncodingWidth() {
        if (encodingSizeLevel == VIDEO_ENCODING_SIZE_DEFAULT) {
            return 0;
        }

        // 特殊尺寸从 11 开始编号
        if (encodingSizeLevel > 10) {
            // Level 11 maps to index 0 and 12 to index 1.
            int index = encodingSizeLevel - 10 - 1;
            return specialSizes[index][0];
        }

        // Reads the 4:3 table only when that ratio was chosen explicitly; the default 16:9 and a
        // null ratio both fall through to the 16:9 table.
        if (encodingSizeRatio == VIDEO_ENCODING_SIZE_RATIO.RATIO_4_3) {
            return fourThreeSizes[encodingSizeLevel][0];
        }
        return sixteenNineSizes[encodingSizeLevel][0];
    }

    /**
     * Same mapping as the width getter; e.g. level 1 with 4:3 gives 480.
     */
    public int getVideoEncodingHeight() {
        if (encodingSizeLevel == VIDEO_ENCODING_SIZE_DEFAULT) {
            return 0;
        }

        if (encodingSizeLevel > 10) {
            // Same index arithmetic as the width getter: level 12 gives specialSizes[1], so the
            // height is 352.
            int index = encodingSizeLevel - 10 - 1;
            return specialSizes[index][1];
        }

        // Must pick the same table as the width getter so that width and height always come from
        // one row.
        if (encodingSizeRatio == VIDEO_ENCODING_SIZE_RATIO.RATIO_4_3) {
            return fourThreeSizes[encodingSizeLevel][1];
        }
        return sixteenNineSizes[encodingSizeLevel][1];
    }

    public int getVideoEncodingFps() {
        return encodingFps;
    }

    public boolean isHWCodecEnabled() {
        return hwCodecEnabled;
    }

    public boolean isBuiltInAECEnabled() {
        return builtInAECEnabled;
    }

    public int getReconnectTimes() {
        return reconnectTimes;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }
}
