package cn.priladex.avd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import standin.RemotePeer;
import standin.ShadowAVDEngine;

/** Video jobs: the device's cameras, remote cameras and renderers, the mixer, custom video input. */
@RunWith(RobolectricTestRunner.class)
public class MVideoTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Frames handed to any renderer built on sink, kept in arrival order.
     */
    private final List<VideoRenderer.I420Frame> frames = new ArrayList<>();
    private Room room;
    private MVideo video;
    private RemotePeer peer;

    private final MVideo.Listener listener = new MVideo.Listener() {
        @Override public void onCameraStatusNotify(Device.DeviceStatus status, String id) { events.add(status + " " + id); }
        @Override public void onCameraDataNotify(int status, String desc, String id) { events.add("data " + status + " " + desc + " " + id); }
        @Override public void onPublishCameraNotify(MVideo.Camera camera) { events.add("publish " + camera.getId()); }
        @Override public void onUnpublishCameraNotify(MVideo.Camera camera) { events.add("unpublish " + camera.getId()); }
        @Override public void onSubscribeResult(int result, String id) { events.add("subscribed " + result + " " + id); }
        @Override public void onUnsubscribeResult(int result, String id) { events.add("unsubscribed " + result + " " + id); }
        @Override public void onPublishLocalResult(int result, String id) { events.add("published " + result + " " + id); }
        @Override public void onUnpublishLocalResult(int result, String id) { events.add("unpublished " + result + " " + id); }
    };

    /** Keeps the frames a renderer is given. */
    private final VideoRenderer.Callbacks sink = new VideoRenderer.Callbacks() {
        @Override public void setSize(int width, int height) { }
        @Override public void renderFrame(VideoRenderer.I420Frame frame) { frames.add(frame); }
    };

    static void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the looper clock, so frames pushed between calls are spaced by millis and frame
     * rates can be derived.
     */
    static void after(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A frame of one colour. */
    static VideoRenderer.I420Frame frame(int width, int height, int y, int u, int v) {
        // I420 plane sizes. Example: 4x2 gives Y 8 bytes, U 2 and V 2.
        byte[][] planes = {new byte[width * height], new byte[width * height / 4], new byte[width * height / 4]};
        Arrays.fill(planes[0], (byte) y);
        Arrays.fill(planes[1], (byte) u);
        Arrays.fill(planes[2], (byte) v);
        return new VideoRenderer.I420Frame(0, width, height, 0, new int[] {width, width / 2, width / 2},
                new ByteBuffer[] {ByteBuffer.wrap(planes[0]), ByteBuffer.wrap(planes[1]), ByteBuffer.wrap(planes[2])});
    }

    /**
     * Camera 0 faces front. Camera 1 uses a default CameraInfo, whose facing value 0 is back.
     * Their ids become u1_camera0 and u1_camera1.
     */
    static MVideo joined() {
        ShadowAVDEngine.reset();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        AVDEngine.instance().init(RuntimeEnvironment.getApplication(), null, "https://avd.example", "token");
        RoomInfo info = new RoomInfo();
        info.setRoomId("r-1");
        AVDEngine.instance().scheduleRoom(info);
        Room room = Room.obtain("r-1");
        room.join(new User("u1", "Me", ""), "token", null);
        return MVideo.getVideo(room);
    }

    @Before
    public void setUp() {
        video = joined();
        room = video.getRoom();
        // Peer u2 joins after u1, so its received log starts with u1's later actions.
        peer = RemotePeer.join("r-1", "u2", "Peer");
        video.setListener(listener);
    }

    @After
    public void tearDown() {
        AVDEngine.instance().uninit();
        deliver();
    }

    @Test
    public void previewPublishSwitchAndCaptureTheDeviceCameras() {
        VideoRenderer preview = new VideoRenderer(sink);
        // Previewing the front camera gives the renderer the id u1_camera0.
        assertEquals(0, video.previewLocalCamera(MVideo.CameraType.front, preview));
        assertEquals("u1_camera0", preview.getVideoId());
        // unknow publishes the camera already being previewed, the front one.
        assertEquals(0, video.publishLocalCamera(MVideo.CameraType.unknow));
        assertTrue(video.ispublishedLocalCamera());
        // Switching publishes the other camera and unpublishes the first; see the publish and
        // unpublish pairs in u2's log.
        assertEquals(0, video.switchToLocalCamera());
        assertEquals(MVideo.CameraType.back, video.getCurrentCameraType());
        assertTrue(video.isCameraPublished(MVideo.CameraType.back));
        List<MVideo.CameraCapability> capabilities = video.getCameraCapabilities(MVideo.CameraType.back);
        assertEquals("[Capability:w=320,h=240,fps=30, Capability:w=640,h=480,fps=30]", capabilities.toString());
        assertEquals(0, video.setCaptureCapability(MVideo.CameraType.back, capabilities.get(1)));
        assertEquals(capabilities.get(1), video.getCurrentRealCaptureCapability());
        // 1920x1080 is not one of the listed capabilities, so it is refused.
        assertEquals(ErrorCode.Err_Video_NotSupportResolution,
                video.setCaptureCapability("u1_camera1", new MVideo.CameraCapability(1920, 1080, 30)));
        assertEquals(0, video.setVideoBitrate("u1_camera1", 100, 800));
        // A minimum bitrate above the maximum is refused, and another user's camera is not found.
        assertEquals(ErrorCode.Err_Invalid_Arg, video.setVideoBitrate("u1_camera1", 800, 100));
        assertEquals(ErrorCode.Err_Not_Found, video.setVideoBitrate("u2_camera0", 100, 800));
        assertEquals(0, video.unpublishLocalCamera());
        assertEquals(0, video.unpreviewLocalCamera());
        deliver();
        assertEquals(List.of("publish u1_camera0", "unpublish u1_camera0", "publish u1_camera1", "unpublish u1_camera1"),
                peer.received);
        // The local camera reports opened, then the publish result, then published. After the
        // switch, u1_camera0 is closed and u1_camera1 opened.
        assertEquals(List.of("opened u1_camera0", "published 0 u1_camera0", "published u1_camera0", "closed u1_camera0", "opened u1_camera1",
                "unpublished 0 u1_camera1", "closed u1_camera1"), events);
    }

    @Test
    public void subscribedRemoteCameraReachesAttachedRenderersAndStats() {
        String cam = peer.publish("video", "cam");
        VideoRenderer render = new VideoRenderer(sink);
        assertEquals(0, video.subscribe(cam));
        assertEquals(0, video.attachRender(cam, render));
        // One frame every 100 ms gives the frame rate of 10 checked below.
        for (int i = 1; i <= 4; i++) {
            peer.push(cam, frame(4, 2, 10 * i, 128, 128));
            after(100);
        }
        // Index 7 is the last luma byte of the fourth frame, whose luma is 10 × 4.
        assertEquals(40, frames.get(3).yuvPlanes[0].get(7));
        NetworkStats.MediaStats stats = room.getMediaStats(cam);
        assertEquals("4x2 at 10", stats.getFrame_width() + "x" + stats.getFrame_height() + " at " + stats.getFrame_rate());
        assertEquals(cam, video.getSubscribedCameras().get(0).getId());
        assertEquals(0, video.detachRender(render));
        assertEquals(0, video.attachRender(cam, render));
        assertEquals(0, video.detachRender(cam));
        // After detaching by id, a new frame is not rendered, so the count stays 4.
        peer.push(cam, frame(4, 2, 0, 128, 128));
        assertEquals(4, frames.size());
        assertEquals(0, video.unsubscribe(cam));
        assertEquals(0, peer.unpublish(cam));
        deliver();
        assertEquals(List.of("publish u2_cam", "subscribed 0 u2_cam", "unsubscribed 0 u2_cam", "unpublish u2_cam"), events);
        // An unknown stream has no stats.
        assertNull(room.getMediaStats("u2_none"));
    }

    @Test
    public void cameraCallsReachPeersAndRefuseUnknownIdsAndMissingArguments() {
        String cam = peer.publish("video", "cam");
        VideoRenderer render = new VideoRenderer(sink);
        // Remote commands reach u2 as "... asked by u1". An unknown camera id gives Err_Not_Found.
        assertEquals(0, video.remotecmdPublishCamera(video.getCamera(cam)));
        assertEquals(0, video.remotecmdUnpublishCamera(cam));
        assertEquals(ErrorCode.Err_Not_Found, video.remotecmdUnpublishCamera("u9_cam"));
        // Here and below, a missing (null) argument is refused with 1008.
        assertEquals(1008, video.remotecmdPublishCamera(null));
        assertEquals(0, video.updateCameraData("u1_camera0", 2, "dark"));
        // Camera data can be updated only for u1's own cameras; u2's camera gives Err_Not_Found.
        assertEquals(ErrorCode.Err_Not_Found, video.updateCameraData(cam, 2, "dark"));
        peer.updateCameraData(cam, 1, "bright");
        assertEquals(ErrorCode.Err_Not_Found, video.subscribe("u2_none"));
        assertEquals(ErrorCode.Err_Not_Found, video.unsubscribe(cam));
        assertEquals(1008, video.attachRender(cam, null));
        assertEquals(ErrorCode.Err_Not_Found, video.attachRender("u2_none", render));
        assertEquals(ErrorCode.Err_Not_Found, video.detachRender("u1_camera0"));
        assertEquals(1008, video.publishLocalCamera((MVideo.CameraType) null));
        assertEquals(1008, video.previewLocalCamera("u1_camera0", null));
        // Switching is refused with Err_Wrong_Status while no local camera is published.
        assertEquals(ErrorCode.Err_Wrong_Status, video.switchToLocalCamera(MVideo.CameraType.back));
        deliver();
        assertEquals(List.of("publish u2_cam", "data 1 bright u2_cam"), events);
        assertEquals(List.of("publish camera u2_cam asked by u1", "unpublish camera u2_cam asked by u1",
                "camera data u1_camera0 2 dark"), peer.received);
    }

    @Test
    public void customCapturerFeedsPreviewPeersAndCaptureRate() {
        List<String> started = new ArrayList<>();
        FakeVideoCapturer capturer = FakeVideoCapturer.Create(new FakeVideoCapturer.Listener() {
            @Override public void onStart() { started.add("start"); }
            @Override public void onStop() { started.add("stop"); }
        }, FakeVideoCapturer.FourccType.ft_NV21, false);
        // NV21 for 4x2: 8 luma bytes, then 4 interleaved chroma bytes in V, U order (V=1,3 and
        // U=2,4).
        byte[] nv21 = {10, 20, 30, 40, 50, 60, 70, 80, 1, 2, 3, 4};
        // Frames are refused before the capturer is published.
        assertEquals(ErrorCode.Err_Wrong_Status, capturer.inputCapturedFrame(0, 4, 2, nv21, 0, 0, false));
        MVideo.Camera pad = new MVideo.Camera("pad", "Pad");
        // The custom camera's id gets the user prefix, so pad becomes u1_pad.
        assertEquals(0, video.publishLocalCamera(pad, capturer));
        assertEquals("u1_pad", pad.getId());
        peer.subscribeVideo("u1_pad");
        assertEquals(0, video.previewLocalCamera("u1_pad", new VideoRenderer(sink)));
        assertEquals(MVideo.CameraType.unknow, video.getCurrentCameraType());
        deliver();
        assertTrue(capturer.isRunning());
        // One frame every 50 ms gives the 20 fps in the capability checked below.
        for (int i = 0; i < 3; i++) {
            assertEquals(0, capturer.inputCapturedFrame(0, 4, 2, nv21, 0, i, false));
            after(50);
        }
        // While muted, a frame is accepted, and the preview still gets it as frames index 3, but
        // u2 receives only the three earlier frames.
        assertEquals(0, video.muteLocalCamera("u1_pad"));
        assertEquals(0, capturer.inputCapturedFrame(0, 4, 2, nv21, 0, 3, false));
        assertEquals(0, video.unmuteLocalCamera("u1_pad"));
        VideoRenderer.I420Frame got = frames.get(3);
        // Converting NV21 to I420 splits the interleaved chroma: U gets 2,4 and V gets 1,3.
        assertEquals("4x2 u=2,4 v=1,3", got.width + "x" + got.height + " u=" + got.yuvPlanes[1].get(0) + ","
                + got.yuvPlanes[1].get(1) + " v=" + got.yuvPlanes[2].get(0) + "," + got.yuvPlanes[2].get(1));
        assertEquals(new MVideo.CameraCapability(4, 2, 20), video.getCurrentRealCaptureCapability());
        // Height 4 needs 16 luma bytes plus chroma, more than the 12 given, so the frame is
        // refused with 1008.
        assertEquals(1008, capturer.inputCapturedFrame(0, 4, 4, nv21, 0, 0, false));
        // An NV21 capturer refuses H264 input, both as a raw frame with that fourcc and as an
        // encoded frame.
        assertEquals(ErrorCode.Err_Not_Available, capturer.inputCapturedFrame(0, 4, 2, nv21, 0, 0, false,
                FakeVideoCapturer.FourccType.ft_H264));
        assertEquals(ErrorCode.Err_Not_Available, capturer.inputEncodedFrame(0, 0, 1, nv21, 12));
        assertEquals(1008, video.publishLocalCamera(null, capturer));
        assertEquals(1008, video.previewLocalCamera(new MVideo.Camera("x", "X"), null, null));
        assertEquals(0, video.unpublishLocalCamera("u1_pad"));
        assertEquals(0, video.unpreviewLocalCamera("u1_pad"));
        deliver();
        assertFalse(capturer.isRunning());
        // The capturer listener is started once on publish and stopped once on unpublish.
        assertEquals(List.of("start", "stop"), started);
        assertEquals(List.of("publish u1_pad", "frame u1_pad 4x2", "frame u1_pad 4x2", "frame u1_pad 4x2",
                "unpublish u1_pad"), peer.received);
    }

    @Test
    public void h264CapturerSendsEncodedFramesToSubscribers() {
        FakeVideoCapturer capturer = FakeVideoCapturer.Create(null, FakeVideoCapturer.FourccType.ft_H264, false);
        assertEquals(0, video.publishLocalCamera(new MVideo.Camera("enc", "Encoder"), capturer));
        peer.subscribeVideo("u1_enc");
        byte[] nal = {0, 0, 0, 1, 0x65, 1, 2};
        // A size of 6 fits the 7-byte array; 8 would run past its end and is refused.
        assertEquals(0, capturer.inputEncodedFrame(0, 0, 1, nal, 6));
        assertEquals(ErrorCode.Err_Invalid_Arg, capturer.inputEncodedFrame(0, 0, 1, nal, 8));
        // An H264 capturer refuses raw frames.
        assertEquals(ErrorCode.Err_Not_Available, capturer.inputCapturedFrame(0, 4, 2, new byte[12], 0, 0, false));
        assertEquals(List.of("publish u1_enc", "data u1_enc 6 bytes"), peer.received);
    }

    /** The first luma rows of mixed data, as unsigned values. */
    private static String luma(byte[] data, int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Masking with 255 prints bytes as 0–255 instead of signed values.
            text.append(data[i] & 255).append(i + 1 < count ? "," : "");
        }
        return text.toString();
    }

    @Test
    public void mixerComposesMainVideoOverlaysAndBackground() {
        String main = peer.publish("video", "main");
        String side = peer.publish("video", "side");
        video.subscribe(main);
        video.subscribe(side);
        List<String> sizes = new ArrayList<>();
        List<byte[]> data = new ArrayList<>();
        // Mixed data is asked for as NV21: a full luma plane followed by interleaved V, U bytes.
        room.setOption(Room.Option.ro_video_mixerdata_callback_format, "NV21");
        assertEquals(0, video.setMixerDataListener(new MVideo.MixerDataListener() {
            @Override public void onVideoSize(int width, int height) { sizes.add(width + "x" + height); }
            @Override public void onVideoData(long pts, byte[] frame, int length) { data.add(Arrays.copyOf(frame, length)); }
        }));
        assertEquals(0, video.setMixerVideoSize(4, 2, null));
        assertEquals(0, video.setMixerMainVideo(main));
        // Arguments here place the overlay on the right half (x 0.5, width 0.5, full height) of
        // the 4x2 mix.
        assertEquals(0, video.addMixerOverlayVideo(side, 1, 0.5f, 0, 0.5f, 1));
        // The 2x2 main frame is scaled to 4x2. Luma 50 fills all 8 luma bytes, and chroma comes
        // out as V=160, U=100 pairs.
        peer.push(main, frame(2, 2, 50, 100, 160));
        peer.push(side, frame(2, 2, 200, 128, 128));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(new int[] {0xffffffff}, 1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Resizing to 8x4 with a 1x1 white picture as background: where no video covers the mix,
        // luma is 255.
        assertEquals(0, video.setMixerVideoSize(8, 4, Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)));
        // An empty main id clears the main video, leaving the background behind the overlay.
        assertEquals(0, video.setMixerMainVideo(""));
        peer.push(side, frame(2, 2, 200, 128, 128));
        // Pixel placement: x 0, y 0, width 4, height 2 puts the overlay in the top-left 4x2 corner
        // of the 8x4 mix.
        assertEquals(0, video.updateMixerOverlayVideoPixel(side, 1, 0, 0, 4, 2));
        peer.push(side, frame(2, 2, 200, 128, 128));
        // The size is reported with every mixed frame, not only when it changes.
        assertEquals(List.of("4x2", "4x2", "8x4", "8x4"), sizes);
        assertEquals("50,50,50,50,50,50,50,50,160,100,160,100", luma(data.get(0), 12));
        assertEquals("50,50,200,200,50,50,200,200", luma(data.get(1), 8));
        assertEquals(48, data.get(2).length);
        // NV21 at 8x4 is 32 luma + 16 chroma = 48 bytes. Row 0 is background on the left and the
        // overlay on the right.
        assertEquals("255,255,255,255,200,200,200,200", luma(data.get(2), 8));
        // Rows 0 and 1 show overlay (200) in columns 0–3 and background (255) beyond; row 2 is all
        // background.
        assertEquals("200,200,200,200,255,255,255,255,200,200,200,200,255,255,255,255,255,255,255,255",
                luma(data.get(3), 20));
        assertEquals(0, video.removeOverlayVideo(side));
        peer.push(side, frame(2, 2, 200, 128, 128));
        // With the overlay removed and no main video, the side push yields no new mixed frame.
        assertEquals(4, data.size());
        assertEquals(0, video.setMixerDataListener(null));
        assertEquals(0, video.setMixerDataRender(new VideoRenderer(sink)));
        assertEquals(0, video.setMixerMainVideo(main));
        peer.push(main, frame(2, 2, 50, 128, 128));
        // Mixed frames can go to a renderer instead of the listener; it gets the 8-pixel-wide mix.
        assertEquals(8, frames.get(0).width);
    }

    @Test
    public void mixerRefusesBadSizesPicturesPlacesAndASecondSink() {
        String main = peer.publish("video", "main");
        assertEquals(ErrorCode.Err_Invalid_Arg, video.setMixerVideoSize(0, 2, null));
        // Picture data that fails to convert to an image gives Err_ImageConvert_Failed.
        assertEquals(ErrorCode.Err_ImageConvert_Failed, video.setMixerVideoSize(4, 2, "bm90IGEgcGljdHVyZQ=="));
        assertEquals(ErrorCode.Err_Not_Found, video.setMixerMainVideo("u2_none"));
        // x 0.5 plus width 0.6 runs past the right edge and is refused.
        assertEquals(ErrorCode.Err_Invalid_Arg, video.addMixerOverlayVideo(main, 1, 0.5f, 0, 0.6f, 1));
        // Updating or removing a stream that was never added as an overlay gives Err_Not_Found.
        assertEquals(ErrorCode.Err_Not_Found, video.updateMixerOverlayVideo(main, 1, 0, 0, 1, 1));
        assertEquals(ErrorCode.Err_Not_Found, video.removeOverlayVideo(main));
        assertEquals(0, video.setMixerDataRender(new VideoRenderer(sink)));
        // Only one mixer sink at a time: while a renderer is set, a second renderer or a listener
        // gets 1015. Setting null clears it.
        assertEquals(1015, video.setMixerDataRender(new VideoRenderer(sink)));
        assertEquals(1015, video.setMixerDataListener(new MVideo.MixerDataListener() {
            @Override public void onVideoSize(int width, int height) { }
            @Override public void onVideoData(long pts, byte[] frame, int length) { }
        }));
        assertEquals(0, video.setMixerDataRender(null));
    }
}
