/*
 * Extends the RTC engine so native events reach an extended handler and call statistics build up
 * along the way. joinChannel creates fresh stats objects, and the first join success starts a
 * timer that ticks every 5 seconds. Video and transport-quality callbacks buffer per-uid samples
 * (uid 0 is local) under the object lock. Each tick averages and clears those samples, then
 * appends one bucket to the local or per-remote lists in mVoipStats and updates a network quality
 * score from remote frame rates. Session-stats events refresh byte, memory and audio-device fields
 * and pass them to the handler; leaving stops the timer and drops the per-uid buffers.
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
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public final class RtcEngineXM extends RtcEngineImpl {

	/**
	 * Both values are narrowed to short when stored.
	 */
	private class VideoResolution {
		public short width;
		public short height;

		public VideoResolution(int w, int h) {
			width = (short) w;
			height = (short) h;
		}
	}

	private class VideoFrameRate {
		public int frameRate;
		public int bitRate;

		public VideoFrameRate(int f, int b) {
			frameRate = f;
			bitRate = b;
		}
	}

	private class MediaQuality {
		public short delay;
		public short lost;

		public MediaQuality(short d, short l) {
			delay = d;
			lost = l;
		}
	}

	/**
	 * Per-uid samples collected between two timer ticks; onTimer empties the lists after averaging
	 * them, while videoResolution stays until overwritten.
	 */
	private class TempMediaStats {
		public VideoResolution videoResolution;
		public List<MediaQuality> audioQualityList = new ArrayList<MediaQuality>();
		public List<MediaQuality> videoQualityList = new ArrayList<MediaQuality>();
		public List<VideoFrameRate> videoFrameRateList = new ArrayList<VideoFrameRate>();
	}

	/**
	 * Kept as the extended type so the XM-only callbacks can be invoked; onEvent does nothing at
	 * all when this is null.
	 */
	private IRtcEngineEventHandlerXM mHandler = null;
	/**
	 * Non-null exactly while a join has started the periodic task; leaveChannel cancels it and
	 * sets it back to null.
	 */
	private Timer mStatsTimer = null;
	/**
	 * Replaced on each joinChannel, and left in place after leave so callers can still read it. It
	 * is null before the first join and after clearStatsObjects.
	 */
	private IRtcEngineEventHandlerXM.RtcStats mVoipStats = null;
	// uid to stats, uid = 0 is local
	private AbstractMap<Integer, TempMediaStats> mMediaStatsMap = null;

	/**
	 * Each flag limits its error code to one onErrorXM call until event 13006 resets both flags.
	 */
	private boolean mhasCameraError = false;
	private boolean mhasRecordError = false;

	/**
	 * Sum of tx and rx bytes at the previous session update, used to compute the delta added to
	 * totalCellBytes.
	 */
	private int lastTotalBytes = 0;
	private boolean monitorCellData = false;
	/**
	 * Shared by all remote uids and reset to 0 on join; calNetworkQualityXM rewrites it, and event
	 * 13010 reports it.
	 */
	private int networkQuality = 0;
	/**
	 * Counts consecutive remote frame-rate averages below 5 (low) and below 3 (null); any average
	 * of 8 or more resets both.
	 */
	private int mconsLowFrameRate = 0;
	private int mconsNullFrameRate = 0;

	/**
	 * Returns null once the map is gone, before a join or after leave or clear, so samples
	 * arriving then are dropped. Otherwise it creates the uid's buffer on first use.
	 */
	private TempMediaStats getTempMediaStats(int uid) {
		if (mMediaStatsMap == null) {
			return null;
		} else {
			TempMediaStats m = mMediaStatsMap.get(uid);
			if (m == null) {
				m = new TempMediaStats();
				mMediaStatsMap.put(uid, m);
			}
			return m;
		}
	}

	/**
	 * Creates the list lazily; each timer tick appends one 5-second bucket to it.
	 */
	private ArrayList<IRtcEngineEventHandlerXM.LocalMediaStats> getLocalMediaStats() {
		if (mVoipStats == null) {
			return null;
		}
		if (mVoipStats.localMediaStats == null)
			mVoipStats.localMediaStats = new ArrayList<IRtcEngineEventHandlerXM.LocalMediaStats>();
		return mVoipStats.localMediaStats;
	}

	private ArrayList<IRtcEngineEventHandlerXM.RemoteMediaStats> getRemoteMediaStats(int uid) {
		if (mVoipStats == null) {
			return null;
		}
		ArrayList<IRtcEngineEventHandlerXM.RemoteMediaStats> m = mVoipStats.remoteMediaStats.get(uid);
		if (m == null) {
			m = new ArrayList<IRtcEngineEventHandlerXM.RemoteMediaStats>();
			mVoipStats.remoteMediaStats.put(uid, m);
		}
		return m;
	}

	/**
	 * Configures parameters and profile before use; the 540000 bitrate limit is one of the values
	 * setVideoBitrateLimitation also accepts.
	 */
	public RtcEngineXM(Context context, String vendorKey,
			IRtcEngineEventHandlerXM handler) {
		super(context, vendorKey, handler);
		this.mHandler = handler;
		this.setPreferHeadset(false);
		setParameters("{\"rtc.audio_quality_indication\":false,\"rtc.transport_quality_indication\":true,\"rtc.video.bitrate_limit\":540000}");
		setProfile(
				"{\"audioEngine\":{\"miapp\":true,\"maxBitRateSupported\":540000,\"videoStreamType\":0}}",
				true);
		enableAudioVolumeIndication(400, 3);
		monitorHeadsetEvent(false);
		monitorBluetoothHeadsetEvent(false);
	}
	
	public synchronized void clearStatsObjects(){
		mVoipStats = null;
		mMediaStatsMap = null;
	}
	
	private void createStatsObjects(){
		mVoipStats = new IRtcEngineEventHandlerXM.RtcStats();
		mMediaStatsMap = new HashMap<Integer, TempMediaStats>();
	}

	private int getAudioRouting() {
		return getAudioRouting(getAudioManager());
	}

	// 5: bluetooth, 0: headset, 3: loud speaker, 1: normal
	private int getAudioRouting(AudioManager audioManager) {
		if (audioManager == null) {
			audioManager = getAudioManager();
		}
		if (audioManager.isBluetoothScoOn()) {
			return 5;
		} else if (audioManager.isWiredHeadsetOn()) {
			return 0;
		} else if (audioManager.isSpeakerphoneOn()) {
			return 3;
		} else {
			return 1;
		}
	}

	private void updateAudioDeviceState() {
		if (mVoipStats == null) {
			return;
		}
		AudioManager audioManager = getAudioManager();
		// Converted to a percentage of the maximum, e.g. volume 5 of max 7 gives 500 / 7 = 71
		// after integer division.
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		if (max > 0) {
			mVoipStats.audioVolume = volume * 100 / max;
		} else {
			mVoipStats.audioVolume = volume;
		}
		mVoipStats.audioRouting = getAudioRouting(audioManager);
	}

	private int getAppMemoryUsage() {
		ActivityManager activityManager = getActivityManager();
		Debug.MemoryInfo[] memInfos = activityManager.getProcessMemoryInfo(new int[] { android.os.Process
				.myPid() });
		if (memInfos != null) {
			// Sum of total PSS and total private dirty memory for this process, in the units
			// Debug.MemoryInfo reports.
			return memInfos[0].getTotalPss() + memInfos[0].getTotalPrivateDirty();
		} else {
			return 0;
		}
	}

	private synchronized void udpateSessionStats() {
		// use RtcStats as local cache for RtcStats in rtc session
		IRtcEngineEventHandler.RtcStats stat = this.getRtcStats();
		if (stat == null || mVoipStats == null) {
			return;
		}
		updateAudioDeviceState();
		mVoipStats.memAppUsage = getAppMemoryUsage();
		mVoipStats.totalDuration = stat.totalDuration;
		mVoipStats.txBytes = stat.txBytes;
		mVoipStats.rxBytes = stat.rxBytes;
		// Only the growth since the last update is added. With a previous total of 1000 and now tx
		// 600 plus rx 700, totalCellBytes grows by 300.
		if (monitorCellData) {
			mVoipStats.totalCellBytes += (mVoipStats.txBytes + mVoipStats.rxBytes - lastTotalBytes);
		}
		// Updated even when monitoring is off, so turning it on later counts only traffic from
		// that point.
		lastTotalBytes = mVoipStats.txBytes + mVoipStats.rxBytes;
	}

	private synchronized void udpateCallParameters() {
		if (mVoipStats == null) {
			return;
		}
		mVoipStats.codec = "NOVA";
	}

	public IRtcEngineEventHandlerXM.RtcStats getVoipStatsXM() {
		return mVoipStats;

	}

	@Override
	protected final void onEvent(int eventId, byte[] evt) {
		if (mHandler == null) {
			return;
		}
		// Events handled by a local method below are not passed to super.onEvent; only 1006,
		// 13010, 13006 and the default case reach it.
		switch (eventId) {
		case 1101:
			onMediaQuality(evt);
			break;
		case 14003:
			onLocalVideoStat(evt);
			break;
		case 14004:
			onRemoteVideoStat(evt);
			break;
		case 14005:
			onFirstLocalVideoFrame(evt);
			break;
		case 14002:
			onFirstRemoteVideoFrame(evt);
			break;
		case 13001:
			onJoinChannelSuccess(evt);
			break;
		case 1006:
			udpateCallParameters();
			super.onEvent(eventId, evt);
			mHandler.onLoadEngineSuccess();
			break;
		case 13010:
			super.onEvent(eventId, evt);
			udpateSessionStats();
			// mVoipStats may be null here if no join has happened or the stats were cleared.
			mHandler.onUpdateSessionStats(mVoipStats);
			mHandler.onNetworkQualityXM(networkQuality);
			break;
		case 101:
			RtcEngineMessage.PError pe = new RtcEngineMessage.PError();
			pe.unmarshall(evt);
			// Codes 1001 and 1002 go to onErrorXM every time, while 1003 and 1018 go only on their
			// first occurrence. Every code also reaches onError.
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
			default:
				break;
			}
			mHandler.onError(pe.err);
			break;
		case 13006:
			mhasCameraError = false;
			mhasRecordError = false;
			super.onEvent(eventId, evt);
			mHandler.onLeaveChannel(mVoipStats);
			break;
		default:
			super.onEvent(eventId, evt);
			break;
		}
	}

	@Override
	public int joinChannel(String vendorKey, String channelName, String optionalInfo,
			int optionalUid) {
		// Replaces any earlier stats, so values from a previous call are lost unless they were
		// read before joining again.
		createStatsObjects();
		lastTotalBytes = 0;
		mconsLowFrameRate = 0;
		mconsNullFrameRate = 0;
		networkQuality = 0;

		return super.joinChannel(vendorKey, channelName, optionalInfo, optionalUid);
	}

	@Override
	public int leaveChannel() {
		int r = super.leaveChannel();
		// Setting the timer back to null lets onJoinChannelSuccess start a new timer on the next
		// join.
		if (mStatsTimer != null) {
			mStatsTimer.cancel();
			mStatsTimer.purge();
			mStatsTimer = null;
		}
		// mVoipStats is kept after leaving so it can still be read through getVoipStatsXM. Only
		// the per-uid buffers are dropped, under the lock onTimer holds, so a running tick never
		// sees them go.
		synchronized (this) {
			mMediaStatsMap = null;
		}
		return r;
	}

	private void onJoinChannelSuccess(byte[] data) {
		RtcEngineMessage.PMediaResJoinMedia pmjm = new RtcEngineMessage.PMediaResJoinMedia();
		pmjm.unmarshall(data);
		if (pmjm.firstSuccess) {
			mHandler.onJoinChannelSuccess(pmjm.channel, pmjm.uid, pmjm.elapsed);
		} else {
			mHandler.onRejoinChannelSuccess(pmjm.channel, pmjm.uid, pmjm.elapsed);
		}
		// Only the first join success makes the timer and schedules its task; a rejoin keeps them.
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
	
	private void onBasicStat(){
		IRtcEngineEventHandler.RtcStats stat = this.getRtcStats();
		if (stat == null || mVoipStats == null) {
			return;
		}
		// Appends running totals, not deltas, one entry per tick.
		mVoipStats.bytes.add(stat.txBytes + stat.rxBytes);
		mVoipStats.cpuUsage.add(stat.cpuAppUsage);
	}

	/**
	 * Synchronized on the same lock as the add/set methods, so no sample is added while buffers
	 * are averaged and cleared.
	 */
	private synchronized void onTimer() {
		onBasicStat();

		if (mMediaStatsMap == null) {
			return;
		}
		for (Map.Entry<Integer, TempMediaStats> e : mMediaStatsMap.entrySet()) {
			int uid = e.getKey();
			if (uid == 0) {
				// local
				IRtcEngineEventHandlerXM.LocalMediaStats lms = onLocalMediaStats(e.getValue());
				if (lms != null) {
					ArrayList<IRtcEngineEventHandlerXM.LocalMediaStats> arr = getLocalMediaStats();
					if (arr != null) {
						arr.add(lms);
					}
				}
			} else {
				// remote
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

	private short calcFrameRate(int frames, int count) {
		// One is added to the sum before dividing: samples 10, 9 and 10 give (29 + 1) / 3 = 10.
		return (short) ((frames + 1) / count);
	}

	private short calcKBitRate(int bytes, int count) {
		// Plain truncating average: bitrates 300, 301 and 301 give 902 / 3 = 300.
		return (short) (bytes / count);
	}

	/**
	 * Example: an average of 2 twice in a row sets 4, and 200 consecutive averages below 3 set 5.
	 * An average of 5 to 7 only raises the value to at least 3 and keeps the counters. An average
	 * of 12 or more sets 1, 10 to 11 sets 2, and 8 to 9 sets 3.
	 */
	private void calNetworkQualityXM(int frameRate) {
		if (frameRate < 3) {
			mconsNullFrameRate += 1;
			mconsLowFrameRate += 1;
			if (mconsNullFrameRate >= 200)
				networkQuality = 5;
			else if (mconsLowFrameRate >= 2)
				networkQuality = 4;
		} else if (frameRate < 5) {
			mconsLowFrameRate += 1;
			if (mconsLowFrameRate >= 2)
				networkQuality = 4;
		} else if (frameRate < 8) {
			if(networkQuality < 3)
				networkQuality = 3;
		} else {
			mconsLowFrameRate = 0;
			mconsNullFrameRate = 0;
			if (frameRate >= 12) {
				networkQuality = 1;
			} else if (frameRate >= 10) {
				networkQuality = 2;
			} else {
				networkQuality = 3;
			}
		}
	}

	/**
	 * Fields without samples in this tick keep the defaults of a new LocalMediaStats; the
	 * resolution is copied again on every tick.
	 */
	private IRtcEngineEventHandlerXM.LocalMediaStats onLocalMediaStats(TempMediaStats temp) {
		IRtcEngineEventHandlerXM.LocalMediaStats out = new IRtcEngineEventHandlerXM.LocalMediaStats();
		if (temp.videoResolution != null) {
			out.video.width = temp.videoResolution.width;
			out.video.height = temp.videoResolution.height;
		}
		if (!temp.videoFrameRateList.isEmpty()) {
			int fc = 0, bc = 0, c = 0;
			for (VideoFrameRate vfr : temp.videoFrameRateList) {
				fc += vfr.frameRate;
				bc += vfr.bitRate;
				c++;
			}
			out.video.frameRate = calcFrameRate(fc, c);
			out.video.KBitRate = calcKBitRate(bc, c);
			temp.videoFrameRateList.clear();
		}
		return out;
	}

	/**
	 * Audio and video quality are averaged separately; delays 100, 120 and 140 give 120. Only a
	 * tick with frame-rate samples feeds the network quality counters.
	 */
	private IRtcEngineEventHandlerXM.RemoteMediaStats onRemoteMediaStats(TempMediaStats temp) {
		IRtcEngineEventHandlerXM.RemoteMediaStats out = new IRtcEngineEventHandlerXM.RemoteMediaStats();
		if (!temp.audioQualityList.isEmpty()) {
			int d = 0, r = 0, c = 0;
			for (MediaQuality q : temp.audioQualityList) {
				d += q.delay;
				r += q.lost;
				c++;
			}
			out.audio.delay = (short) (d / c);
			out.audio.lost = (short) (r / c);
			temp.audioQualityList.clear();
		}
		if (!temp.videoQualityList.isEmpty()) {
			int d = 0, r = 0, c = 0;
			for (MediaQuality q : temp.videoQualityList) {
				d += q.delay;
				r += q.lost;
				c++;
			}
			out.video.delay = (short) (d / c);
			out.video.lost = (short) (r / c);
			temp.videoQualityList.clear();
		}
		if (temp.videoResolution != null) {
			out.video.width = temp.videoResolution.width;
			out.video.height = temp.videoResolution.height;
		}
		if (!temp.videoFrameRateList.isEmpty()) {
			int fc = 0, bc = 0, c = 0;
			for (VideoFrameRate vfr : temp.videoFrameRateList) {
				fc += vfr.frameRate;
				bc += vfr.bitRate;
				c++;
			}
			out.video.frameRate = calcFrameRate(fc, c);
			out.video.KBitRate = calcKBitRate(bc, c);
			// Runs once per remote uid per tick, in map order, so with several remote users the
			// counters mix all of their rates.
			this.calNetworkQualityXM(out.video.frameRate);
			temp.videoFrameRateList.clear();
		}
		return out;
	}

	private synchronized void setVideoResolution(int uid, int width, int height) {
		TempMediaStats ms = this.getTempMediaStats(uid);
		if (ms == null) {
			return;
		}
		ms.videoResolution = new VideoResolution(width, height);
	}

	private synchronized void addVideoFrameRate(int uid, int frames, int bytes) {
		TempMediaStats ms = this.getTempMediaStats(uid);
		if (ms == null) {
			return;
		}
		ms.videoFrameRateList.add(new VideoFrameRate(frames, bytes));
	}

	private synchronized void addMediaQuality(boolean isAudio, int uid,
			short delay, short lost) {
		TempMediaStats ms = this.getTempMediaStats(uid);
		if (ms == null) {
			return;
		}
		if (isAudio)
			ms.audioQualityList.add(new MediaQuality(delay, lost));
		else
			ms.videoQualityList.add(new MediaQuality(delay, lost));
	}

	private void onFirstLocalVideoFrame(byte[] data) {
		RtcEngineMessage.PFirstLocalVideoFrame v = new RtcEngineMessage.PFirstLocalVideoFrame();
		v.unmarshall(data);
		this.setVideoResolution(0, v.width, v.height);
		mHandler.onFirstLocalVideoFrame(v.width, v.height, v.elapsed);
	}

	private void onFirstRemoteVideoFrame(byte[] data) {
		RtcEngineMessage.PFirstRemoteVideoFrame v = new RtcEngineMessage.PFirstRemoteVideoFrame();
		v.unmarshall(data);
		this.setVideoResolution(v.uid, v.width, v.height);
		mHandler.onFirstRemoteVideoFrame(v.uid, v.width, v.height, v.elapsed);
	}

	private void onRemoteVideoStat(byte[] data) {
		RtcEngineMessage.PRemoteVideoStat v = new RtcEngineMessage.PRemoteVideoStat();
		v.unmarshall(data);
		// uid 0 is kept for local stats
		if (v.stats.uid == 0) {
			return;
		}
		this.addVideoFrameRate(v.stats.uid, v.stats.receivedFrameRate,
				v.stats.receivedBitrate);
		mHandler.onRemoteVideoStats(v.stats);
	}

	private void onLocalVideoStat(byte[] data) {
		RtcEngineMessage.PLocalVideoStat v = new RtcEngineMessage.PLocalVideoStat();
		v.unmarshall(data);
		this.addVideoFrameRate(0, v.stats.sentFrameRate, v.stats.sentBitrate);
		mHandler.onLocalVideoStats(v.stats);
	}

	private void onMediaQuality(byte[] data) {
		RtcEngineMessage.PMediaResTransportQuality tq = new RtcEngineMessage.PMediaResTransportQuality();
		tq.unmarshall(data);
		// Sample is buffered before the handler callback; the buffer add is skipped when no stats
		// map exists.
		this.addMediaQuality(tq.isAudio, tq.peer_uid, tq.delay, tq.lost);
		if (tq.isAudio) {
			mHandler.onAudioTransportQuality(tq.peer_uid, tq.delay, tq.lost);
		} else {
			mHandler.onVideoTransportQuality(tq.peer_uid, tq.delay, tq.lost);
		}
	}

	/**
	 * Compares case-insensitively, so "wifi" gives 2; any other string gives -1.
	 */
	private int convertNetworkType(String networkType) {
		if (networkType.equalsIgnoreCase("2G"))
			return 3;
		if (networkType.equalsIgnoreCase("3G"))
			return 4;
		else if (networkType.equalsIgnoreCase("4G"))
			return 5;
		else if (networkType.equalsIgnoreCase("WIFI"))
			return 2;
		else
			return -1;
	}
	
	
	/**
	 * After this, getVoipStatsXM returns null and samples are dropped until the next joinChannel.
	 */
	public synchronized void releaseResource(){
		clearStatsObjects();
	}

	public int setVideoBitrateLimitation(int maxBitrate) {
		// Only the four listed rates are accepted; any other leaves settings unchanged and returns
		// -2. For 270000, both the parameter and the profile's maxBitRateSupported become 270000,
		// and the setProfile result is returned.
		switch (maxBitrate) {
		case 160000:
		case 270000:
		case 540000:
		case 1140000:
			this.setParameters(formatString(
					"{\"rtc.video.bitrate_limit\":%d}", maxBitrate));
			return setProfile(formatString(
					"{\"audioEngine\":{\"maxBitRateSupported\":%d}}",
					maxBitrate), true);
		default:
			break;
		}
		return -2;
	}

	public void enableMonitorTraffic(boolean enable) {
		monitorCellData = enable;
	}

	private static String formatString(String fmt, Object... args) {
		// Locale.US keeps the %d digits ASCII whatever the device locale, so the JSON stays valid.
		return String.format(Locale.US, fmt, args);
	}

}
