/*
 * Publishes media from ann to bob through the fixture's shared channel and checks what arrives.
 * The sources are custom audio and video, capture devices, a media file player, the video mixer,
 * RTMP streaming and a local renderer. Senders come from factory and become tracks through
 * service, and each track passes through the fixture's enabled helper before it is published or
 * mixed. Callbacks are recorded as text, and the objects they carried are kept in handed so a test
 * can read their fields. Capture and playback tests move time forward with idle.
 */
package io.agora.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.rtc.ShadowAgoraDeviceInfo;
import standin.rtc.ShadowAgoraVideoRenderer;

/** Sending: audio and video from custom sources, capture sources, mixing, RTMP streaming and rendering. */
@RunWith(RobolectricTestRunner.class)
public class PublishTest extends RtcFixture {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds the objects that recorded callbacks carried, in arrival order, so a test can filter
     * them by type or take the last one.
     */
    private final List<Object> handed = new ArrayList<>();

    @Test
    public void audioFromPcmEncodedFramesAndPacketsReachesTheSubscriber() {
        Peer ann = join("ann");
        Peer bob = join("bob");
        AgoraAudioPcmDataSender pcm = factory.createAudioPcmDataSender();
        AgoraAudioEncodedFrameSender encoded = factory.createAudioEncodedFrameSender();
        AgoraMediaPacketSender packets = factory.createMediaPacketSender();
        AgoraLocalAudioTrack pcmTrack = enabled(service.createCustomAudioTrackPcm(pcm));
        ann.user.publishAudio(pcmTrack);
        ann.user.publishAudio(enabled(service.createCustomAudioTrackEncoded(encoded, 0)));
        ann.user.publishAudio(enabled(service.createCustomAudioTrackPacket(packets)));
        List<Object> received = new ArrayList<>();
        // The receiver is registered before anything is sent, which is why the packet entry comes
        // first in received.
        AgoraMediaPacketReceiver receiver = new AgoraMediaPacketReceiver((source, packet, length, options) -> {
            received.add("packet " + length + " at " + options.getTimestamp());
            return 0;
        });
        // Index 2 is the third remote audio track, which matches the third published track, the
        // packet one.
        bob.remote(AgoraRemoteAudioTrack.class, 2).registerMediaPacketReceiver(receiver);
        // 480 mono samples of 16 bits are the 960 bytes bob receives; a 100-sample buffer for a
        // declared 480 samples is refused with -2.
        assertEquals(0, pcm.send(pcm(480, 1000), 16, 1, 48000, 0, 480));
        assertEquals(-2, pcm.send(pcm(100, 1000), 16, 1, 48000, 0, 480));
        // Only the first 60 of the 100 bytes are sent, in two channels, hence "60 x2".
        assertEquals(0, encoded.send(new byte[100], 60, new EncodedAudioFrameInfo(1, 1, 48000, 960, 0, 2)));
        assertEquals(0, packets.send(new byte[40], 40, new PacketOptions(7)));

        for (int i = 0; i < 3; i++) {
            RemoteAudioTrackStats stats = bob.remote(AgoraRemoteAudioTrack.class, i).getStatistics();
            received.add(stats.getReceivedBytes() + " x" + stats.getNumChannels());
        }
        assertEquals(List.of("packet 40 at 7", "960 x1", "60 x2", "40 x0"), received);
        // The bytes sent add up as 960 + 60 + 40 = 1060.
        assertEquals(1060, ann.user.getLocalAudioStatistics().getBytesSent());
        assertEquals(1, pcmTrack.getStats().getSentAudioFrames());
        assertEquals(3, events.stream().filter("bob: onUserAudioTrackSubscribed ann"::equals).count());
        // Unpublishing a second time gives -2. PCM pushed afterwards no longer reaches bob, so his
        // received bytes stay at 1060.
        assertEquals(0, ann.user.unpublishAudio(pcmTrack));
        assertEquals(-2, ann.user.unpublishAudio(pcmTrack));
        pcm.send(pcm(480, 1000), 16, 1, 48000, 0, 480);
        assertEquals(1060, bob.conn.getTransportStats().getRxBytes());
        assertEquals("bob: onUserAudioTrackStateChanged ann 0 5 0", events.get(events.size() - 1));
    }

