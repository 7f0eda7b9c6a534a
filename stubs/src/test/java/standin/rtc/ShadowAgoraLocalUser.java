package standin.rtc;

import android.os.SystemClock;

import io.agora.rtc.*;

import java.nio.ByteBuffer;
import java.util.*;

import org.robolectric.annotation.*;

/**
 * Stands in for the native local user behind AgoraLocalUser: its role, published tracks and
 * subscriptions to the other users of the channel. It answers through the ILocalUserObserver and
 * IAudioFrameObserver fields it sets on register and through the frame observers handed to it,
 * with the media the other users sent and the audio it sends itself.
 */
@Implements(value = AgoraLocalUser.class, isInAndroidSdk = false)
public class ShadowAgoraLocalUser extends NativeShadow {
    static final int PLAYBACK = 1, BEFORE_MIXING = 2, RECORD = 4, MIXED = 8;
    ShadowAgoraRtcConn conn;
    private int role;
    final List<LocalTrack> published = new ArrayList<>();
    private final List<RemoteTrack> remotes = new ArrayList<>();
    private boolean audioAll;
    private VideoSubscriptionOptions videoAll;
    private final Map<String, Boolean> audioUsers = new HashMap<>();
    private final Map<String, VideoSubscriptionOptions> videoUsers = new HashMap<>();
    private int audioFrames;
    private int playbackVolume = 100;
    private int volumeRun;
    private boolean reportVad;
    private final List<AgoraVideoFrameObserver2> frameObservers = new ArrayList<>();
    private final List<AgoraVideoEncodedFrameObserver> encodedObservers = new ArrayList<>();
    final List<AgoraMediaCtrlPacketReceiver> ctrlReceivers = new ArrayList<>();

    void init(ShadowAgoraRtcConn conn) {
        this.conn = conn;
        role = conn.config.getClientRoleType();
        audioAll = 0 != conn.config.getAutoSubscribeAudio();
        videoAll = 0 != conn.config.getAutoSubscribeVideo() ? new VideoSubscriptionOptions(0, 0) : null;
    }

    AgoraLocalUser java() {
        return (AgoraLocalUser) real;
    }

    ILocalUserObserver observer() {
        return RtcEngine.<ILocalUserObserver>or(RtcEngine.field(real, "_LocalUserObserver"), new DefaultLocalUserObserver());
    }

    private IAudioFrameObserver audioObserver() {
        return RtcEngine.<IAudioFrameObserver>or(RtcEngine.field(real, "_AudioFrameObserver"), new DefaultAudioFrameObserver());
    }

    boolean sends(boolean video) {
        return published.stream().anyMatch(track -> track.video() == video && track.enabled);
    }

    /** A published track goes out (now, or on connect). */
    void announce(LocalTrack track) {
        if (track.video()) {
            observer().onVideoTrackPublishSuccess(java(), (AgoraLocalVideoTrack) track.real);
            conn.uplinkChanged();
        } else {
            observer().onAudioTrackPublishSuccess(java(), (AgoraLocalAudioTrack) track.real);
        }
        for (ShadowAgoraRtcConn peer : conn.peers()) {
            peer.user.resync();
        }
    }

    private VideoSubscriptionOptions videoWanted(String userId) {
        return videoUsers.containsKey(userId) ? videoUsers.get(userId) : videoAll;
    }

    private boolean wanted(LocalTrack track) {
        ShadowAgoraRtcConn owner = track.owner.conn;
        return owner.connected && owner.channel.equals(conn.channel) && conn.connected
                && track.owner.published.contains(track)
                && (track.video() ? null != videoWanted(owner.userId) : audioUsers.getOrDefault(owner.userId, audioAll));
    }

    /** Brings the subscriptions in line with what the channel publishes and this user wants. */
    void resync() {
        for (RemoteTrack remote : new ArrayList<>(remotes)) {
            if (!wanted(remote.track)) {
                drop(remote);
                ShadowAgoraLocalUser owner = remote.track.owner;
                trackState(remote, 0, !owner.conn.connected ? 7 : owner.published.contains(remote.track) ? 3 : 5);
            }
        }
        for (ShadowAgoraRtcConn peer : conn.peers()) {
            for (LocalTrack track : peer.user.published) {
                if (wanted(track) && remotes.stream().noneMatch(remote -> remote.track == track)) {
                    subscribe(track, peer.userId);
                }
            }
        }
    }

