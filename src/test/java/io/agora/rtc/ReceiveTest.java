/*
 * Exercises the receiving side of the connection API across peers in one channel, built on
 * RtcFixture: join connects a broadcaster whose connection and local-user observers write each
 * call to events as "user: method values", and Peer.remote picks the objects those observers were
 * handed, by type and order of arrival. Observers, sinks and receivers made inside a test write to
 * seen instead, so the two lists are checked separately. Most tests clear events after setup so
 * the asserted sequence starts with the calls under test. Statistics and volume indications need
 * idle to advance the main looper; the other checks follow their calls directly.
 */
package io.agora.rtc;

import static org.junit.Assert.assertEquals;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Receiving: subscriptions and role, remote audio and video, local-user events, volume, media-control packets. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest extends RtcFixture {
    /**
     * Lines from the observers, sinks and receivers built inside each test; JUnit makes a new test
     * instance per method, so it starts empty every time.
     */
    private final List<String> seen = new ArrayList<>();

    /**
     * Creates a PCM sender, wraps it in an enabled custom audio track and publishes it as the
     * peer; the sender is returned because frames are pushed through it, not through the track.
     */
    private AgoraAudioPcmDataSender publishPcm(Peer peer) {
        AgoraAudioPcmDataSender sender = factory.createAudioPcmDataSender();
        peer.user.publishAudio(enabled(service.createCustomAudioTrackPcm(sender)));
        return sender;
    }

    @Test
    public void subscriptionsFollowTheRequestsTheRoleAllowsPublishingAndKeyFramesAreRequested() {
        Peer ann = join("ann");
        publishPcm(ann);
        ann.user.publishVideo(enabled(service.createCustomVideoTrackFrame(factory.createVideoFrameSender())));
        // Unlike join, bob's connection uses config (0, 0, 2), and the role he reads back below is
        // 2, in which publishAudio fails with -5 until setUserRole(1).
        Peer bob = new Peer("bob", new RtcConnConfig(0, 0, 2)).connect();
        // Drops the join and connect events of both peers so the list asserted below starts with
        // bob's first subscription.
        events.clear();
        bob.user.subscribeAudio("ann");
        bob.user.subscribeVideo("ann", new VideoSubscriptionOptions(0, 0));
        // Reported to bob as onUserAudioTrackStateChanged ann 0 3 0, the third line of the list
        // below.
        bob.user.unsubscribeAudio("ann");
        // Index 0 is the first remote video track handed to bob's observers, ann's; while
        // subscribed its state reads 2 and its owner is ann's internal uid, not her user id.
        AgoraRemoteVideoTrack video = bob.remote(AgoraRemoteVideoTrack.class, 0);
        assertEquals(List.of(2, ann.conn.getConnInfo().getInternalUid()),
                List.of(video.getState(), video.getTrackInfo().getOwnerUid()));
        AgoraLocalAudioTrack track = service.createCustomAudioTrackPcm(factory.createAudioPcmDataSender());
        // Refused with -5 while bob's role is 2, which also reports onAudioTrackPublicationFailure
        // -5.
        assertEquals(-5, bob.user.publishAudio(track));
        int audience = bob.user.getUserRole();
        // Role 1 succeeds and is reported as onChangeRoleSuccess 2 1, old role then new; role 3 is
        // then refused with onChangeRoleFailure and leaves the role at 1.
        bob.user.setUserRole(1);
        bob.user.setUserRole(3);
        assertEquals(List.of(2, 1), List.of(audience, bob.user.getUserRole()));
        // The same track now publishes; since ann joined subscribing to everything, she gets
        // onUserAudioTrackSubscribed bob at once.
        assertEquals(0, bob.user.publishAudio(track));
        // A key-frame request to a user in the channel returns 0 and reaches ann as
        // onIntraRequestReceived; an unknown user id gives -2 and adds no event.
        assertEquals(0, bob.user.sendIntraRequest("ann"));
        assertEquals(-2, bob.user.sendIntraRequest("zed"));
        assertEquals(List.of("bob: onUserAudioTrackSubscribed ann", "bob: onUserVideoTrackSubscribed ann",
                "bob: onUserAudioTrackStateChanged ann 0 3 0", "bob: onAudioTrackPublicationFailure -5",
                "bob: onChangeRoleSuccess 2 1", "bob: onChangeRoleFailure", "bob: onAudioTrackPublishSuccess",
                "ann: onUserAudioTrackSubscribed bob", "ann: onIntraRequestReceived"), events);

        events.clear();
        // The same AgoraRemoteVideoTrack object stays in handed after unsubscribing and reads -2
        // afterwards.
        bob.user.unsubscribeVideo("ann");
        assertEquals(-2, video.getState());
        // Subscribing all brings back ann's video and audio, each reported as a subscribed
        // callback; the two unsubscribe-all calls then give one state-change line each, the video
        // and audio lines keeping their different value order.
        bob.user.subscribeAllVideo(new VideoSubscriptionOptions(0, 0));
        bob.user.subscribeAllAudio();
        bob.user.unsubscribeAllVideo();
        bob.user.unsubscribeAllAudio();
        assertEquals(List.of("bob: onUserVideoTrackStateChanged ann 0 0 3", "bob: onUserVideoTrackSubscribed ann",
                "bob: onUserAudioTrackSubscribed ann", "bob: onUserVideoTrackStateChanged ann 0 0 3",
                "bob: onUserAudioTrackStateChanged ann 0 3 0"), events);
    }

    @Test
    public void audioFramesReachTheFrameObserverWhoseParametersAreSetAndTheSinks() {
        Peer ann = join("ann");
        Peer bob = join("bob");
        // ann's recorder logs no values here because a user and an AudioFrame are neither strings,
        // numbers nor booleans; its single onRecordAudioFrame line shows which send reached it.
        ann.user.registerAudioFrameObserver(recorder(IAudioFrameObserver.class, "ann", seen, new ArrayList<>()));
        // bob's observer overrides three callbacks; its "played" line never appears, and this test
        // never sets playback frame parameters on bob.
        bob.user.registerAudioFrameObserver(new DefaultAudioFrameObserver() {
            @Override
            public int onPlaybackAudioFrameBeforeMixing(AgoraLocalUser user, int uid, AudioFrame frame) {
                // uid is ann's internal uid, and the first sample is read little-endian to match
                // how pcm wrote it.
                seen.add(uid + ": " + frame.getSamplesPerChannel() + " x" + frame.getChannels() + " at "
                        + frame.getSamplesPerSec() + ", first " + frame.getBuffer().order(ByteOrder.LITTLE_ENDIAN).getShort(0));
                return 0;
            }

            @Override
            public int onPlaybackAudioFrame(AgoraLocalUser user, AudioFrame frame) {
                seen.add("played");
                return 0;
            }

            @Override
            public int onMixedAudioFrame(AgoraLocalUser user, AudioFrame frame) {
                seen.add("mixed " + frame.getBuffer().order(ByteOrder.LITTLE_ENDIAN).getShort(0));
                return 0;
            }
        });
        AgoraAudioPcmDataSender sender = publishPcm(ann);
        // This first 10 ms frame, 480 samples at 48 kHz, goes out before any frame parameters are
        // set and adds nothing to seen: the list below starts with the second send.
        sender.send(pcm(480, 300), 16, 1, 48000, 0, 480);
        // After these three parameter calls the next send reaches bob's before-mixing and mixed
        // callbacks and ann's recording callback.
        assertEquals(0, bob.user.setPlaybackAudioFrameBeforeMixingParameters(48000, 1));
        assertEquals(0, bob.user.setMixedAudioFrameParameters(48000, 1, 480));
        assertEquals(0, ann.user.setRecordingAudioFrameParameters(48000, 1, 0, 480));
        AgoraAudioSink sink = new AgoraAudioSink((s, frame) -> {
            seen.add("sink " + frame.getSamplesPerChannel() + " first " + frame.getData());
            return 0;
        });
        AgoraRemoteAudioTrack remote = bob.remote(AgoraRemoteAudioTrack.class, 0);
        // The sink is added with default AudioSinkWants; its line appears only for the second
        // send, showing 480 samples and 300.
        assertEquals(0, remote.addAudioSink(sink, new AudioSinkWants()));
        // The second send yields, in order, ann's record line, the sink line, bob's before-mixing
        // line and the mixed line, the mixed sample still 300.
        sender.send(pcm(480, 300), 16, 1, 48000, 0, 480);
        ann.user.unregisterAudioFrameObserver();
        remote.removeAudioSink(sink);
        // With ann's observer unregistered and the sink removed, the third send yields only bob's
        // two lines.
        sender.send(pcm(480, 300), 16, 1, 48000, 0, 480);
        String beforeMixing = ann.conn.getConnInfo().getInternalUid() + ": 480 x1 at 48000, first 300";
        assertEquals(List.of("ann: onRecordAudioFrame", "sink 480 first 300", beforeMixing, "mixed 300", beforeMixing,
                "mixed 300"), seen);
    }

    @Test
    public void remoteVideoArrivesAsFramesEncodedImagesAndPackets() {
        Peer ann = join("ann");
        Peer bob = join("bob");
        AgoraVideoFrameObserver2 frameObserver = new AgoraVideoFrameObserver2((observer, channel, uid, frame) ->
                seen.add(channel + " " + uid + " " + frame.getWidth() + "x" + frame.getHeight() + " " + luma(frame, 0, 0)));
        AgoraVideoEncodedFrameObserver encodedObserver = new AgoraVideoEncodedFrameObserver((observer, uid, image, length, info) -> {
            seen.add("encoded " + length + " type " + info.getFrameType());
            return 0;
        });
        bob.user.registerVideoFrameObserver(frameObserver);
        bob.user.registerVideoEncodedFrameObserver(encodedObserver);
        AgoraVideoFrameSender frames = factory.createVideoFrameSender();
        AgoraVideoEncodedImageSender images = factory.createVideoEncodedImageSender();
        AgoraMediaPacketSender packets = factory.createMediaPacketSender();
        // ann publishes three video tracks in this order, so bob's remote tracks 0, 1 and 2 below
        // are the frame, encoded-image and packet tracks.
        ann.user.publishVideo(enabled(service.createCustomVideoTrackFrame(frames)));
        ann.user.publishVideo(enabled(service.createCustomVideoTrackEncoded(images, new SenderOptions(2, 300_000))));
        ann.user.publishVideo(enabled(service.createCustomVideoTrackPacket(packets)));
        IMediaPacketReceiver packetReceiver = (source, packet, length, options) -> {
            seen.add("packet " + length + " at " + options.getTimestamp());
            return 0;
        };
        AgoraVideoEncodedImageReceiver imageReceiver = new AgoraVideoEncodedImageReceiver((receiver, image, length, info) -> {
            seen.add("image " + length + " " + info.getWidth());
            return 0;
        });
        AgoraRemoteVideoTrack encoded = bob.remote(AgoraRemoteVideoTrack.class, 1);
        AgoraRemoteVideoTrack packeted = bob.remote(AgoraRemoteVideoTrack.class, 2);
        packeted.registerMediaPacketReceiver(packetReceiver);
        assertEquals(0, encoded.registerVideoEncodedImageReceiver(imageReceiver));
        // Every observer and receiver is unregistered at the end of round 0, so seen holds only
        // round 0's four lines, while the decoded-frame count still reaches 2 from both rounds.
        for (int round = 0; round < 2; round++) {
            // A 16x12 I420 frame with luma 90; luma(frame, 0, 0) reads 90 back at bob's frame
            // observer.
            frames.send(i420(16, 12, 90));
            // Only the 48 bytes given as length, of the 64-byte array, are reported, to both the
            // encoded-frame observer and the image receiver; width 640 and frame type 3 come from
            // this EncodedVideoFrameInfo.
            images.send(new byte[64], 48, new EncodedVideoFrameInfo(2, 640, 360, 3));
            // Likewise 12 of the 20 bytes reach the packet receiver, with the timestamp 1234 from
            // PacketOptions.
            packets.send(new byte[20], 12, new PacketOptions(1234));
            bob.user.unregisterVideoFrameObserver(frameObserver);
            bob.user.unregisterVideoEncodedFrameObserver(encodedObserver);
            packeted.unregisterMediaPacketReceiver(packetReceiver);
            encoded.unregisterVideoEncodedImageReceiver(imageReceiver);
        }
        // The frame observer gets the channel, room-1, and ann's user id rather than her internal
        // uid.
        assertEquals(List.of("room-1 ann 16x12 90", "encoded 48 type 3", "image 48 640", "packet 12 at 1234"), seen);
        assertEquals(2, bob.remote(AgoraRemoteVideoTrack.class, 0).getStatistics().getTotalDecodedFrames());
    }

    @Test
    public void localUserHearsOfItsTracksAndStatisticsEveryTwoSeconds() {
        Peer ann = join("ann");
        Peer bob = join("bob");
        AgoraAudioPcmDataSender sender = publishPcm(ann);
        // 100 frames of 480 16-bit samples are 100 x 960 = 96000 bytes, the figure both bob's
        // received bytes and ann's txBytes report below.
        for (int frame = 0; frame < 100; frame++) {
            sender.send(pcm(480, 500), 16, 1, 48000, 0, 480);
        }
        events.clear();
        // Statistics come on a two-second period: at 1999 ms nothing has arrived, and the next
        // millisecond brings each peer's transport and audio statistics, ann's before bob's.
        idle(1999);
        assertEquals(List.of(), events);
        idle(1);
        assertEquals(List.of("ann: onTransportStats", "ann: onLocalAudioTrackStatistics", "bob: onTransportStats",
                "bob: onRemoteAudioTrackStatistics"), events);
        LocalAudioStats sent = ann.remote(LocalAudioStats.class, 0);
        // The sent bitrate 384 is 96000 bytes x 8 = 768000 bits over the 2 s period, 384000 bits
        // per second.
        assertEquals(List.of(1, 48000, 384), List.of(sent.getNumChannels(), sent.getSentSampleRate(), sent.getSentBitrate()));
        assertEquals(96000, bob.remote(RemoteAudioTrackStats.class, 0).getReceivedBytes());
        assertEquals(96000, ann.remote(RtcStats.class, 0).getTxBytes());
        events.clear();
        // Removing ann's local-user observer ends her onLocalAudioTrackStatistics line, while her
        // onTransportStats line and bob's lines keep coming 2000 ms later.
        assertEquals(0, ann.user.unregisterObserver());
        idle(2000);
        assertEquals(List.of("ann: onTransportStats", "bob: onTransportStats", "bob: onRemoteAudioTrackStatistics"),
                events);
    }

    @Test
    public void volumesScaleTheAudioMutingStopsItAndVolumeIsIndicated() {
        Peer ann = join("ann");
        Peer bob = join("bob");
        AgoraAudioPcmDataSender sender = factory.createAudioPcmDataSender();
        AgoraLocalAudioTrack track = enabled(service.createCustomAudioTrackPcm(sender));
        ann.user.publishAudio(track);
        // Publish volume accepts 50 and refuses 101 with -2, while the playback signal volume
        // takes 300.
        assertEquals(0, track.adjustPublishVolume(50));
        assertEquals(-2, track.adjustPublishVolume(101));
        assertEquals(0, bob.user.adjustPlaybackSignalVolume(300));
        AgoraRemoteAudioTrack remote = bob.remote(AgoraRemoteAudioTrack.class, 0);
        assertEquals(0, remote.adjustPlayoutVolume(50));
        // Each Out reads its volume back as set: 50, 300 and 50.
        Out[] volumes = {new Out(), new Out(), new Out()};
        track.getPublishVolume(volumes[0]);
        bob.user.getPlaybackSignalVolume(volumes[1]);
        remote.getPlayoutVolume(volumes[2]);
        assertEquals(List.of(50, 300, 50), List.of(volumes[0].get(), volumes[1].get(), volumes[2].get()));
        bob.user.setPlaybackAudioFrameParameters(48000, 1, 0, 480);
        bob.user.registerAudioFrameObserver(new DefaultAudioFrameObserver() {
            @Override
            public int onPlaybackAudioFrame(AgoraLocalUser user, AudioFrame frame) {
                seen.add("plays " + frame.getBuffer().order(ByteOrder.LITTLE_ENDIAN).getShort(0));
                return 0;
            }
        });
        // After these parameters and idle(500), bob gets one onAudioVolumeIndication line with 1
        // and 50, and the AudioVolumeInfo handed with it names ann with volume 50 and vad 1.
        assertEquals(0, bob.user.setAudioVolumeIndicationParameters(500, 3, true));
        // The sample 12800 is scaled by each volume in turn: x 50% publish = 6400, x 300% playback
        // signal = 19200, x 50% playout = 9600, the one sample bob plays.
        sender.send(pcm(480, 12800), 16, 1, 48000, 0, 480);
        events.clear();
        idle(500);
        // With ann's track disabled the next send plays nothing: seen keeps one line, the remote
        // track reads state 0, and both ann and bob get state-change events.
        track.setEnabled(0);
        sender.send(pcm(480, 12800), 16, 1, 48000, 0, 480);
        assertEquals(0, remote.getState());
        assertEquals(List.of("plays 9600"), seen);
        assertEquals(List.of("bob: onAudioVolumeIndication 1 50", "ann: onLocalAudioTrackStateChanged 0 0",
                "bob: onUserAudioTrackStateChanged ann 0 5 0"), events);
        AudioVolumeInfo speaker = bob.remote(AudioVolumeInfo.class, 0);
        assertEquals(List.of("ann", 50, 1), List.of(speaker.getUserId(), speaker.getVolume(), speaker.getVad()));

        AgoraAudioDeviceManager devices = service.createAudioDeviceManager();
        Out<Integer> microphone = new Out<>();
        // Microphone volume refuses 300 with -2 but takes 120; the same Out is then reused to read
        // the mute flag.
        assertEquals(-2, devices.setMicrophoneVolume(300));
        devices.setMicrophoneVolume(120);
        devices.getMicrophoneVolume(microphone);
        assertEquals(120, microphone.get().intValue());
        devices.setMicrophoneMute(1);
        devices.getMicrophoneMute(microphone);
        assertEquals(1, microphone.get().intValue());
        events.clear();
        // The two speaker setters after registering leave exactly two recorded lines, which the
        // check counts rather than reads.
        devices.registerObserver(recorder(IAudioDeviceManagerObserver.class, "devices", events, new ArrayList<>()));
        devices.setSpeakerVolume(80);
        devices.setSpeakerMute(1);
        Out<Integer> speakerVolume = new Out<>();
        Out<Integer> speakerMute = new Out<>();
        devices.getSpeakerVolume(speakerVolume);
        devices.getSpeakerMute(speakerMute);
        assertEquals(List.of(80, 1, 2), List.of(speakerVolume.get(), speakerMute.get(), events.size()));
    }

    @Test
    public void mediaControlPacketsGoToOnePeerOrToAll() {
        Peer ann = join("ann");
        List<Peer> peers = List.of(join("bob"), join("cid"));
        List<AgoraMediaCtrlPacketReceiver> receivers = new ArrayList<>();
        for (Peer peer : peers) {
            // Each receiver writes the peer it belongs to, the sender's uid and the bytes it got
            // as text.
            receivers.add(new AgoraMediaCtrlPacketReceiver((receiver, uid, packet, length) -> {
                seen.add(peer.id + " from " + uid + ": " + new String(packet));
                return 0;
            }));
            peer.user.registerMediaControlPacketReceiver(receivers.get(receivers.size() - 1));
        }
        AgoraMediaCtrlPacketSender sender = ann.user.getMediaControlPacketSender();
        // sendPeer delivers only to bob, and the length 5 covers all of "pause".
        assertEquals(0, sender.sendPeer("bob", "pause".getBytes(), 5));
        // The broadcast length 4 cuts "stop!!" to "stop", which both bob and cid receive.
        assertEquals(0, sender.sendBroadcast("stop!!".getBytes(), 4));
        // An unknown user id returns -2 and delivers nothing.
        assertEquals(-2, sender.sendPeer("zed", "lost".getBytes(), 4));
        // After cid unregisters, the broadcast "go" reaches bob alone.
        assertEquals(0, peers.get(1).user.unregisterMediaControlPacketReceiver(receivers.get(1)));
        sender.sendBroadcast("go".getBytes(), 2);
        // Receivers see ann's internal uid as the sender, not her user id.
        int uid = ann.conn.getConnInfo().getInternalUid();
        assertEquals(List.of("bob from " + uid + ": pause", "bob from " + uid + ": stop", "cid from " + uid + ": stop",
                "bob from " + uid + ": go"), seen);
    }
}