    @Test
    public void videoFromFramesEncodedImagesAndPacketsIsPublishedAtItsTargetBitrate() {
        Peer ann = join("ann");
        join("bob");
        // The network observer puts each UplinkNetworkInfo into handed, which records the target
        // bitrate after every publish change.
        ann.conn.registerNetworkObserver(recorder(INetworkObserver.class, "ann", events, handed));
        AgoraVideoFrameSender frames = factory.createVideoFrameSender();
        AgoraLocalVideoTrack raw = enabled(service.createCustomVideoTrackFrame(frames));
        raw.setVideoEncoderConfig(new VideoEncoderConfig(2, 400_000));
        AgoraVideoEncodedImageSender images = factory.createVideoEncodedImageSender();
        AgoraLocalVideoTrack encoded = enabled(service.createCustomVideoTrackEncoded(images, new SenderOptions(2, 300_000)));
        ann.user.publishVideo(raw);
        ann.user.publishVideo(encoded);
        ann.user.publishVideo(enabled(service.createCustomVideoTrackPacket(factory.createMediaPacketSender())));
        // A 32 by 24 I420 frame takes 32*24 + 2*16*12 = 1152 bytes, the major-stream count below;
        // the 10-byte buffer is too short for that size and is refused.
        assertEquals(0, frames.send(i420(32, 24, 200)));
        assertEquals(-2, frames.send(new ExternalVideoFrame(1, ByteBuffer.allocate(10), 32, 24)));
        assertEquals(0, images.send(new byte[500], 300, new EncodedVideoFrameInfo(2, 640, 360, 3)));

        LocalVideoTrackStats stats = raw.getStatistics();
        assertEquals(List.of(1, 32, 24, 400_000, 1152L), List.of(stats.getFramesEncoded(), stats.getWidth(),
                stats.getHeight(), stats.getTargetMediaBitrateBps(), stats.getBytesMajorStream()));
        assertEquals(360, encoded.getStatistics().getHeight());
        assertEquals(0, ann.user.unpublishVideo(raw));
        // The observer is removed before the encoded track is unpublished, so no fifth bitrate is
        // recorded.
        assertEquals(0, ann.conn.unregisterNetworkObserver());
        ann.user.unpublishVideo(encoded);
        List<Integer> uplink = new ArrayList<>();
        handed.stream().filter(UplinkNetworkInfo.class::isInstance)
                .forEach(info -> uplink.add(((UplinkNetworkInfo) info).getVideoEncoderTargetBitrateBps()));
        // The targets sum over the published tracks. The raw track gives 400_000, and adding the
        // encoded track's 300_000 gives 700_000. The packet track leaves that unchanged, and the
        // total drops to 300_000 once the raw track is gone.
        assertEquals(List.of(400_000, 700_000, 700_000, 300_000), uplink);
        assertEquals(3, events.stream().filter("bob: onUserVideoTrackSubscribed ann"::equals).count());
        // Each of the two unpublished tracks gives bob the same state-change line, and the packet
        // track stays published.
        assertEquals(2, events.stream().filter("bob: onUserVideoTrackStateChanged ann 0 0 5"::equals).count());
    }