    private void subscribe(LocalTrack track, String owner) {
        if (track.video()) {
            ShadowAgoraRemoteVideoTrack remote = RtcEngine.create(AgoraRemoteVideoTrack.class, ShadowAgoraRemoteVideoTrack.class);
            remote.link(track, this, videoWanted(owner));
            remotes.add(remote);
            observer().onUserVideoTrackSubscribed(java(), owner, remote.info(), (AgoraRemoteVideoTrack) remote.real);
        } else {
            ShadowAgoraRemoteAudioTrack remote = RtcEngine.create(AgoraRemoteAudioTrack.class, ShadowAgoraRemoteAudioTrack.class);
            remote.link(track, this, null);
            remotes.add(remote);
            observer().onUserAudioTrackSubscribed(java(), owner, (AgoraRemoteAudioTrack) remote.real);
        }
    }

    private void drop(RemoteTrack remote) {
        remotes.remove(remote);
        remote.track.remotes.remove(remote);
        remote.release();
    }

    void trackState(RemoteTrack remote, int state, int reason) {
        String owner = remote.track.owner.conn.userId;
        if (remote.track.video()) {
            observer().onUserVideoTrackStateChanged(java(), owner, (AgoraRemoteVideoTrack) remote.real, state, 0, reason);
        } else {
            observer().onUserAudioTrackStateChanged(java(), owner, (AgoraRemoteAudioTrack) remote.real, state, reason, 0);
        }
    }

    /** Leaving the channel ends every subscription, without events. */
    void dropAll() {
        new ArrayList<>(remotes).forEach(this::drop);
    }

    /** A published track was enabled or disabled: its state here, muted or unmuted at its subscribers. */
    void trackChanged(LocalTrack track) {
        int state = track.state();
        if (track.video()) {
            observer().onLocalVideoTrackStateChanged(java(), (AgoraLocalVideoTrack) track.real, state, 3 == state ? 1 : 0);
            conn.uplinkChanged();
        } else {
            observer().onLocalAudioTrackStateChanged(java(), (AgoraLocalAudioTrack) track.real, state, 3 == state ? 1 : 0);
        }
        for (RemoteTrack remote : track.remotes) {
            remote.subscriber.trackState(remote, remote.state(), track.enabled ? 6 : 5);
        }
    }

    static AudioFrame frame(byte[] pcm, int channels, int sampleRate) {
        return new AudioFrame(0, pcm.length / 2 / channels, 2, channels, sampleRate, ByteBuffer.wrap(pcm),
                SystemClock.uptimeMillis(), 0, 0, 0, 0, 0, 0);
    }

    /** PCM of a user's track played here: before mixing as it came, played and mixed at the playback volume. */
    void play(int uid, byte[] pcm, int channels, int sampleRate) {
        if (0 != (audioFrames & BEFORE_MIXING)) {
            audioObserver().onPlaybackAudioFrameBeforeMixing(java(), uid, frame(pcm, channels, sampleRate));
        }
        byte[] played = Pcm.scaled(pcm, pcm.length, playbackVolume);
        if (0 != (audioFrames & PLAYBACK)) {
            audioObserver().onPlaybackAudioFrame(java(), frame(played, channels, sampleRate));
        }
        if (0 != (audioFrames & MIXED)) {
            audioObserver().onMixedAudioFrame(java(), frame(played, channels, sampleRate));
        }
    }

    /** PCM this user records and sends: as recorded, and into the mix. */
    void record(byte[] pcm, int channels, int sampleRate) {
        if (0 != (audioFrames & RECORD)) {
            audioObserver().onRecordAudioFrame(java(), frame(pcm, channels, sampleRate));
        }
        if (0 != (audioFrames & MIXED)) {
            audioObserver().onMixedAudioFrame(java(), frame(pcm, channels, sampleRate));
        }
    }

    void showFrame(ShadowAgoraRemoteVideoTrack remote, Frame frame) {
        remote.width = frame.width;
        remote.height = frame.height;
        for (AgoraVideoFrameObserver2 observer : 0 == remote.options.getEncodedFrameOnly() ? frameObservers : List.<AgoraVideoFrameObserver2>of()) {
            IVideoFrameObserver2 target = RtcEngine.field(observer, "_VideoFrameObserver2");
            target.onFrame(observer, conn.channel, remote.track.owner.conn.userId, frame.toVideoFrame());
        }
    }

