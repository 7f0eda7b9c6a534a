/*
 * Extends the base engine to intercept native events, forward most of them to the app handler, and
 * build per-session statistics. Event handlers push raw samples into a per-uid buffer map, where
 * uid 0 is the local side. A 5 second timer started on join success averages and drains each
 * buffer into the RtcStats lists and updates a quality level from the local frame rate.
 * joinChannel must run first to create the stats objects; leaveChannel stops the timer and drops
 * the buffers, while the collected RtcStats stays until clearStatsObjects or releaseResource.
 * Shared state is guarded by the instance monitor because the timer runs on its own thread.
 */
package io.agora.rtc.xm;

import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Debug;
import android.os.Process;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.internal.RtcEngineImpl;
import io.agora.rtc.internal.RtcEngineMessage.MediaCallParameters;
import io.agora.rtc.internal.RtcEngineMessage.PError;
import io.agora.rtc.internal.RtcEngineMessage.PFirstLocalVideoFrame;
import io.agora.rtc.internal.RtcEngineMessage.PFirstRemoteVideoFrame;
import io.agora.rtc.internal.RtcEngineMessage.PLocalVideoStat;
import io.agora.rtc.internal.RtcEngineMessage.PMediaResJoinMedia;
import io.agora.rtc.internal.RtcEngineMessage.PMediaResTransportQuality;
import io.agora.rtc.internal.RtcEngineMessage.PRemoteVideoStat;
import io.agora.rtc.xm.IRtcEngineEventHandlerXM.LocalMediaStats;
import io.agora.rtc.xm.IRtcEngineEventHandlerXM.RemoteMediaStats;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public final class RtcEngineXM extends RtcEngineImpl {
	/**
	 * Narrows the resolution to short to match the short width and height fields it is later
	 * copied into.
	 */
	private class VideoResolution {
		public VideoResolution(int w, int h) {
			width = (short)w;
			height = (short)h;
		}

		public short width;
		public short height;
	}

	private class VideoFrameRate {
		public VideoFrameRate(int f, int b) {
			frameRate = f;
			bitRate = b;
		}

		public int frameRate;
		public int bitRate;
	}

	private class MediaQuality {
		public MediaQuality(short d, short l) {
			delay = d;
			lost = l;
		}

		public short delay;
		public short lost;
	}

	/**
	 * Holds the samples for one uid gathered between two timer ticks; each tick averages and
	 * clears the lists, while videoResolution is kept and copied again on every tick.
	 */
	private class TempMediaStats {
		public VideoResolution videoResolution;
		public List<MediaQuality> audioQualityList = new ArrayList<MediaQuality>();
		public List<MediaQuality> videoQualityList = new ArrayList<MediaQuality>();
		public List<VideoFrameRate> videoFrameRateList = new ArrayList<VideoFrameRate>();
	}

	private IRtcEngineEventHandlerXM mHandler = null;
	private Timer mStatsTimer = null;
	private IRtcEngineEventHandlerXM.RtcStats mVoipStats = null;
	/**
	 * Keyed by uid, with 0 for local video; it is null before joinChannel and after leaveChannel,
	 * which turns every sample setter into a no-op.
	 */
	private AbstractMap<Integer, TempMediaStats> mMediaStatsMap = null;
	private boolean mhasCameraError = false;
	private boolean mhasRecordError = false;
	/**
	 * Stays 0 until the first tick that has local frame-rate samples.
	 */
	private int networkQuality = 0;
	/**
	 * Counts consecutive low and near-zero local frame-rate averages, one step per tick.
	 */
	private int mconsLowFrameRate = 0;
	private int mconsNullFrameRate = 0;

	/**
	 * Creates a uid's buffer on its first sample, so any uid that reports anything gets an entry
	 * on every later tick.
	 */
	private TempMediaStats getTempMediaStats(int uid) {
		if (mMediaStatsMap == null) {
			return null;
		}

		TempMediaStats m = mMediaStatsMap.get(uid);
		if (m == null) {
			m = new TempMediaStats();
			mMediaStatsMap.put(uid, m);
		}
		return m;
	}

	private ArrayList<LocalMediaStats> getLocalMediaStats() {
        if (mVoipStats == null) {
            return null;
        }
		if (mVoipStats.localMediaStats == null) {
			mVoipStats.localMediaStats = new ArrayList<LocalMediaStats>();
		}
		return mVoipStats.localMediaStats;
	}

	private ArrayList<RemoteMediaStats> getRemoteMediaStats(int uid) {
        if (mVoipStats == null) {
            return null;
        }
		// One RemoteMediaStats is appended per tick for each remote uid, so list order follows
		// tick order.
		ArrayList<RemoteMediaStats> m = mVoipStats.remoteMediaStats.get(uid);
		if (m == null) {
			m = new ArrayList<RemoteMediaStats>();
			mVoipStats.remoteMediaStats.put(uid, m);
		}
		return m;
	}

	public RtcEngineXM(Context context, String vendorKey, IRtcEngineEventHandlerXM handler) {
		super(context, vendorKey, handler);
		mHandler = handler;
        setPreferHeadset(false);
        // The 540000 bitrate limit set here matches maxBitRateSupported in the profile below, and
        // setVideoBitrateLimitation changes both together.
        setParameters("{\"rtc.audio_quality_indication\":false," +
                "\"rtc.transport_quality_indication\":true," +
                "\"rtc.video.bitrate_limit\":540000" +
                "}");
		setProfile("{" +
                "\"audioEngine\":" +
                "{" +
                   "\"miapp\":true," +
                   "\"maxBitRateSupported\":540000" +
                "}" +
                "}" +
                "", true);
        enableAudioVolumeIndication(400, 3);
        monitorHeadsetEvent(false);
        monitorBluetoothHeadsetEvent(false);
	}

	/**
	 * Afterwards getVoipStatsXM returns null, and the leave and session-stat callbacks receive
	 * null until the next joinChannel.
	 */
	public synchronized void clearStatsObjects() {
		mVoipStats = null;
		mMediaStatsMap = null;
	}

	/**
	 * Runs on each joinChannel, so every session starts with empty series and earlier ones are
	 * discarded.
	 */
	private void createStatsObjects() {
		mVoipStats = new IRtcEngineEventHandlerXM.RtcStats();
		mMediaStatsMap = new HashMap<Integer, TempMediaStats>();
	}

	private int getAudioRouting() {
		return getAudioRouting(null);
	}

	/**
	 * The order of checks sets precedence: a Bluetooth SCO link wins over a wired headset, which
	 * wins over speakerphone, and earpiece is the fallback.
	 */
	private int getAudioRouting(AudioManager audioManager) {
		if (audioManager == null) {
			audioManager = getAudioManager();
		}
		// 5: bluetooth, 0: wired headset, 3: speakerphone, 1: earpiece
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
	 * The caller must already have checked that mVoipStats is non-null.
	 */
	private void updateAudioDeviceState() {
		AudioManager audioManager = getAudioManager();
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		if (maxVolume > 0) {
			// Stores volume as a truncated percentage of the voice-call maximum: 5 of 7 gives 500
			// / 7 = 71.
			mVoipStats.audioVolume = volume * 100 / maxVolume;
		}
		else {
			mVoipStats.audioVolume = volume;
		}
		mVoipStats.audioRouting = getAudioRouting(audioManager);
	}

	private int getAppMemoryUsage() {
		ActivityManager activityManager = getActivityManager();
		// Only this process's pid is queried, so index 0 is the single entry read.
		Debug.MemoryInfo[] memoryInfos = activityManager.getProcessMemoryInfo(new int[] { Process.myPid() });
		if (memoryInfos != null) {
			return memoryInfos[0].getTotalPss() + memoryInfos[0].getTotalPrivateDirty();
		}
		return 0;
	}

	private synchronized void udpateSessionStats() {
        if (mVoipStats == null) {
            return;
        }
		updateAudioDeviceState();
		mVoipStats.memAppUsage = getAppMemoryUsage();
	}

	private synchronized void udpateCallParameters(MediaCallParameters param) {
		if (mVoipStats != null) {
			mVoipStats.codec = param.codec;
		}
	}

	public IRtcEngineEventHandlerXM.RtcStats getVoipStatsXM() {
		return mVoipStats;
	}

	/**
	 * Final override, so code written against the base class, including onBasicStat, gets the same
	 * XM stats object.
	 */
	public final IRtcEngineEventHandler.RtcStats getVoipStats() {
		return getVoipStatsXM();
	}

	@Override
	protected final void onEvent(int eventId, byte[] evt) {
		// With no handler every event is dropped, including those the base class would otherwise
		// handle.
		if (mHandler == null) {
			return;
		}

		switch (eventId) {
		case 101:
			PError pe = new PError();
			pe.unmarshall(evt);
			switch (pe.err) {
			case 1001:
			case 1002:
				mHandler.onErrorXM(pe.err);
				break;
			case 1003:
				if (!mhasCameraError) {
					mhasCameraError = true;
					mHandler.onErrorXM(pe.err);
				}
				break;
			case 1018:
				if (!mhasRecordError) {
					mhasRecordError = true;
					mHandler.onErrorXM(pe.err);
				}
				break;
			}
			// onError receives every error code, whether or not onErrorXM fired.
			mHandler.onError(pe.err);
			break;
		case 1002:
			MediaCallParameters mcp = new MediaCallParameters();
			mcp.unmarshall(evt);
			// The codec is stored before the base class sees the event.
			udpateCallParameters(mcp);
			super.onEvent(eventId, evt);
			break;
		case 1101:
			// Cases 1101 through 14004 are not passed to super; the private handlers below call
			// the app handler themselves.
			onMediaQuality(evt);
			break;
		case 13001:
			onJoinChannelSuccess(evt);
			break;
		case 14005:
			onFirstLocalVideoFrame(evt);
			break;
		case 14002:
			onFirstRemoteVideoFrame(evt);
			break;
		case 14003:
			onLocalVideoStat(evt);
			break;
		case 14004:
			onRemoteVideoStat(evt);
			break;
		case 13006:
			// Resetting the flags here reopens the once-only gate for errors 1003 and 1018.
			mhasCameraError = false;
			mhasRecordError = false;
			super.onEvent(eventId, evt);
			// Passes the accumulated series, which leaveChannel leaves in place.
			mHandler.onLeaveChannel(mVoipStats);
			break;
		case 13010:
			super.onEvent(eventId, evt);
			// Volume, routing and memory are refreshed after the base class handles the event and
			// before the stats go to the app; networkQuality is whatever the last tick computed.
			udpateSessionStats();
			mHandler.onUpdateSessionStats(mVoipStats);
			mHandler.onNetworkQualityXM(networkQuality);
			break;
		default:
			super.onEvent(eventId, evt);
		}
	}

	@Override
	public int joinChannel(String vendorKey, String channelName, String optionalInfo, int optionalUid) {
		// The stats objects must exist before join events arrive, since the timer and the sample
		// setters return early while they are null.
		createStatsObjects();
		return super.joinChannel(vendorKey, channelName, optionalInfo, optionalUid);
	}

	@Override
	public int leaveChannel() {
		int r = super.leaveChannel();
		// purge drops the cancelled task from the queue; nulling the field lets the next join
		// success start a new timer.
		if (mStatsTimer != null) {
			mStatsTimer.cancel();
			mStatsTimer.purge();
			mStatsTimer = null;
		}
		// Under the lock onTimer holds, so a running tick never sees the map go.
		synchronized (this) {
			mMediaStatsMap = null;
		}
		return r;
	}

	private void onJoinChannelSuccess(byte[] data) {
		PMediaResJoinMedia pmjm = new PMediaResJoinMedia();
		pmjm.unmarshall(data);
		if (pmjm.firstSuccess) {
			mHandler.onJoinChannelSuccess(pmjm.channel, pmjm.uid, pmjm.elapsed);
		}
		else {
			mHandler.onRejoinChannelSuccess(pmjm.channel, pmjm.uid, pmjm.elapsed);
		}
		// Both a first join and a rejoin reach here, and the null check keeps a rejoin from
		// scheduling a second timer.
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

	private void onBasicStat() {
		// getVoipStats is overridden to return mVoipStats, so stat and mVoipStats are the same
		// object and the byte and CPU values come from its base-class fields.
		IRtcEngineEventHandler.RtcStats stat = getVoipStats();
        if (stat == null) {
            return;
        }

        if (mVoipStats == null) {
            return;
        }

        mVoipStats.bytes.add(stat.txBytes + stat.rxBytes);
        mVoipStats.cpuUsage.add(stat.cpuAppUsage);
	}

	/**
	 * Synchronized like the sample setters, so a tick never averages a list while an event thread
	 * appends to it.
	 */
	private synchronized void onTimer() {
        onBasicStat();

        if (mMediaStatsMap == null) {
            return;
        }

		for (
				Iterator<Map.Entry<Integer, TempMediaStats>> iter = mMediaStatsMap.entrySet().iterator(); iter.hasNext();
				)
		{
			Map.Entry<Integer, TempMediaStats> e = iter.next();
			int uid = e.getKey();
			// uid 0 is the local side; onRemoteVideoStat rejects uid 0, so remote video samples
			// never land here.
			if (uid == 0) {
				LocalMediaStats lms = onLocalMediaStats(e.getValue());
				if (lms != null) {
					ArrayList<LocalMediaStats> arr = getLocalMediaStats();
					if (arr != null) {
						arr.add(lms);
					}
				}
			}
			else {
				RemoteMediaStats rms = onRemoteMediaStats(e.getValue());
				if (rms != null) {
					ArrayList<RemoteMediaStats> arr = getRemoteMediaStats(uid);
					if (arr != null) {
						arr.add(rms);
					}
				}
			}
		}
	}

	/**
	 * Averages with one frame added before the integer division: 14 and 15 over 2 samples gives
	 * (29 + 1) / 2 = 15. Callers skip empty lists, so count is at least 1.
	 */
	private short calcFrameRate(int frames, int count) {
		return (short)((frames + 1) / count);
	}

	/**
	 * Takes a plain truncated mean: 300 and 501 over 2 gives 400.
	 */
	private short calcKBitRate(int bytes, int count) {
		return (short)(bytes / count);
	}

	/**
	 * A rate under 2 counts toward both the null and the low runs. Level 5 takes 100 such samples
	 * in a row, and level 4 takes 8 low ones of either kind; until then the previous level holds.
	 * A rate of 5 or more resets both runs and gives 1 for 14 and up, 2 for 10 to 13, and 3 for 5
	 * to 9.
	 */
	private void calNetworkQualityXM(int frameRate) {
		if (frameRate < 2) {
			mconsNullFrameRate += 1;
			mconsLowFrameRate += 1;
			if (mconsNullFrameRate >= 100) {
				networkQuality = 5;
			} else if (mconsLowFrameRate >= 8) {
				networkQuality = 4;
			}
		} else if (frameRate < 5) {
			mconsLowFrameRate += 1;
			if (mconsLowFrameRate >= 8) {
				networkQuality = 4;
			}
		} else {
			mconsLowFrameRate = 0;
			mconsNullFrameRate = 0;
			if (frameRate >= 14) {
				networkQuality = 1;
			} else if (frameRate >= 10) {
				networkQuality = 2;
			} else {
				networkQuality = 3;
			}
		}
	}

	/**
	 * Only the local frame rate feeds calNetworkQualityXM; a tick with no frame-rate samples
	 * leaves the level and run counters untouched and reports zero rate and bitrate.
	 */
	private LocalMediaStats onLocalMediaStats(TempMediaStats temp) {
		LocalMediaStats stats = new LocalMediaStats();
		// video
		if (temp.videoResolution != null) {
			stats.video.width = temp.videoResolution.width;
			stats.video.height = temp.videoResolution.height;
		}

		if (!temp.videoFrameRateList.isEmpty()) {
			int count = 0;
			int bytes = 0;
			int frames = 0;
			for (VideoFrameRate vfr : temp.videoFrameRateList) {
				frames += vfr.frameRate;
				bytes += vfr.bitRate;
				++count;
			}
			stats.video.frameRate = calcFrameRate(frames, count);
			stats.video.KBitRate = calcKBitRate(bytes, count);
			calNetworkQualityXM(stats.video.frameRate);
			// Clearing after averaging makes each tick cover only the samples since the previous
			// one.
			temp.videoFrameRateList.clear();
		}

		return stats;
	}

	/**
	 * Audio and video quality are averaged separately, e.g. audio delays 30 and 45 give 75 / 2 =
	 * 37; fields with no samples this tick stay 0.
	 */
	private RemoteMediaStats onRemoteMediaStats(TempMediaStats temp) {
		RemoteMediaStats stats = new RemoteMediaStats();

		if (!temp.audioQualityList.isEmpty()) {
			int count = 0;
			int lost = 0;
			int delay = 0;
			for (MediaQuality q : temp.audioQualityList) {
				delay += q.delay;
				lost += q.lost;
				++count;
			}
			stats.audio.delay = (short)(delay / count);
			stats.audio.lost = (short)(lost / count);
			temp.audioQualityList.clear();
		}

		if (!temp.videoQualityList.isEmpty()) {
			int count = 0;
			int lost = 0;
			int delay = 0;
			for (MediaQuality q : temp.videoQualityList) {
				delay += q.delay;
				lost += q.lost;
				++count;
			}
			stats.video.delay = (short)(delay / count);
			stats.video.lost = (short)(lost / count);
			temp.videoQualityList.clear();
		}

		// video
		if (temp.videoResolution != null) {
			stats.video.width = temp.videoResolution.width;
			stats.video.height = temp.videoResolution.height;
		}

		if (!temp.videoFrameRateList.isEmpty()) {
			int count = 0;
			int bytes = 0;
			int frames = 0;
			for (VideoFrameRate vfr : temp.videoFrameRateList) {
				frames += vfr.frameRate;
				bytes += vfr.bitRate;
				++count;
			}
			stats.video.frameRate = calcFrameRate(frames, count);
			stats.video.KBitRate = calcKBitRate(bytes, count);
			temp.videoFrameRateList.clear();
		}

		return stats;
	}

	/**
	 * Called only from the first-frame handlers, so the stored size is the first-frame size for
	 * the rest of the session.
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

	private synchronized void addMediaQuality(boolean audio, int uid, short delay, short lost) {
		TempMediaStats ms = getTempMediaStats(uid);
        if (ms == null) {
            return;
        }
		if (audio) {
			ms.audioQualityList.add(new MediaQuality(delay, lost));
		}
		else {
			ms.videoQualityList.add(new MediaQuality(delay, lost));
		}
	}

	private void onFirstLocalVideoFrame(byte[] data) {
		PFirstLocalVideoFrame v = new PFirstLocalVideoFrame();
		v.unmarshall(data);
		setVideoResolution(0, v.width, v.height);
		mHandler.onFirstLocalVideoFrame(v.width, v.height, v.elapsed);
	}

	private void onFirstRemoteVideoFrame(byte[] data) {
		PFirstRemoteVideoFrame v = new PFirstRemoteVideoFrame();
		v.unmarshall(data);
		setVideoResolution(v.uid, v.width, v.height);
		mHandler.onFirstRemoteVideoFrame(v.uid, v.width, v.height, v.elapsed);
	}

	private void onRemoteVideoStat(byte[] data) {
		PRemoteVideoStat v = new PRemoteVideoStat();
		v.unmarshall(data);
		if (v.uid == 0) {
			return;
		}
		addVideoFrameRate(v.uid, v.receivedFrameRate, v.receivedBitrate);
		mHandler.onRemoteVideoStat(v.uid, v.delay, v.receivedBitrate, v.receivedFrameRate);
	}

	private void onLocalVideoStat(byte[] data) {
		PLocalVideoStat v = new PLocalVideoStat();
		v.unmarshall(data);
		// Local samples are filed under uid 0.
		addVideoFrameRate(0, v.sentFrameRate, v.sentBitrate);
		mHandler.onLocalVideoStat(v.sentBitrate, v.sentFrameRate);
	}

	private void onMediaQuality(byte[] data) {
		PMediaResTransportQuality tq = new PMediaResTransportQuality();
		tq.unmarshall(data);
		// Recorded under peer_uid before the app sees it, for averaging on the next tick.
		addMediaQuality(tq.isAudio, tq.peer_uid, tq.delay, tq.lost);
		if (tq.isAudio) {
			mHandler.onAudioTransportQuality(tq.peer_uid, tq.delay, tq.lost);
		}
		else {
			mHandler.onVideoTransportQuality(tq.peer_uid, tq.delay, tq.lost);
		}
	}

	/**
	 * Matches case-insensitively, so "wifi" gives 2; any other string gives -1, and a null
	 * argument throws NullPointerException.
	 */
	private int convertNetworkType(String networkType) {
		if (networkType.equalsIgnoreCase("2G")) {
			return 3;
		}
		if (networkType.equalsIgnoreCase("3G")) {
			return 4;
		}
		if (networkType.equalsIgnoreCase("4G")) {
			return 5;
		}
		if (networkType.equalsIgnoreCase("WIFI")) {
			return 2;
		}
		return -1;
	}

	public synchronized void releaseResource() {
		clearStatsObjects();
	}

	public int setVideoBitrateLimitation(int maxBitrate) {
		// Only these four values are accepted; anything else returns -2 and changes nothing.
		switch (maxBitrate) {
		case 160000:
		case 270000:
		case 540000:
		case 1140000:
			break;
		default:
			return -2;
		}

		setParameters(formatString("{\"rtc.video.bitrate_limit\":%d}", maxBitrate));
		// Updates both the parameter and the profile, but returns only setProfile's result.
		return setProfile(formatString("{\"audioEngine\":{\"maxBitRateSupported\":%d}}", maxBitrate), true);
	}
    /**
     * Locale.US keeps the digits ASCII whatever the device locale, so the JSON text holds plain
     * numbers.
     */
    private static String formatString(String format, Object ... args) {
        return String.format(Locale.US, format, args);
    }
}