    @Test
    public void cameraScreenAndRecordingTracksCaptureOnceTheirSourceIsOpen() {
        // The plugged camera offers two formats, so capability index 1 is the 1280 by 720 one read
        // back below.
        ShadowAgoraDeviceInfo.plugCamera("cam-0", "Front camera", new VideoFormat(640, 480, 30), new VideoFormat(1280, 720, 30));
        AgoraCameraCapturer camera = factory.createCameraCapturer();
        AgoraDeviceInfo devices = camera.createDeviceInfo();
        Out<String> name = new Out<>();
        Out<String> id = new Out<>();
        Out<VideoFormat> format = new Out<>();
        assertEquals(0, devices.getDeviceName(0, name, id, new Out<>()));
        assertEquals(List.of(1, 2), List.of(devices.numberOfDevices(), devices.numberOfCapabilities(id.get())));
        assertEquals(0, devices.getCapability(id.get(), 1, format));
        AgoraLocalVideoTrack cameraTrack = enabled(service.createCameraVideoTrack(camera));
        // The track stays in state 3 until the capturer is opened; after a valid init and format
        // it moves to 1.
        assertEquals(3, cameraTrack.getState());
        // An unknown device id is refused with -2.
        assertEquals(-2, camera.initWithDeviceId("cam-9"));
        assertEquals(0, camera.initWithDeviceName(name.get()));
        camera.setCaptureFormat(format.get());
        assertEquals(1, cameraTrack.getState());
        assertEquals(720, camera.getCaptureFormat().getHeight());

        AgoraScreenCapturer screen = factory.createScreenCapturer();
        AgoraLocalVideoTrack screenTrack = enabled(service.createScreenVideoTrack(screen));
        // Updating the region before init gives -3, and a zero-width region is refused with -2.
        assertEquals(-3, screen.updateScreenCaptureRegion(new Rectangle(0, 0, 800, 600)));
        assertEquals(-2, screen.initWithWindowId(0, new Rectangle(0, 0, 0, 600)));
        assertEquals(0, screen.initWithWindowId(0, new Rectangle(0, 0, 1920, 1080)));
        assertEquals(1, screenTrack.getState());

        AgoraRecordDevice microphone = service.createAudioDeviceManager().createRecordingDeviceSource("default");
        AgoraLocalAudioTrack microphoneTrack = enabled(service.createRecordingDeviceAudioTrack(microphone));
        // Recording cannot start before audioDeviceInitRecording, so it gives -3.
        assertEquals(-3, microphone.startRecording());
        microphone.audioDeviceInitRecording();
        List<String> recorded = new ArrayList<>();
        microphone.registerAudioFrameObserver(recorder(IAudioFrameObserver.class, "microphone", recorded, handed));
        assertEquals(0, microphone.startRecording());
        assertEquals(1, microphoneTrack.getState());
        idle(30);
        assertEquals(0, microphone.stopRecording());
        idle(30);
        // Three frames arrive in the 30 ms of recording and none in the 30 ms after stopping, so
        // one frame comes every 10 ms, each with 160 samples per channel.
        assertEquals(3, recorded.size());
        assertEquals(160, ((AudioFrame) handed.get(handed.size() - 1)).getSamplesPerChannel());
        assertEquals(1, enabled(service.createLocalAudioTrack()).getState());
    }

    @Test
    public void mediaFileOpensPlaysSeeksAndStops() throws Exception {
        // The buffer is a 44-byte header followed by 32000 zero bytes. One channel of 16-bit
        // samples at 8000 Hz makes 16000 bytes a second, so the file lasts the 2000 ms read back
        // below.
        ByteBuffer wav = ByteBuffer.allocate(44 + 32000).order(ByteOrder.LITTLE_ENDIAN);
        wav.putInt(0x46464952).putInt(36 + 32000).putInt(0x45564157).putInt(0x20746d66).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .putInt(0x61746164).putInt(32000);
        File file = folder.newFile("tone.wav");
        Files.write(file.toPath(), wav.array());
        AgoraMediaPlayerSource player = factory.createMediaPlayerSource(0);
        player.registerPlayerSourceObserver(recorder(IAgoraMediaPlayerSourceObserver.class, "player", events, handed));
        AgoraLocalAudioTrack track = enabled(service.createMediaPlayerAudioTrack(player));
        AgoraLocalVideoTrack video = enabled(service.createMediaPlayerVideoTrack(player));
        List<String> played = new ArrayList<>();
        player.registerAudioFrameObserver(recorder(IAudioFrameObserver.class, "pcm", played, new ArrayList<>()));
        // Playing before any file is open fails with -9.
        assertEquals(-9, player.play());
        // The missing file produces state 100 with error -10, and the next open still succeeds.
        player.open(new File(folder.getRoot(), "missing.wav").getPath(), 0);
        // Opening with 250 starts the play position there.
        player.open(file.getPath(), 250);
        assertEquals(List.of(2000L, 250L, 1L),
                List.of(player.getDuration(), player.getPlayPosition(), player.getStreamCount()));
        assertEquals(8000, player.getStreamInfo(0).getAudioSampleRate());
        // The tracks stay in state 3 until play, and then both report 1.
        assertEquals(3, track.getState());
        assertEquals(0, player.play());
        assertEquals(List.of(1, 1), List.of(track.getState(), video.getState()));
        assertEquals(0, player.seek(1500));
        // Seeking past the 2000 ms duration fails with -1.
        assertEquals(-1, player.seek(2500));
        assertEquals(0, player.pause());
        idle(100);
        // While paused, 100 ms of idle plays no frames and leaves the player in state 4.
        assertEquals(List.of(4, 0), List.of(player.getState(), played.size()));
        player.setLoopCount(1);
        player.changePlaybackSpeed(200);
        assertEquals(0, player.resume());
        idle(2000);
        // With one loop and double speed, 2000 ms of idle runs the file to its end: the player
        // reaches state 6 at position 2000 after 125 frames.
        assertEquals(List.of(6, 2000L, 125), List.of(player.getState(), player.getPlayPosition(), played.size()));
        assertEquals(0, player.stop());
        // Stopping resets the position to 0.
        assertEquals(0, player.getPlayPosition());
        assertEquals(List.of("player: onPlayerSourceStateChanged 1 0", "player: onPlayerSourceStateChanged 100 -10",
                "player: onPlayerSourceStateChanged 1 0", "player: onPlayerSourceStateChanged 2 0",
                "player: onPlayerSourceStateChanged 3 0", "player: onPositionChanged 1500",
                "player: onPlayerSourceStateChanged 4 0", "player: onPlayerSourceStateChanged 3 0",
                "player: onPlayerSourceStateChanged 6 0", "player: onCompleted",
                "player: onPlayerSourceStateChanged 7 0"), events);
    }

