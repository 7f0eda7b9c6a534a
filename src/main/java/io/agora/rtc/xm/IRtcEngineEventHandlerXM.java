/*
 * Declares the callbacks and stats records for an extended RTC engine. It has plain holder classes
 * for per-user audio and video figures, and a stats class that extends the base engine's RtcStats
 * with per-tick series. Every callback body is empty, so an app overrides only the ones it needs.
 * RtcEngineXM fills these records and calls the callbacks from its event dispatch.
 */
package io.agora.rtc.xm;

import io.agora.rtc.IRtcEngineEventHandler;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class IRtcEngineEventHandlerXM extends IRtcEngineEventHandler {
    /**
     * Values are averages over one timer tick, truncated to whole numbers, and stay 0 when no
     * samples arrived in that tick.
     */
    public static class AudioStats {
        /**
         *
         * packet loss rate
         *
         */
        public short lost;

        /**
         *
         * network delay
         *
         */
        public short delay;
    }

    public static class RemoteVideoStats {
        /**
         *
         * packet loss rate
         *
         */
        public short lost;

        /**
         *
         * network delay
         *
         */
        public short delay;

        /**
         *
         * bitrate
         *
         */
        public short KBitRate;

        /**
         *
         * framerate
         *
         */
        public short frameRate;

        /**
         *
         * video resolution, width
         *
         */
        public short width;

        /**
         *
         * video resolution, height
         *
         */
        public short height;
    }

    public static class LocalVideoStats {
        /**
         *
         * bitrate
         *
         */
        public short KBitRate;

        /**
         *
         * framerate
         *
         */
        public short frameRate;

        /**
         *
         * video resolution, width
         *
         */
        public short width;

        /**
         *
         * video resolution, height
         *
         */
        public short height;
    }

    public static class LocalMediaStats {
        /**
         * Allocates video up front so the engine can assign its fields without a null check.
         */
        public LocalMediaStats () {
            video = new LocalVideoStats();
        }

        public LocalVideoStats video;
    }

    public static class RemoteMediaStats {
        /**
         * Both parts are allocated here so the engine can fill audio and video fields directly.
         */
        public RemoteMediaStats() {
            audio = new AudioStats();
            video = new RemoteVideoStats();
        }

        /**
         *
         * audio stats
         *
         */
        public AudioStats audio;

        /**
         *
         * video stats
         *
         */
        public RemoteVideoStats video;
    }

    public static class RtcStats extends IRtcEngineEventHandler.RtcStats {
        /**
         *
         * AudioCodec ID
         *
         */
        public String codec;

        /**
         *
         * memory used
         *
         */
        public int memAppUsage;

        /**
         *
         * audio volume
         *
         */
        public int audioVolume;

        /**
         *
         * audio routing
         *
         */
        public int audioRouting;

        /**
         * Gains one entry per 5 second stats tick while in a channel.
         */
        public ArrayList<LocalMediaStats> localMediaStats = new ArrayList();

        /**
         *
         * media quality for users
         *
         */
        public HashMap<Integer, ArrayList<RemoteMediaStats>> remoteMediaStats = new HashMap();
        /**
         * Holds one summed sent-plus-received byte count per tick, and cpuUsage below gets one
         * value per tick in step with it.
         */
        public ArrayList<Integer> bytes = new ArrayList();
        public ArrayList<Double> cpuUsage = new ArrayList();
    }

    /**
     * The engine passes its XM stats here, which are null after clearStatsObjects.
     */
    public void onLeaveChannel(RtcStats stats) {
    }
    public void onUpdateSessionStats(RtcStats stats) {
    }

    /**
     * Receives the raw per-event values, while averaged copies per tick go into remoteMediaStats.
     */
    public void onAudioTransportQuality(int uid, short delay, short lost) { };
    public void onVideoTransportQuality(int uid, short delay, short lost) { };
    /**
     * Gets the error code: 1001 and 1002 each time, 1003 and 1018 once per channel.
     */
    public void onErrorXM(int err) {
    }

    /**
     * Receives the level last computed from the local frame rate: 1 for an average of 14 or more,
     * up to 5 after a long run of near-zero rates, and 0 before any local sample.
     */
    public void onNetworkQualityXM(int quality){
    }
}