    void encodedImage(RemoteTrack remote, byte[] image, int length, EncodedVideoFrameInfo info) {
        for (AgoraVideoEncodedFrameObserver observer : encodedObservers) {
            IVideoEncodedFrameObserver target = RtcEngine.field(observer, "_VideoEncodedFrameObserver");
            target.onEncodedVideoFrame(observer, remote.ownerUid(), Arrays.copyOf(image, length), length, info);
        }
    }

    /** The two-second audio report: what this user sent, and what it received from each sender. */
    void reportStats() {
        for (LocalTrack track : published) {
            if (!track.video()) {
                observer().onLocalAudioTrackStatistics(java(), new LocalAudioStats(track.channels, track.sampleRate,
                        (int) (track.windowBytes * 8 / 2000), 0));
                track.windowBytes = 0;
            }
        }
        for (RemoteTrack remote : remotes) {
            if (!remote.track.video()) {
                observer().onRemoteAudioTrackStatistics(java(), (AgoraRemoteAudioTrack) remote.real,
                        ((ShadowAgoraRemoteAudioTrack) remote).stats());
            }
        }
    }

    private void indicateVolume(int run, int interval) {
        if (run != volumeRun || !conn.connected) {
            return;
        }
        List<RemoteTrack> speakers = new ArrayList<>();
        int total = 0;
        for (RemoteTrack remote : remotes) {
            if (!remote.track.video()) {
                speakers.add(remote);
                total = Math.max(total, remote.track.level);
            }
        }
        for (RemoteTrack remote : speakers) {
            int level = remote.track.level;
            observer().onAudioVolumeIndication(java(), new AudioVolumeInfo(remote.track.owner.conn.userId, level,
                    reportVad && level > 0 ? 1 : 0, 0), speakers.size(), total);
        }
        RtcEngine.later(interval, () -> indicateVolume(run, interval));
    }

    @Implementation
    protected int publishAudio(AgoraLocalAudioTrack audioTrack) {
        return publish(audioTrack, false);
    }

    @Implementation
    protected int publishVideo(AgoraLocalVideoTrack videoTrack) {
        return publish(videoTrack, true);
    }

    private int publish(Object wrapper, boolean video) {
        ShadowAgoraLocalUser user = self();
        LocalTrack track = of(wrapper, LocalTrack.class);
        if (null == user || null == track || track.video() != video) {
            return RtcEngine.INVALID;
        }
        if (2 == user.role) {
            if (video) {
                user.observer().onVideoTrackPublicationFailure(user.java(), (AgoraLocalVideoTrack) wrapper, RtcEngine.REFUSED);
            } else {
                user.observer().onAudioTrackPublicationFailure(user.java(), (AgoraLocalAudioTrack) wrapper, RtcEngine.REFUSED);
            }
            return RtcEngine.REFUSED;
        }
        if (!user.published.contains(track)) {
            user.published.add(track);
            track.owner = user;
            if (user.conn.connected) {
                user.announce(track);
            }
        }
        return RtcEngine.OK;
    }

    @Implementation
    protected int unpublishAudio(AgoraLocalAudioTrack audioTrack) {
        return unpublish(audioTrack, false);
    }

    @Implementation
    protected int unpublishVideo(AgoraLocalVideoTrack videoTrack) {
        return unpublish(videoTrack, true);
    }

    /** The track stops going out: its subscribers lose it. */
    private int unpublish(Object wrapper, boolean video) {
        ShadowAgoraLocalUser user = self();
        LocalTrack track = of(wrapper, LocalTrack.class);
        if (null == user || null == track || track.video() != video || !user.published.remove(track)) {
            return RtcEngine.INVALID;
        }
        for (ShadowAgoraRtcConn peer : user.conn.peers()) {
            peer.user.resync();
        }
        track.owner = null;
        if (video) {
            user.conn.uplinkChanged();
        }
        return RtcEngine.OK;
    }

    @Implementation
    protected int getUserRole() {
        ShadowAgoraLocalUser user = self();
        return null == user ? RtcEngine.INVALID : user.role;
    }