    private String png(String name, int width, int height, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // One index walks the whole image, with i % width as the column and i / width as the row.
        for (int i = 0; i < width * height; i++) {
            image.setRGB(i % width, i / width, rgb);
        }
        File file = folder.newFile(name);
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    @Test
    public void mixerDrawsEachTrackAndImageIntoItsLayoutOnTheBackgroundAndTurnsIt() throws Exception {
        Peer ann = join("ann");
        Peer bob = join("bob");
        List<VideoFrame> seen = new ArrayList<>();
        // bob's observer keeps every mixed frame, and the last one is checked after each change.
        bob.user.registerVideoFrameObserver(new AgoraVideoFrameObserver2((observer, channel, uid, frame) -> seen.add(frame)));
        AgoraVideoFrameSender left = factory.createVideoFrameSender();
        AgoraVideoFrameSender right = factory.createVideoFrameSender();
        AgoraVideoMixer mixer = factory.createVideoMixer();
        mixer.addVideoTrack("left", enabled(service.createCustomVideoTrackFrame(left)));
        AgoraLocalVideoTrack rightTrack = enabled(service.createCustomVideoTrackFrame(right));
        mixer.addVideoTrack("right", rightTrack);
        // The left layout is 40 wide and overlaps the right one between x 32 and 40; the right one
        // has the higher z-order and is drawn on top.
        mixer.setStreamLayout("left", new MixerLayoutConfig(0, 0, 40, 24, 0));
        mixer.setStreamLayout("right", new MixerLayoutConfig(32, 0, 32, 24, 1));
        mixer.setBackgroundColor(64, 48, 0, 0xff000000);
        ann.user.publishVideo(enabled(service.createMixedVideoTrack(mixer)));
        left.send(i420(16, 12, 200));
        right.send(i420(16, 12, 100));

        VideoFrame last = seen.get(seen.size() - 1);
        // Point (10, 10) is in the left track only and gives its luma 200. (35, 10) lies in the
        // overlap and shows the right track's 100. (10, 40) is below both layouts and shows the
        // black background at luma 16, the video-range black level.
        assertEquals(List.of(64, 48, 200, 100, 16), List.of(last.getWidth(), last.getHeight(), luma(last, 10, 10),
                luma(last, 35, 10), luma(last, 10, 40)));

        mixer.removeVideoTrack("right", rightTrack);
        mixer.delStreamLayout("left");
        mixer.addImageSource(png("logo.png", 8, 8, 0xffffff), new MixerLayoutConfig(0, 0, 16, 16, 2), 0);
        mixer.setBackgroundUrl(64, 48, 0, png("grey.png", 4, 4, 0x808080));
        mixer.setRotation((byte) 1);
        // After the right track is removed and the left layout deleted, what remains is the 8 by 8
        // white logo stretched to 16 by 16 over the grey background; refresh produces a new frame
        // without any send.
        mixer.refresh();
        // By the rule below, (42, 5) is canvas point (5, 5) inside the logo, white at 235. (37,
        // 20) and (37, 40) are canvas points (20, 10) and (40, 10), grey 0x808080 at luma 126. The
        // left track, which no longer has a layout, is therefore not drawn.
        last = seen.get(seen.size() - 1);
        // turned a quarter clockwise: the canvas point (x, y) shows at (47 - y, x)
        assertEquals(List.of(48, 64, 235, 126, 126), List.of(last.getWidth(), last.getHeight(), luma(last, 42, 5),
                luma(last, 37, 20), luma(last, 37, 40)));
    }

    @Test
    public void rtmpStreamPublishesOnceTranscodingFitsItsCanvas() {
        Peer ann = join("ann");
        AgoraRtmpStreamingService rtmp = service.createRtmpStreamingService(ann.conn, CHANNEL);
        IRtmpStreamingObserver observer = recorder(IRtmpStreamingObserver.class, "rtmp", events, handed);
        rtmp.registerObserver(observer);
        String url = "rtmp://x/live";
        events.clear();
        // Only rtmp URLs are accepted; the http one gives -2 and records no event.
        assertEquals(-2, rtmp.addPublishStreamUrl("http://x/live", 0));
        // Adding the URL before any transcoding is set reports state 1, then state 4 with error 1,
        // and a failed publish.
        rtmp.addPublishStreamUrl(url, 1);
        LiveTranscoding transcoding = new LiveTranscoding();
        transcoding.setWidth(640);
        transcoding.setHeight(360);
        int uid = ann.conn.getConnInfo().getInternalUid();
        transcoding.setTranscodingUsers(new TranscodingUser(uid, 320, 0, 640, 360));
        // A user at x 320 with width 640 reaches 960, past the 640 canvas, so it is refused. At x
        // 0 it fits, as does the watermark at 600 + 32 = 632.
        assertEquals(-2, rtmp.setLiveTranscoding(transcoding));
        transcoding.setTranscodingUsers(new TranscodingUser(uid, 0, 0, 640, 360));
        transcoding.setWatermark(new RtcImage("logo.png", 600, 10, 32, 32));
        assertEquals(0, rtmp.setLiveTranscoding(transcoding));
        // With transcoding set, the same URL now goes through states 1 and 2 and publishes with
        // error 0.
        assertEquals(0, rtmp.addPublishStreamUrl(url, 1));
        assertEquals(0, rtmp.removePublishStreamUrl(url));
        assertEquals(0, rtmp.unregisterObserver(observer));
        // After unregistering, this add records nothing, so the list ends at the unpublish.
        rtmp.addPublishStreamUrl(url, 1);
        assertEquals(List.of("rtmp: onRtmpStreamingStateChanged rtmp://x/live 1 0", "rtmp: onRtmpStreamingStateChanged rtmp://x/live 4 1",
                "rtmp: onStreamPublished rtmp://x/live 1", "rtmp: onTranscodingUpdated", "rtmp: onRtmpStreamingStateChanged rtmp://x/live 1 0",
                "rtmp: onRtmpStreamingStateChanged rtmp://x/live 2 0", "rtmp: onStreamPublished rtmp://x/live 0",
                "rtmp: onRtmpStreamingStateChanged rtmp://x/live 0 0", "rtmp: onStreamUnpublished rtmp://x/live"), events);
    }

    @Test
    public void rendererShowsTheTrackInItsView() {
        AgoraVideoFrameSender sender = factory.createVideoFrameSender();
        AgoraLocalVideoTrack track = enabled(service.createCustomVideoTrackFrame(sender));
        AgoraVideoRenderer renderer = factory.createVideoRenderer();
        // View 0 is refused with -2.
        assertEquals(-2, renderer.setView(0));
        assertEquals(0, renderer.setView(7));
        assertEquals(0, renderer.setRenderMode(1));
        assertEquals(0, renderer.setMirror(1));
        assertEquals(0, track.addRenderer(renderer, 2));
        ExternalVideoFrame frame = i420(4, 2, 0);
        frame.getBuffer().put(0, (byte) 250);
        sender.send(frame);
        // With mirroring on, the byte written at column 0 of the 4-pixel-wide frame shows at
        // column 3 of view 7.
        assertEquals(250, luma(ShadowAgoraVideoRenderer.shownIn(7), 3, 0));
        assertEquals(0, track.removeRenderer(renderer, 2));
        assertEquals(0, renderer.unsetView());
        // Once the renderer is removed and the view unset, nothing is shown in view 7.
        assertNull(ShadowAgoraVideoRenderer.shownIn(7));
    }
}
