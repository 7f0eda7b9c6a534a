package standin.rtc;

import io.agora.rtc.AgoraLocalAudioTrack;
import io.agora.rtc.AgoraLocalUser;
import io.agora.rtc.AgoraLocalVideoTrack;
import io.agora.rtc.AgoraMediaCtrlPacketReceiver;
import io.agora.rtc.AgoraMediaCtrlPacketSender;
import io.agora.rtc.AgoraRemoteAudioTrack;
import io.agora.rtc.AgoraRemoteVideoTrack;
import io.agora.rtc.AgoraVideoEncodedFrameObserver;
import io.agora.rtc.AgoraVideoFrameObserver2;
import io.agora.rtc.AudioFrame;
import io.agora.rtc.AudioVolumeInfo;
import io.agora.rtc.DefaultAudioFrameObserver;
import io.agora.rtc.DefaultLocalUserObserver;
import io.agora.rtc.EncodedVideoFrameInfo;
import io.agora.rtc.IAudioFrameObserver;
import io.agora.rtc.ILocalUserObserver;
import io.agora.rtc.IVideoEncodedFrameObserver;
import io.agora.rtc.IVideoFrameObserver2;
import io.agora.rtc.LocalAudioDetailedStats;
import io.agora.rtc.LocalAudioStats;
import io.agora.rtc.Out;
import io.agora.rtc.VideoSubscriptionOptions;
import io.agora.rtc.VideoTrackInfo;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native local user behind AgoraLocalUser: its role, published tracks and
 * subscriptions to the other users of the channel. It answers through the ILocalUserObserver and
 * IAudioFrameObserver fields it sets on register and through the frame observers handed to it,
 * with the media the other users sent.
 */
