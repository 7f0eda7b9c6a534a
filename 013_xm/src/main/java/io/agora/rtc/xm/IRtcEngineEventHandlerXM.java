package io.agora.rtc.xm;

import io.agora.rtc.IRtcEngineEventHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handler for the extended engine; the stats objects passed to its callbacks are the live objects
 * the engine keeps filling, so they change after the callback returns.
 */
public abstract class IRtcEngineEventHandlerXM extends IRtcEngineEventHandler {
    public static class AudioStats {
        public short delay;
        public short lost;
    }

    public static class RemoteVideoStats {
        public short delay;
        public short lost;
        public short frameRate;
        public short KBitRate;
        public short width;
        public short height;
    }

    public static class LocalVideoStats {
        public short frameRate;
        public short KBitRate;
        public short width;
        public short height;
    }

    public static class LocalMediaStats {
        /**
         * Created eagerly so callers can write video fields without a null check.
         */
        public LocalVideoStats video = new LocalVideoStats();
    }

    public static class RemoteMediaStats {
        public AudioStats audio = new AudioStats();
        public RemoteVideoStats video = new RemoteVideoStats();
    }

    public static class SessionStats extends IRtcEngineEventHandler.SessionStats {
        public String codec;
        public int memAppUsage;
        public int audioVolume;
        public int audioRouting;
        public ArrayList<LocalMediaStats> localMediaStats = new ArrayList<>();
        /**
         * Keyed by remote uid; each list gains one averaged entry per stats tick while that uid
         * has pending samples.
         */
        public HashMap<Integer, ArrayList<RemoteMediaStats>> remoteMediaStats = new HashMap<>();
        /**
         * One entry per stats tick, tx and rx bytes added together.
         */
        public ArrayList<Integer> bytes = new ArrayList<>();  // sum of tx & rx
        public ArrayList<Double> cpuUsage = new ArrayList<>();
    }

    /**
     * Occurs when you leave the channel.
     * @param stats Call statistics that includes the call duration, data transmitted, and so on.
     */
    public void onLeaveChannel(SessionStats stats) { }

    /**
     * The periodic update of Call statistics.
     * @param stats Call statistics that includes the call duration, data transmitted, and so on.
     */
    public void onUpdateSessionStats(SessionStats stats) { }

    /**
     * Receives the raw event id (1001, 1003 or 1004) as the error code, before the base handler
     * sees the event.
     */
    public void onErrorXM(int err) { }
}
