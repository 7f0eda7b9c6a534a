/*
 * Extends the engine so that call statistics build up in one SessionStats object, which the
 * handler gets on each periodic update and on leaving. Joining creates that object and a per-uid
 * map of raw samples. The first frames, video stats and transport quality events add samples to
 * the map. After the first successful join, a 5-second timer averages each uid's samples into one
 * new local or remote entry and then clears them. The timer thread and the event callbacks share
 * the map and the stats under the instance lock. Leaving stops the timer and drops the map, but
 * the stats object stays until it is released or cleared.
 */
package io.agora.rtc.xm;

import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Debug;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.internal.RtcEngineImpl;
import io.agora.rtc.internal.RtcEngineMessage;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public final class RtcEngineXM extends RtcEngineImpl {
    /**
     * Last known resolution of one stream, narrowed to short on construction.
     */
    private class VideoResolution {
        public VideoResolution(int w, int h) {
            width = (short)w;
            height = (short)h;
        }

        public short width;
        public short height;
    }

    /**
     * One video stats sample: the frame count and byte count as reported by one event.
     */
    private class VideoFrameRate {
        public VideoFrameRate(int f, int b) {
            frames = f;
            bytes = b;
        }

        public int frames;
        public int bytes;
    }

    /**
     * One transport quality sample; the delay already includes jitter, which onMediaQuality adds.
     */
    private class MediaQuality {
        public MediaQuality(short d, short l) {
            delay = d;
            lost = l;
        }

        public short delay;
        public short lost;
    }

    /**
     * Samples gathered for one uid between timer ticks; onLocalMediaStats and onRemoteMediaStats
     * empty its lists each tick, but the resolution is kept.
     */
    private class TempMediaStats {
        public VideoResolution videoResolution;
        public List<MediaQuality> audioQualityList = new ArrayList<>();
        public List<MediaQuality> videoQualityList = new ArrayList<>();
        public List<VideoFrameRate> videoFrameRateList = new ArrayList<>();
    }

    /**
     * Handler given to the constructor; every dispatch in onEvent goes through it.
     */
    private IRtcEngineEventHandlerXM mHandler = null;
    private Timer mStatsTimer = null;
    /**
     * Null before the first joinChannel and after clearStatsObjects; the timer, the callbacks and
     * the getters all treat null as "not collecting".
     */
    private IRtcEngineEventHandlerXM.SessionStats mVoipStats = null;
    /**
     * Keyed by uid, where 0 is the local stream; it exists only between joinChannel and
     * leaveChannel.
     */
    private AbstractMap<Integer, TempMediaStats> mMediaStatsMap = null;

    /**
     * Returns the uid's sample bucket and creates it on first use, or null when no channel session
     * is active, so samples that come outside a session are dropped.
     */
    private TempMediaStats getTempMediaStats(int uid) {
        if (mMediaStatsMap == null) {
            return null;
        }

        TempMediaStats m =  mMediaStatsMap.get(uid);
        if (m == null) {
            m = new TempMediaStats();
            mMediaStatsMap.put(uid, m);
        }
        return m;
    }

    /**
     * Called from onTimer under the lock; it recreates the list if a caller has set it to null.
     */
    private ArrayList<IRtcEngineEventHandlerXM.LocalMediaStats> getLocalMediaStats() {
        if (mVoipStats == null) {
            return null;
        }
        
        if (mVoipStats.localMediaStats == null) {
            mVoipStats.localMediaStats = new ArrayList<>();
        }
        return mVoipStats.localMediaStats;
    }

    /**
     * Lazily creates the per-uid history list, so a remote uid gets an entry list only once it has
     * had a timer tick.
     */
    private ArrayList<IRtcEngineEventHandlerXM.RemoteMediaStats> getRemoteMediaStats(int uid) {
        if (mVoipStats == null) {
            return null;
        }

        ArrayList<IRtcEngineEventHandlerXM.RemoteMediaStats> m = mVoipStats.remoteMediaStats.get(uid);
        if (m == null) {
            m = new ArrayList<>();
            mVoipStats.remoteMediaStats.put(uid, m);
        }
        return m;
    }


    /**
     * The profile turns off audio quality reports and keeps transport quality reports, which feed
     * onMediaQuality via event 1101.
     */
    public RtcEngineXM(Context context, String vendorKey, IRtcEngineEventHandlerXM handler, boolean videoEnabled) {
        super(context, vendorKey, handler);
        mHandler = handler;

        setPreferHeadset(false);
        setProfile("{\"mediaSdk\":{\"reportAudioQuality\":false, \"reportTransportQuality\":true},\"audioEngine\":{\"miapp\":true}}", true);
        enableAudioVolumeIndication(400, 3);
    }

    /**
     * Drops both objects, so later samples and ticks do nothing until the next joinChannel.
     */
    public synchronized void clearStatsObjects() {
        mVoipStats = null;
        mMediaStatsMap = null;
    }

    /**
     * Fresh objects on each join, so totals from an earlier call are replaced rather than added
     * to.
     */
    private void createStatsObjects() {
        mVoipStats = new IRtcEngineEventHandlerXM.SessionStats();
        mMediaStatsMap = new HashMap<>();
    }

    private int getAudioRouting() {
        return getAudioRouting(getAudioManager());
    }

    /**
     * Checks run in a fixed order, so Bluetooth SCO wins over a wired headset, and a headset wins
     * over the speakerphone; the fallback covers none of these.
     */
    private int getAudioRouting(AudioManager audioManager) {
        if (audioManager == null) {
            audioManager = getAudioManager();
        }

        if (audioManager.isBluetoothScoOn()) {
            return 5;
        }

        if (audioManager.isWiredHeadsetOn()) {
            return 0;
        }
        
        if (audioManager.isSpeakerphoneOn()) {
            return 3;
        }

        return 1;
    }

    /**
     * Called only from udpateSessionStats after it has checked that mVoipStats is not null.
     */
    private void updateAudioDeviceState() {
        final AudioManager audioManager = getAudioManager();

        int volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // The volume becomes a percentage of the stream maximum: volume 5 of max 7 gives 500 / 7 =
        // 71. A zero maximum would divide by zero, so the raw volume is kept instead.
        if (maxVolume > 0) {
            mVoipStats.audioVolume = volume * 100 / maxVolume;
        } else {
            mVoipStats.audioVolume = volume;
        }
        mVoipStats.audioRouting = getAudioRouting(audioManager);
    }

    /**
     * Sums the total PSS and total private dirty memory of this process, which Android reports in
     * kilobytes.
     */
    private int getAppMemoryUsage() {
        ActivityManager activityManager = getActivityManager();

        final int[] myPid = {android.os.Process.myPid()};
        final Debug.MemoryInfo[] mis = activityManager.getProcessMemoryInfo(myPid);
        if (mis == null) {
            return 0;
        }

        // The array holds one entry per requested pid, and only this process's pid was asked for.
        Debug.MemoryInfo mi = mis[0];
        return mi.getTotalPss() + mi.getTotalPrivateDirty();
    }

    /**
     * Runs on each periodic stats event, just before the handler gets the same object.
     */
    private synchronized void udpateSessionStats() {
        if (mVoipStats == null) {
            return;
        }

        updateAudioDeviceState();
        mVoipStats.memAppUsage = getAppMemoryUsage();
    }

    /**
     * Keeps the latest codec from the call parameters event; nothing happens if no session is
     * active.
     */
    private synchronized void udpateCallParameters(RtcEngineMessage.MediaCallParameters param) {
        if (mVoipStats != null) {
            mVoipStats.codec = param.codec;
        }
    }

    public IRtcEngineEventHandlerXM.SessionStats getVoipStatsXM() {
        return mVoipStats;
    }

    /**
     * Returns the XM subclass object, so the base-typed getter and getVoipStatsXM share a single
     * instance.
     */
    public final IRtcEngineEventHandler.SessionStats getVoipStats() {
        return getVoipStatsXM();
    }

    //
    // media callback
    //
    @Override
    final protected void onEvent(int eventId, byte[] evt, String report) {
        // With no handler, nothing is forwarded, not even to the base class.
        if (mHandler == null) {
            return;
        }

        switch(eventId) {
            case 13006: // leave channel
                super.onEvent(eventId, evt, report);
                mHandler.onLeaveChannel(mVoipStats);
                break;
            case 13010: // periodic stats update
                super.onEvent(eventId, evt, report);
                udpateSessionStats();
                mHandler.onUpdateSessionStats(mVoipStats);
                break;
            case 1001: // errors
            case 1003:
            // The handler is told first, then the base class handles the error as usual.
            case 1004: {
                mHandler.onErrorXM(eventId);
                super.onEvent(eventId, evt, report);
                break;
            }
            case 1002: { // call parameters
                RtcEngineMessage.MediaCallParameters mcp = new RtcEngineMessage.MediaCallParameters();
                mcp.unmarshall(evt);
                udpateCallParameters(mcp);
                super.onEvent(eventId, evt, report);
                break;
            }
            case 13001: // join channel success
                // This case and the cases below it do not call super.onEvent; each helper forwards
                // to the handler itself.
                onJoinChannelSuccess(evt);
                break;
            case 14002: // first remote video frame
                onFirstRemoteVideoFrame(evt);
                break;
            case 14003: // local video stats
                onLocalVideoStat(evt);
                break;
            case 14004: // remote video stats
                onRemoteVideoStat(evt);
                break;
            case 1101: // transport quality
                onMediaQuality(evt);
                break;
            case 14005: // first local video frame
                onFirstLocalVideoFrame(evt);
                break;
            default:
                super.onEvent(eventId, evt, report);
                break;
        }
    }

    @Override
    public int joinChannel(String vendorKey, String channelName, String optionalInfo, int optionalUid) {
        // Must run before the base join so that stats from the first events already have somewhere
        // to go.
        createStatsObjects();
        return super.joinChannel(vendorKey, channelName, optionalInfo, optionalUid);
    }

    @Override
    public int leaveChannel() {
        int r = super.leaveChannel();
        if (mStatsTimer != null) {
            mStatsTimer.cancel();
            mStatsTimer.purge();
            mStatsTimer = null;
        }
        // mVoipStats stays set after leaving so onLeaveChannel and getVoipStatsXM still return the
        // totals; only releaseResource and clearStatsObjects drop it. The map goes under the lock
        // onTimer holds, so a running tick never sees it go.
        synchronized (this) {
            mMediaStatsMap = null;
        }
        return r;
    }

    //
    // Callbacks
    //
    private void onJoinChannelSuccess(byte[] data) {
        RtcEngineMessage.PMediaResJoinMedia pmjm = new RtcEngineMessage.PMediaResJoinMedia();
        pmjm.unmarshall(data);

        // One event type carries both cases; the firstSuccess flag chooses which handler method is
        // called.
        if (pmjm.firstSuccess) {
            mHandler.onJoinChannelSuccess(pmjm.channel, pmjm.uid, pmjm.elapsed);
        } else {
            mHandler.onRejoinChannelSuccess(pmjm.channel, pmjm.uid, pmjm.elapsed);
        }

        // Only the first join makes the timer and its 5-second task; a rejoin also arrives here
        // and keeps them.
        if (mStatsTimer == null) {
            mStatsTimer = new Timer();
            mStatsTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    onTimer();
                }
            }, 5000, 5000);
        }
    }

    /**
     * Here getVoipStats returns mVoipStats itself, so each tick adds its current tx plus rx byte
     * count and its CPU usage to the running history lists.
     */
    private void onBasicStat() {
        IRtcEngineEventHandler.SessionStats stat = getVoipStats();
        if (stat == null || mVoipStats == null) {
            return;
        }

        mVoipStats.bytes.add(stat.txBytes + stat.rxBytes);
        mVoipStats.cpuUsage.add(Double.valueOf(stat.cpuAppUsage));
    }

    /**
     * Runs on the Timer's own thread, and holds the instance lock so the callbacks cannot change a
     * bucket while it is averaged.
     */
    private synchronized void onTimer() {
        onBasicStat();

        // A null map means the channel was left, but the basic byte and CPU history was still
        // appended above.
        if (mMediaStatsMap == null) {
            return;
        }

        for (AbstractMap.Entry<Integer, TempMediaStats> e: mMediaStatsMap.entrySet()) {
            int uid = e.getKey();

            // Uid 0 is the local stream; any other uid adds to that peer's list, so each tick adds
            // at most one entry per uid.
            if (uid == 0) {
                IRtcEngineEventHandlerXM.LocalMediaStats lms = onLocalMediaStats(e.getValue());
                if (lms != null) {
                    ArrayList<IRtcEngineEventHandlerXM.LocalMediaStats> arr = getLocalMediaStats();
                    if (arr != null) {
                        arr.add(lms);
                    }
                }
            } else {
                IRtcEngineEventHandlerXM.RemoteMediaStats rms = onRemoteMediaStats(e.getValue());
                if (rms != null) {
                    ArrayList<IRtcEngineEventHandlerXM.RemoteMediaStats> arr = getRemoteMediaStats(uid);
                    if (arr != null) {
                        arr.add(rms);
                    }
                }
            }
        }
    }

    /**
     * Integer division throughout, so the result is truncated and then cast to short. Example:
     * summed frames of 90 over 3 samples gives 90 / 2 / 3 = 15.
     */
    private short calcFrameRate(int frames, int count) {
        return (short)(frames / 2 / count); 
    }

    /**
     * Bytes are turned into bits, halved, scaled to kilo units and averaged per sample. Example:
     * 450000 bytes over 3 samples gives 3600000 / 2 / 1000 / 3 = 600.
     */
    private short calcKBitRate(int bytes, int count) {
        return (short)(bytes * 8 / 2 / 1000 / count); 
    }

    /**
     * Only the resolution and frame samples go into the local entry; quality samples for uid 0 are
     * not read here.
     */
    private IRtcEngineEventHandlerXM.LocalMediaStats onLocalMediaStats(TempMediaStats ms) {
        IRtcEngineEventHandlerXM.LocalMediaStats stats = new IRtcEngineEventHandlerXM.LocalMediaStats();

        if (ms.videoResolution != null) {
            stats.video.width = ms.videoResolution.width;
            stats.video.height = ms.videoResolution.height;
        }

        // When no frame samples came in, the rate fields stay 0 while the resolution may still be
        // set.
        if (!ms.videoFrameRateList.isEmpty()) {
            int count = 0;
            int bytes = 0;
            int frames = 0;

            for (VideoFrameRate vfr: ms.videoFrameRateList) {
                // +1 in case frames is zero
                frames += vfr.frames + 1;
                bytes += vfr.bytes;
                count += 1;
            }

            stats.video.frameRate = calcFrameRate(frames, count);
            stats.video.KBitRate = calcKBitRate(bytes, count);

            // Clearing makes each tick average only the samples since the previous tick.
            ms.videoFrameRateList.clear();
        }

        return stats;
    }

    /**
     * Averages audio quality, video quality and frame samples separately, so a list that is empty
     * leaves its fields at 0 in the returned entry.
     */
    private IRtcEngineEventHandlerXM.RemoteMediaStats onRemoteMediaStats(TempMediaStats ms) {
        IRtcEngineEventHandlerXM.RemoteMediaStats stats = new IRtcEngineEventHandlerXM.RemoteMediaStats();

        if (!ms.audioQualityList.isEmpty()) {
            int count = 0;
            int lost = 0;
            int delay = 0;

            for (MediaQuality q: ms.audioQualityList) {
                delay += q.delay;
                lost += q.lost;
                count += 1;
            }

            // Integer averages: delays of 40, 50 and 61 give 151 / 3 = 50.
            stats.audio.delay = (short)(delay / count);
            stats.audio.lost = (short)(lost / count);

            ms.audioQualityList.clear();
        }

        if (!ms.videoQualityList.isEmpty()) {
            int count = 0;
            int lost = 0;
            int delay = 0;

            for (MediaQuality q: ms.videoQualityList) {
                delay += q.delay;
                lost += q.lost;
                count += 1;
            }

            stats.video.delay = (short)(delay / count);
            stats.video.lost = (short)(lost / count);

            ms.videoQualityList.clear();
        }

        // The resolution is not cleared, so the last one seen repeats in every later tick.
        if (ms.videoResolution != null) {
            stats.video.width = ms.videoResolution.width;
            stats.video.height = ms.videoResolution.height;
        }

        if (!ms.videoFrameRateList.isEmpty()) {
            int count = 0;
            int bytes = 0;
            int frames = 0;

            for (VideoFrameRate vfr: ms.videoFrameRateList) {
                // +1 in case frames is zero
                frames += vfr.frames + 1;
                bytes += vfr.bytes;
                count += 1;
            }

            stats.video.frameRate = calcFrameRate(frames, count);
            stats.video.KBitRate = calcKBitRate(bytes, count);

            ms.videoFrameRateList.clear();
        }

        return stats;
    }

    /**
     * The instance lock is needed because the timer thread reads the same bucket.
     */
    private synchronized void setVideoResolution(int uid, int width, int height) {
        TempMediaStats ms = getTempMediaStats(uid);
        if (ms == null) {
            return;
        }
        ms.videoResolution = new VideoResolution(width, height);
    }

    private synchronized void addVideoFrameRate(int uid, int frames, int bytes) {
        TempMediaStats ms = getTempMediaStats(uid);
        if (ms == null) {
            return;
        }
        ms.videoFrameRateList.add(new VideoFrameRate(frames, bytes));
    }

    /**
     * The audio flag sends the sample to a separate list, so audio and video are averaged
     * independently.
     */
    private synchronized void addMediaQuality(boolean audio, int uid, short delay, short lost) {
        TempMediaStats ms = getTempMediaStats(uid);
        if (ms == null) {
            return;
        }

        if (audio) {
            ms.audioQualityList.add(new MediaQuality(delay, lost));
        } else {
            ms.videoQualityList.add(new MediaQuality(delay, lost));
        }
    }

    /**
     * The local stream is filed under uid 0, the same key that onLocalVideoStat uses.
     */
    private void onFirstLocalVideoFrame(byte[] data) {
        RtcEngineMessage.PFirstLocalVideoFrame v = new RtcEngineMessage.PFirstLocalVideoFrame();
        v.unmarshall(data);
        setVideoResolution(0, v.width, v.height);
        mHandler.onFirstLocalVideoFrame(v.width, v.height, v.elapsed);
    }

    private void onFirstRemoteVideoFrame(byte[] data) {
        RtcEngineMessage.PFirstRemoteVideoFrame v = new RtcEngineMessage.PFirstRemoteVideoFrame();
        v.unmarshall(data);
        setVideoResolution(v.uid, v.width, v.height);
        mHandler.onFirstRemoteVideoFrame(v.uid, v.width, v.height, v.elapsed);
    }

    private void onRemoteVideoStat(byte[] data) {
        RtcEngineMessage.PRemoteVideoStat v = new RtcEngineMessage.PRemoteVideoStat();
        v.unmarshall(data);

        // Uid 0 is kept for local samples, so a remote report with uid 0 is not recorded and not
        // forwarded.
        if (v.uid == 0) return;

        addVideoFrameRate(v.uid, v.frameCount, v.receivedBytes);

        mHandler.onRemoteVideoStat(v.uid, v.frameCount, v.delay, v.receivedBytes);
    }

    private void onLocalVideoStat(byte[] data) {
        RtcEngineMessage.PLocalVideoStat v = new RtcEngineMessage.PLocalVideoStat();
        v.unmarshall(data);

        // Only the hi-stream counters are sampled and passed on.
        addVideoFrameRate(0, v.hiSentFrames, v.hiSentBytes);

        mHandler.onLocalVideoStat(v.hiSentBytes, v.hiSentFrames);
    }

    private void onMediaQuality(byte[] data) {
        RtcEngineMessage.PMediaResTransportQuality tq = new RtcEngineMessage.PMediaResTransportQuality();
        tq.unmarshall(data);

        // Jitter is added to the delay, so both the stored sample and the handler callbacks see
        // the sum.
        tq.delay += tq.jitter;  // for update stats

        addMediaQuality(tq.isAudio, tq.peer_uid, tq.delay, tq.lost);

        if (tq.isAudio) {
            mHandler.onAudioTransportQuality(tq.peer_uid, tq.delay, tq.lost);
        } else {
            mHandler.onVideoTransportQuality(tq.peer_uid, tq.delay, tq.lost);
        }
    }

    /**
     * Matching ignores case; any other string, such as "LTE", maps to -1.
     */
    private int convertNetworkType(String networkType) {
        int stype = -1;

        if (networkType.equalsIgnoreCase("2G")) {
            stype = 3;
        } else if (networkType.equalsIgnoreCase("3G")) {
            stype = 4;
        } else if (networkType.equalsIgnoreCase("4G")) {
            stype = 5;
        } else if (networkType.equalsIgnoreCase("WIFI")) {
            stype = 2;
        }
        return stype;
    }

    @Override
    public synchronized void releaseResource() {
        // Stats are cleared under the lock before the base class frees its resources.
        clearStatsObjects();
        super.releaseResource();
    }

    /**
     * The mapped code, which may be -1, goes straight into the parameters JSON.
     */
    public int setLocalNetwork(String networkType) {
        int nt = convertNetworkType(networkType);
        return setParameters(formatString("{\"mediaSdk\":{\"videoStream\":{\"localNetwork\":%d}}}", nt));
    }

    public int setRemoteNetwork(String networkType) {
        int nt = convertNetworkType(networkType);
        return setParameters(formatString("{\"mediaSdk\":{\"videoStream\":{\"remoteNetwork\":%d}}}", nt));
    }

    /**
     * The boolean is formatted as true or false, so the JSON stays valid.
     */
    public int setPowerStatus(int power, boolean isCharge) {
        return setParameters(formatString("{\"mediaSdk\":{\"videoStream\":{\"power\":%d, \"charging\":%b}}}", power, isCharge));
    }

    /**
     * The limit goes through setProfile under audioEngine, not through setParameters like the
     * setters above it.
     */
    public int setVideoBitrateLimitation(int maxBitrate) {
        return setProfile(formatString("{\"audioEngine\":{\"maxBitRateSupported\":%d}}", maxBitrate), true);
    }

    /**
     * Locale.US keeps the numbers in ASCII digits with no grouping, whatever the device locale.
     */
    private static String formatString(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }
}