    @Implementation
    protected int setAudioEncoderConfig(AudioEncoderConfig audioEncoderConfig) {
        // Only the null checks are made in this stub: the encoder settings are neither kept nor
        // applied to the audio sent, whereas the real local user configures its audio encoder with
        // them.
        return null == self() || null == audioEncoderConfig ? RtcEngine.INVALID : RtcEngine.OK;
    }

    @Implementation
    protected void setUserRole(int role) {
        ShadowAgoraLocalUser user = self();
        if (null != user && 1 != role && 2 != role) {
            user.conn.observer().onChangeRoleFailure(user.conn.java());
        } else if (null != user && role != user.role) {
            user.conn.observer().onChangeRoleSuccess(user.conn.java(), user.role, role);
            user.role = role;
        }
    }

    @Implementation
    protected LocalAudioDetailedStats getLocalAudioStatistics() {
        ShadowAgoraLocalUser user = self();
        if (null == user) {
            return null;
        }
        long packets = 0, bytes = 0;
        int level = 0;
        for (LocalTrack track : user.published) {
            if (!track.video()) {
                packets += track.sentFrames;
                bytes += track.bytesSent;
                level = Math.max(level, track.level);
            }
        }
        return new LocalAudioDetailedStats(packets, bytes, level);
    }

    private int want(String uid, boolean video, Object wanted) {
        ShadowAgoraLocalUser user = self();
        if (null == user || null == uid) {
            return RtcEngine.INVALID;
        }
        if (video) {
            user.videoUsers.put(uid, (VideoSubscriptionOptions) wanted);
        } else {
            user.audioUsers.put(uid, (Boolean) wanted);
        }
        user.resync();
        return RtcEngine.OK;
    }

    /** What this user wants of every other user, replacing what it asked of each. */
    private int wantAll(boolean video, Object wanted) {
        ShadowAgoraLocalUser user = self();
        if (null == user) {
            return RtcEngine.INVALID;
        }
        if (video) {
            user.videoAll = (VideoSubscriptionOptions) wanted;
            user.videoUsers.clear();
        } else {
            user.audioAll = (Boolean) wanted;
            user.audioUsers.clear();
        }
        user.resync();
        return RtcEngine.OK;
    }

    @Implementation
    protected int subscribeAudio(String uid) {
        return want(uid, false, true);
    }

    @Implementation
    protected int subscribeAllAudio() {
        return wantAll(false, true);
    }

    @Implementation
    protected int unsubscribeAudio(String uid) {
        return want(uid, false, false);
    }

    @Implementation
    protected int unsubscribeAllAudio() {
        return wantAll(false, false);
    }

    @Implementation
    protected int subscribeVideo(String uid, VideoSubscriptionOptions options) {
        return null == options ? RtcEngine.INVALID : want(uid, true, options);
    }

    @Implementation
    protected int subscribeAllVideo(VideoSubscriptionOptions options) {
        return null == options ? RtcEngine.INVALID : wantAll(true, options);
    }

    @Implementation
    protected int unsubscribeVideo(String uid) {
        return want(uid, true, null);
    }

    @Implementation
    protected int unsubscribeAllVideo() {
        return wantAll(true, null);
    }

    @Implementation
    protected int adjustPlaybackSignalVolume(int volume) {
        ShadowAgoraLocalUser user = self();
        if (null == user || volume < 0 || volume > 400) {
            return RtcEngine.INVALID;
        }
        user.playbackVolume = volume;
        return RtcEngine.OK;
    }

    @Implementation
    protected int getPlaybackSignalVolume(Out volumeOut) {
        ShadowAgoraLocalUser user = self();
        if (null == user || null == volumeOut) {
            return RtcEngine.INVALID;
        }
        volumeOut.set(user.playbackVolume);
        return RtcEngine.OK;
    }

    /** The observer gets that kind of audio frame from now on. */
    private int frameParameters(int sampleRate, int channel, int kind) {
        ShadowAgoraLocalUser user = self();
        if (null == user || sampleRate <= 0 || channel < 1 || channel > 2) {
            return RtcEngine.INVALID;
        }
        // Sample rate and channel count are only checked in this stub, and the callers' mode and
        // samples-per-call arguments are ignored, so frames reach the observer in the sender's own
        // format; the real local user delivers them in the format these calls ask for.
        user.audioFrames |= kind;
        return RtcEngine.OK;
    }