@Implements(value = AgoraLocalUser.class, isInAndroidSdk = false)
public class ShadowAgoraLocalUser extends NativeShadow {
    ShadowAgoraRtcConn conn;
    int role;
    final List<LocalTrack> published = new ArrayList<>();
    private final List<RemoteTrack> remotes = new ArrayList<>();
    private boolean audioAll;
    private VideoSubscriptionOptions videoAll;
    private final Map<String, Boolean> audioUsers = new HashMap<>();
    private final Map<String, VideoSubscriptionOptions> videoUsers = new HashMap<>();
    private int[] record;
    private int[] playback;
    private int[] beforeMixing;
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
        for (LocalTrack track : published) {
            if (track.video() == video && track.enabled) {
                return true;
            }
        }
        return false;
    }

    /** On connect: every track published so far goes out. */
    void announce() {
        for (LocalTrack track : published) {
            published(track);
        }
        conn.uplinkChanged();
    }

    private void published(LocalTrack track) {
        if (track.video()) {
            observer().onVideoTrackPublishSuccess(java(), (AgoraLocalVideoTrack) track.real);
        } else {
            observer().onAudioTrackPublishSuccess(java(), (AgoraLocalAudioTrack) track.real);
        }
    }

    private VideoSubscriptionOptions videoWanted(String userId) {
        return videoUsers.containsKey(userId) ? videoUsers.get(userId) : videoAll;
    }

    private boolean wanted(LocalTrack track) {
        String owner = track.owner.conn.userId;
        return track.owner.conn.connected && track.owner.conn.channel.equals(conn.channel)
                && track.owner.published.contains(track)
                && (track.video() ? null != videoWanted(owner) : audioUsers.getOrDefault(owner, audioAll));
    }

    /** Brings the subscriptions in line with what the channel publishes and this user wants. */
    void resync() {
        for (RemoteTrack remote : new ArrayList<>(remotes)) {
            if (!conn.connected || !wanted(remote.track)) {
                LocalTrack track = remote.track;
                drop(remote, !track.owner.conn.connected ? 7 : !track.owner.published.contains(track) ? 5 : 3);
            }
        }
        for (ShadowAgoraRtcConn peer : conn.peers()) {
            for (LocalTrack track : peer.user.published) {
                if (wanted(track) && !subscribed(track)) {
                    subscribe(track);
                }
            }
        }
    }

    private boolean subscribed(LocalTrack track) {
        for (RemoteTrack remote : remotes) {
            if (remote.track == track) {
                return true;
            }
        }
        return false;
    }

    private void subscribe(LocalTrack track) {
        String owner = track.owner.conn.userId;
        if (track.video()) {
            ShadowAgoraRemoteVideoTrack remote = RtcEngine.create(AgoraRemoteVideoTrack.class, ShadowAgoraRemoteVideoTrack.class);
            link(remote, track);
            remote.options = videoWanted(owner);
            observer().onUserVideoTrackSubscribed(java(), owner, remote.info(), (AgoraRemoteVideoTrack) remote.real);
        } else {
            ShadowAgoraRemoteAudioTrack remote = RtcEngine.create(AgoraRemoteAudioTrack.class, ShadowAgoraRemoteAudioTrack.class);
            link(remote, track);
            observer().onUserAudioTrackSubscribed(java(), owner, (AgoraRemoteAudioTrack) remote.real);
        }
    }

    private void link(RemoteTrack remote, LocalTrack track) {
        remote.track = track;
        remote.subscriber = this;
        remotes.add(remote);
        track.remotes.add(remote);
    }

    private void drop(RemoteTrack remote, int reason) {
        remotes.remove(remote);
        remote.track.remotes.remove(remote);
        remote.release();
        trackState(remote, 0, reason);
    }

    private void trackState(RemoteTrack remote, int state, int reason) {
        String owner = remote.track.owner.conn.userId;
        if (remote instanceof ShadowAgoraRemoteVideoTrack) {
            observer().onUserVideoTrackStateChanged(java(), owner, (AgoraRemoteVideoTrack) remote.real, state, 0, reason);
        } else {
            observer().onUserAudioTrackStateChanged(java(), owner, (AgoraRemoteAudioTrack) remote.real, state, reason, 0);
        }
    }

    /** Leaving the channel ends every subscription, without events. */
    void dropAll() {
        for (RemoteTrack remote : new ArrayList<>(remotes)) {
            remotes.remove(remote);
            remote.track.remotes.remove(remote);
            remote.release();
        }
    }

    /** A published track was enabled or disabled: its state here, and muted or unmuted at its subscribers. */
    void trackChanged(LocalTrack track) {
        if (track.video()) {
            observer().onLocalVideoTrackStateChanged(java(), (AgoraLocalVideoTrack) track.real, track.state(), 3 == track.state() ? 1 : 0);
            conn.uplinkChanged();
        } else {
            observer().onLocalAudioTrackStateChanged(java(), (AgoraLocalAudioTrack) track.real, track.state(), 3 == track.state() ? 1 : 0);
        }
        for (RemoteTrack remote : track.remotes) {
            remote.subscriber.trackState(remote, remote.state(), track.enabled ? 6 : 5);
        }
    }

    private static AudioFrame frame(byte[] pcm, int channels, int sampleRate) {
        return new AudioFrame(0, pcm.length / 2 / channels, 2, channels, sampleRate, ByteBuffer.wrap(pcm),
                SystemClock.uptimeMillis(), 0, 0, 0, 0, 0, 0);
    }

    /** This user's own published PCM, as recorded. */
    void recorded(byte[] pcm, int channels, int sampleRate) {
        if (null != record) {
            audioObserver().onRecordAudioFrame(java(), frame(pcm, channels, sampleRate));
        }
    }

    /** PCM of a subscribed remote track: before mixing as sent, for playback at the playback volume. */
    void play(ShadowAgoraRemoteAudioTrack remote, byte[] pcm, int channels, int sampleRate) {
        remote.channels = channels;
        remote.sampleRate = sampleRate;
        if (null != beforeMixing) {
            audioObserver().onPlaybackAudioFrameBeforeMixing(java(), remote.ownerUid(), frame(pcm, channels, sampleRate));
        }
        if (null != playback) {
            audioObserver().onPlaybackAudioFrame(java(), frame(Pcm.scaled(pcm, pcm.length, playbackVolume), channels, sampleRate));
        }
    }

    void showFrame(ShadowAgoraRemoteVideoTrack remote, Frame frame) {
        ShadowAgoraLocalVideoTrack track = (ShadowAgoraLocalVideoTrack) remote.track;
        Frame shown = 1 == remote.options.getType() && null != track.simulcast
                ? frame.scaled(track.simulcast.getWidth(), track.simulcast.getHeight()) : frame;
        remote.width = shown.width;
        remote.height = shown.height;
        if (0 == remote.options.getEncodedFrameOnly()) {
            for (AgoraVideoFrameObserver2 observer : frameObservers) {
                IVideoFrameObserver2 target = RtcEngine.field(observer, "_VideoFrameObserver2");
                target.onFrame(observer, conn.channel, track.owner.conn.userId, shown.toVideoFrame());
            }
        }
    }

    void encodedImage(RemoteTrack remote, byte[] image, int length, EncodedVideoFrameInfo info) {
        for (AgoraVideoEncodedFrameObserver observer : encodedObservers) {
            IVideoEncodedFrameObserver target = RtcEngine.field(observer, "_VideoEncodedFrameObserver");
            target.onEncodedVideoFrame(observer, remote.ownerUid(), Arrays.copyOf(image, length), length, info);
        }
    }

    void reportStats() {
        ILocalUserObserver observer = observer();
        for (LocalTrack track : published) {
            if (track.video()) {
                observer.onLocalVideoTrackStatistics(java(), (AgoraLocalVideoTrack) track.real,
                        ((ShadowAgoraLocalVideoTrack) track).stats());
            } else {
                observer.onLocalAudioTrackStatistics(java(), new LocalAudioStats(track.channels, track.sampleRate,
                        (int) (track.windowBytes * 8 / 2000), 0));
            }
            track.windowBytes = 0;
        }
        for (RemoteTrack remote : remotes) {
            if (remote instanceof ShadowAgoraRemoteVideoTrack) {
                observer.onRemoteVideoTrackStatistics(java(), (AgoraRemoteVideoTrack) remote.real,
                        ((ShadowAgoraRemoteVideoTrack) remote).stats());
            } else {
                observer.onRemoteAudioTrackStatistics(java(), (AgoraRemoteAudioTrack) remote.real,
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
            if (remote instanceof ShadowAgoraRemoteAudioTrack) {
                speakers.add(remote);
                total = Math.max(total, remote.level);
            }
        }
        for (RemoteTrack remote : speakers) {
            observer().onAudioVolumeIndication(java(), new AudioVolumeInfo(remote.track.owner.conn.userId, remote.level,
                    reportVad && remote.level > 0 ? 1 : 0, 0), speakers.size(), total);
        }
        RtcEngine.later(interval, () -> indicateVolume(run, interval));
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
                user.published(track);
                user.conn.uplinkChanged();
                for (ShadowAgoraRtcConn peer : user.conn.peers()) {
                    peer.user.resync();
                }
            }
        }
        return RtcEngine.OK;
    }

    private int unpublish(Object wrapper) {
        ShadowAgoraLocalUser user = self();
        LocalTrack track = of(wrapper, LocalTrack.class);
        if (null == user || !user.published.remove(track)) {
            return RtcEngine.INVALID;
        }
        user.conn.uplinkChanged();
        for (RemoteTrack remote : new ArrayList<>(track.remotes)) {
            remote.subscriber.resync();
        }
        track.owner = null;
        return RtcEngine.OK;
    }

    @Implementation
    protected void setUserRole(int role) {
        ShadowAgoraLocalUser user = self();
        if (null == user) {
            return;
        }
        if (1 != role && 2 != role) {
            user.conn.observer().onChangeRoleFailure(user.conn.java());
            return;
        }
        int old = user.role;
        user.role = role;
        if (user.conn.connected && old != role) {
            user.conn.observer().onChangeRoleSuccess(user.conn.java(), old, role);
        }
    }

    @Implementation
    protected int getUserRole() {
        ShadowAgoraLocalUser user = self();
        return null == user ? RtcEngine.INVALID : user.role;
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

    @Implementation
    protected int publishAudio(AgoraLocalAudioTrack audioTrack) {
        return publish(audioTrack, false);
    }

    @Implementation
    protected int unpublishAudio(AgoraLocalAudioTrack audioTrack) {
        return unpublish(audioTrack);
    }

    @Implementation
    protected int publishVideo(AgoraLocalVideoTrack videoTrack) {
        return publish(videoTrack, true);
    }

    @Implementation
    protected int unpublishVideo(AgoraLocalVideoTrack videoTrack) {
        return unpublish(videoTrack);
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

    private int wantAll(boolean video, Object wanted) {
        ShadowAgoraLocalUser user = self();
        if (null == user) {
            return RtcEngine.INVALID;
        }
        if (video) {
            user.videoUsers.clear();
            user.videoAll = (VideoSubscriptionOptions) wanted;
        } else {
            user.audioUsers.clear();
            user.audioAll = (Boolean) wanted;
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

    private int frameParameters(int which, int sampleRate, int channel) {
        ShadowAgoraLocalUser user = self();
        if (null == user || sampleRate <= 0 || channel < 1 || channel > 2) {
            return RtcEngine.INVALID;
        }
        int[] params = {sampleRate, channel};
        if (0 == which) {
            user.record = params;
        } else if (1 == which) {
            user.playback = params;
        } else {
            user.beforeMixing = params;
        }
        return RtcEngine.OK;
    }

    @Implementation
    protected int setPlaybackAudioFrameParameters(int sampleRate, int channel, int mode, int samplesPerCall) {
        return frameParameters(1, sampleRate, channel);
    }

    @Implementation
    protected int setRecordingAudioFrameParameters(int sampleRate, int channel, int mode, int samplesPerCall) {
        return frameParameters(0, sampleRate, channel);
    }

    @Implementation
    protected int setPlaybackAudioFrameBeforeMixingParameters(int sampleRate, int channel) {
        return frameParameters(2, sampleRate, channel);
    }

    @Implementation
    protected int registerAudioFrameObserver(IAudioFrameObserver audioFrameObserver) {
        if (null == self() || null == audioFrameObserver) {
            return RtcEngine.INVALID;
        }
        RtcEngine.setField(real, "_AudioFrameObserver", audioFrameObserver);
        return RtcEngine.OK;
    }

    @Implementation
    protected int unregisterAudioFrameObserver() {
        if (null == self()) {
            return RtcEngine.INVALID;
        }
        RtcEngine.setField(real, "_AudioFrameObserver", null);
        return RtcEngine.OK;
    }

    private static <T> int listed(List<T> list, T item, boolean add) {
        if (null == item || null == list || add == list.contains(item)) {
            return RtcEngine.INVALID;
        }
        if (add) {
            list.add(item);
        } else {
            list.remove(item);
        }
        return RtcEngine.OK;
    }

    private List<AgoraVideoEncodedFrameObserver> encodedObservers() {
        ShadowAgoraLocalUser user = self();
        return null == user ? null : user.encodedObservers;
    }

    private List<AgoraVideoFrameObserver2> frameObservers() {
        ShadowAgoraLocalUser user = self();
        return null == user ? null : user.frameObservers;
    }

    @Implementation
    protected int registerVideoEncodedFrameObserver(AgoraVideoEncodedFrameObserver observer) {
        return listed(null == of(observer, NativeShadow.class) ? null : encodedObservers(), observer, true);
    }

    @Implementation
    protected int unregisterVideoEncodedFrameObserver(AgoraVideoEncodedFrameObserver observer) {
        return listed(encodedObservers(), observer, false);
    }

    @Implementation
    protected int registerVideoFrameObserver(AgoraVideoFrameObserver2 observer) {
        return listed(null == of(observer, NativeShadow.class) ? null : frameObservers(), observer, true);
    }

    @Implementation
    protected int unregisterVideoFrameObserver(AgoraVideoFrameObserver2 observer) {
        return listed(frameObservers(), observer, false);
    }

    @Implementation
    protected int setAudioVolumeIndicationParameters(int interval, int smooth, boolean reportVad) {
        ShadowAgoraLocalUser user = self();
        if (null == user || interval > 0 && interval < 10) {
            return RtcEngine.INVALID;
        }
        int run = ++user.volumeRun;
        user.reportVad = reportVad;
        if (interval > 0) {
            RtcEngine.later(interval, () -> user.indicateVolume(run, interval));
        }
        return RtcEngine.OK;
    }

    @Implementation
    protected int registerObserver(ILocalUserObserver observer) {
        if (null == self()) {
            return RtcEngine.INVALID;
        }
        RtcEngine.setField(real, "_LocalUserObserver", observer);
        return RtcEngine.OK;
    }

    @Implementation
    protected int unregisterObserver() {
        return registerObserver(null);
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
    protected int registerMediaControlPacketReceiver(AgoraMediaCtrlPacketReceiver receiver) {
        ShadowAgoraLocalUser user = self();
        return listed(null == user || null == of(receiver, NativeShadow.class) ? null : user.ctrlReceivers, receiver, true);
    }

    @Implementation
    protected int unregisterMediaControlPacketReceiver(AgoraMediaCtrlPacketReceiver receiver) {
        ShadowAgoraLocalUser user = self();
        return listed(null == user ? null : user.ctrlReceivers, receiver, false);
    }

    @Implementation
    protected int sendIntraRequest(String channelId) {
        ShadowAgoraLocalUser user = self();
        ShadowAgoraRtcConn peer = null == user ? null : user.conn.peer(channelId);
        if (null == peer) {
            return null == user || user.conn.connected ? RtcEngine.INVALID : RtcEngine.NOT_READY;
        }
        peer.user.observer().onIntraRequestReceived(peer.user.java());
        return RtcEngine.OK;
    }
}