    @Implementation
    protected int setPlaybackAudioFrameParameters(int sampleRate, int channel, int mode, int samplesPerCall) {
        return frameParameters(sampleRate, channel, PLAYBACK);
    }

    @Implementation
    protected int setRecordingAudioFrameParameters(int sampleRate, int channel, int mode, int samplesPerCall) {
        return frameParameters(sampleRate, channel, RECORD);
    }

    @Implementation
    protected int setMixedAudioFrameParameters(int sampleRate, int channel, int samplesPerCall) {
        return frameParameters(sampleRate, channel, MIXED);
    }

    @Implementation
    protected int setPlaybackAudioFrameBeforeMixingParameters(int sampleRate, int channel) {
        return frameParameters(sampleRate, channel, BEFORE_MIXING);
    }

    @Implementation
    protected int registerAudioFrameObserver(IAudioFrameObserver audioFrameObserver) {
        return register("_AudioFrameObserver", audioFrameObserver);
    }

    @Implementation
    protected int unregisterAudioFrameObserver() {
        return unregister("_AudioFrameObserver", null);
    }

    @Implementation
    protected int registerObserver(ILocalUserObserver observer) {
        return register("_LocalUserObserver", observer);
    }

    @Implementation
    protected int unregisterObserver() {
        return unregister("_LocalUserObserver", null);
    }

    @Implementation
    protected int registerVideoEncodedFrameObserver(AgoraVideoEncodedFrameObserver observer) {
        ShadowAgoraLocalUser user = self();
        return add(null == user ? null : user.encodedObservers, observer);
    }

    @Implementation
    protected int unregisterVideoEncodedFrameObserver(AgoraVideoEncodedFrameObserver observer) {
        ShadowAgoraLocalUser user = self();
        return remove(null == user ? null : user.encodedObservers, observer);
    }

    @Implementation
    protected int registerVideoFrameObserver(AgoraVideoFrameObserver2 observer) {
        ShadowAgoraLocalUser user = self();
        return add(null == user ? null : user.frameObservers, observer);
    }

    @Implementation
    protected int unregisterVideoFrameObserver(AgoraVideoFrameObserver2 observer) {
        ShadowAgoraLocalUser user = self();
        return remove(null == user ? null : user.frameObservers, observer);
    }

    @Implementation
    protected int registerMediaControlPacketReceiver(AgoraMediaCtrlPacketReceiver receiver) {
        ShadowAgoraLocalUser user = self();
        return add(null == user ? null : user.ctrlReceivers, receiver);
    }

    @Implementation
    protected int unregisterMediaControlPacketReceiver(AgoraMediaCtrlPacketReceiver receiver) {
        ShadowAgoraLocalUser user = self();
        return remove(null == user ? null : user.ctrlReceivers, receiver);
    }

    @Implementation
    protected int setAudioVolumeIndicationParameters(int interval, int smooth, boolean reportVad) {
        ShadowAgoraLocalUser user = self();
        if (null == user || interval > 0 && interval < 10) {
            return RtcEngine.INVALID;
        }
        // The smooth argument is ignored in this stub, so each report gives the tracks' latest
        // levels unsmoothed, whereas the real SDK applies that smoothing factor to the levels it
        // reports.
        int run = ++user.volumeRun;
        user.reportVad = reportVad;
        if (interval > 0) {
            RtcEngine.later(interval, () -> user.indicateVolume(run, interval));
        }
        return RtcEngine.OK;
    }

    @Implementation
    protected AgoraMediaCtrlPacketSender getMediaControlPacketSender() {
        ShadowAgoraLocalUser user = self();
        if (null == user) {
            return null;
        }
        ShadowAgoraMediaCtrlPacketSender sender = RtcEngine.create(AgoraMediaCtrlPacketSender.class, ShadowAgoraMediaCtrlPacketSender.class);
        sender.user = user;
        return (AgoraMediaCtrlPacketSender) sender.real;
    }

    @Implementation
    protected int sendIntraRequest(String userId) {
        ShadowAgoraLocalUser user = self();
        ShadowAgoraRtcConn peer = null == user ? null : user.conn.peer(userId);
        if (null == peer) {
            return RtcEngine.INVALID;
        }
        peer.user.observer().onIntraRequestReceived(peer.user.java());
        return RtcEngine.OK;
    }
}
