package standin;

import cn.priladex.avd.Device;
import cn.priladex.avd.ErrorCode;
import cn.priladex.avd.MVideo;
import cn.priladex.avd.NetworkStats;
import cn.priladex.avd.VideoRenderer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the native video module of a room: the device's cameras (android.hardware.Camera's
 * list) and the app's custom cameras fed by a FakeVideoCapturer, published as streams of the
 * stand-in RoomServer; the other members' cameras, subscriptions, renderers and the video mixer.
 * It answers through the listener the Java code hands it, with the values it was given.
 */
@Implements(value = MVideo.class, isInAndroidSdk = false)
public class ShadowMVideo {
    @RealObject
    private MVideo video;
    private MVideo.Listener listener;

    /** A local camera: one of the device's (index >= 0) or a custom one fed by a capturer. */
    private final class Cam {
        final String key;
        final String name;
        final MVideo.CameraType type;
        final int index;
        ShadowFakeVideoCapturer capturer;
        boolean previewing;
        long preview;
        boolean open;
        boolean muted;
        RoomServer.Stream stream;
        MVideo.CameraCapability capture;
        final Consumer<Object> sink = frame -> captured(this, frame);

        Cam(String key, String name, MVideo.CameraType type, int index) {
            this.key = key;
            this.name = name;
            this.type = type;
            this.index = index;
        }

        String id() {
            return session().selfId() + "_" + key;
        }
    }

    private final List<Cam> cams = new ArrayList<>();
    private Cam current;
    private final Map<String, Consumer<Object>> subscribed = new LinkedHashMap<>();
    /** Attached renderers: handle to device id. */
    private final Map<Long, String> renders = new HashMap<>();
    private long mixer;
    private String mainVideo;
    private int mixWidth;
    private int mixHeight;
    private BufferedImage background;
    /** Overlays by device id: {zorder, x, y, w, h, 1 for pixels or 0 for parts of the mix}. */
    private final Map<String, float[]> overlays = new LinkedHashMap<>();
    private final Map<String, VideoRenderer.I420Frame> mixed = new HashMap<>();

    /** Other members' cameras come and go: the app is told. */
    private final RoomServer.StreamWatcher watcher = (stream, published) -> {
        if ("video".equals(stream.kind)) {
            if (published) {
                listener.onPublishCameraNotify(camera(stream));
            } else {
                subscribed.remove(stream.deviceId);
                listener.onUnpublishCameraNotify(camera(stream));
            }
        }
    };

    private ShadowRoom session() {
        return ShadowRoom.of(video.getRoom());
    }

    /** A published video stream of the room; null if there is none with that id. */
    private RoomServer.Stream stream(String deviceId) {
        RoomServer.Live live = RoomServer.room(session().roomId());
        RoomServer.Stream stream = null == live ? null : live.streams.get(deviceId);
        return null != stream && "video".equals(stream.kind) ? stream : null;
    }

    private List<MVideo.Camera> cameras(String ownerId) {
        List<MVideo.Camera> list = new ArrayList<>();
        for (RoomServer.Stream stream : RoomServer.room(session().roomId()).streams.values()) {
            if ("video".equals(stream.kind) && (null == ownerId || ownerId.equals(stream.ownerId))) {
                list.add(camera(stream));
            }
        }
        return list;
    }

    private Cam cam(String deviceId) {
        for (Cam cam : cams) {
            if (cam.id().equals(deviceId)) {
                return cam;
            }
        }
        return null;
    }

    /** The camera of that type: the current one if it is, else the first. */
    private Cam cam(int type) {
        MVideo.CameraType wanted = MVideo.CameraType.values()[type];
        if (null != current && wanted == current.type) {
            return current;
        }
        for (Cam cam : cams) {
            if (wanted == cam.type) {
                return cam;
            }
        }
        return null;
    }

    private boolean known(String deviceId) {
        return null != cam(deviceId) || null != stream(deviceId);
    }

    private static MVideo.Camera camera(String id, String name, MVideo.CameraType type, Device.DeviceStatus status) {
        MVideo.Camera camera = ReflectionHelpers.callConstructor(MVideo.Camera.class,
                ClassParameter.from(String.class, id), ClassParameter.from(String.class, name),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, ""), ClassParameter.from(Device.DeviceStatus.class, status),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0));
        ReflectionHelpers.setField(camera, "type", type);
        return camera;
    }

    private MVideo.Camera camera(Cam cam) {
        return camera(cam.id(), cam.name, cam.type, null != cam.stream ? Device.DeviceStatus.published
                : cam.open ? Device.DeviceStatus.opened : Device.DeviceStatus.ready);
    }

    /** Another member's camera, named as it was published; unpublished once it left the room. */
    private MVideo.Camera camera(RoomServer.Stream stream) {
        Cam cam = cam(stream.deviceId);
        String name = stream.deviceId.substring(stream.ownerId.length() + 1);
        return null != cam ? camera(cam) : camera(stream.deviceId, name, MVideo.CameraType.unknow,
                null != stream(stream.deviceId) ? Device.DeviceStatus.published : Device.DeviceStatus.unpublished);
    }

    /** The device's cameras are found when the module starts. */
    @Implementation
    protected long nativeCreateListener(MVideo.Listener listener) {
        this.listener = listener;
        session().addModuleListener(listener);
        session().addModuleListener(watcher);
        for (int i = 0; i < android.hardware.Camera.getNumberOfCameras(); i++) {
            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(i, info);
            boolean front = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT == info.facing;
            cams.add(new Cam("camera" + i, "Camera " + i + ", Facing " + (front ? "front" : "back"),
                    front ? MVideo.CameraType.front : MVideo.CameraType.back, i));
        }
        return ShadowAVDEngine.newHandle(listener);
    }

    @Implementation
    protected void nativeFreeListener(long handle) {
        session().removeModuleListener(listener);
        session().removeModuleListener(watcher);
        ShadowAVDEngine.freeHandle(handle);
    }

    /** Opens or closes the camera as it is used: its capturer starts or stops, and the app is told. */
    private void use(Cam cam) {
        boolean open = cam.previewing || null != cam.stream;
        if (null != cam.capturer) {
            if (open) {
                cam.capturer.attach(cam.sink);
            } else {
                cam.capturer.detach(cam.sink);
            }
        }
        if (open) {
            current = cam;
        } else if (current == cam) {
            current = null;
        }
        if (open != cam.open) {
            cam.open = open;
            listener.onCameraStatusNotify(open ? Device.DeviceStatus.opened : Device.DeviceStatus.closed, cam.id());
        }
    }

    /** A frame of a local camera: to its preview, renderers, mixer and, unless muted, its stream. */
    private void captured(Cam cam, Object frame) {
        if (frame instanceof VideoRenderer.I420Frame) {
            if (0 != cam.preview) {
                ShadowVideoRenderer.render(cam.preview, (VideoRenderer.I420Frame) frame);
            }
            video(cam.id(), (VideoRenderer.I420Frame) frame);
        } else {
            session().countVideo(cam.id(), 0, 0);
        }
        if (null != cam.stream && !cam.muted) {
            cam.stream.push(frame);
        }
    }

    /** A decoded frame of a camera: counted, to the renderers attached to it and to the mixer. */
    private void video(String deviceId, VideoRenderer.I420Frame frame) {
        session().countVideo(deviceId, frame.width, frame.height);
        for (Map.Entry<Long, String> render : new ArrayList<>(renders.entrySet())) {
            if (deviceId.equals(render.getValue())) {
                ShadowVideoRenderer.render(render.getKey(), frame);
            }
        }
        mix(deviceId, frame);
    }

    /** The custom camera of that device, fed by that capturer; null when either is missing. */
    private Cam fake(MVideo.Camera device, long capturer) {
        ShadowFakeVideoCapturer source = ShadowFakeVideoCapturer.of(capturer);
        if (null == device || null == source) {
            return null;
        }
        Cam cam = cam(device.getId());
        if (null == cam) {
            cam = new Cam(device.getId(), ReflectionHelpers.getField(device, "name"), device.getCameraType(), -1);
            cams.add(cam);
        }
        if (source != cam.capturer && null != cam.capturer) {
            cam.capturer.detach(cam.sink);
        }
        cam.capturer = source;
        return cam;
    }

    private int preview(Cam cam, long render) {
        if (null == cam) {
            return ErrorCode.Err_Not_Found;
        }
        if (0 != render && !(ShadowAVDEngine.fromHandle(render) instanceof VideoRenderer.Callbacks)) {
            return ErrorCode.Err_Invalid_Arg;
        }
        cam.previewing = true;
        cam.preview = render;
        use(cam);
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativepreviewLocalCamera1(int ct, long render) {
        return preview(cam(ct), render);
    }

    @Implementation
    protected int nativepreviewLocalCamera2(String videoid, long render) {
        return preview(cam(videoid), render);
    }

    @Implementation
    protected int nativepreviewLocalCamera3(MVideo.Camera localcamera, long capturer, long render) {
        Cam cam = fake(localcamera, capturer);
        return null == cam ? ErrorCode.Err_Invalid_Arg : preview(cam, render);
    }

    private int unpreview(Cam cam) {
        if (null == cam) {
            return ErrorCode.Err_Not_Found;
        }
        if (!cam.previewing) {
            return ErrorCode.Err_Wrong_Status;
        }
        cam.previewing = false;
        cam.preview = 0;
        use(cam);
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativeunpreviewLocalCamera1() {
        return unpreview(current);
    }

    @Implementation
    protected int nativeunpreviewLocalCamera2(String videoid) {
        return unpreview(cam(videoid));
    }

    /** Publishes or unpublishes the camera's stream on the server. */
    private void stream(Cam cam, boolean on) {
        if (on && null == cam.stream) {
            cam.stream = new RoomServer.Stream(cam.id(), session().selfId(), "video");
            RoomServer.publish(session().roomId(), cam.stream);
        } else if (!on && null != cam.stream) {
            RoomServer.unpublish(session().roomId(), cam.stream.deviceId);
            cam.stream = null;
        }
        use(cam);
    }

    private int publish(Cam cam) {
        if (null == session().self()) {
            return ErrorCode.Err_Wrong_Status;
        }
        if (null == cam) {
            return ErrorCode.Err_Not_Found;
        }
        stream(cam, true);
        listener.onPublishLocalResult(ErrorCode.AVD_OK, cam.id());
        listener.onCameraStatusNotify(Device.DeviceStatus.published, cam.id());
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativepublishLocalCamera1(int ct) {
        return publish(cam(ct));
    }

    @Implementation
    protected int nativepublishLocalCamera2(MVideo.Camera localcamera) {
        return publish(null == localcamera ? null : cam(localcamera.getId()));
    }

    @Implementation
    protected int nativepublishLocalCamera3(MVideo.Camera localcamera, long capturer) {
        Cam cam = fake(localcamera, capturer);
        return null == cam ? ErrorCode.Err_Invalid_Arg : publish(cam);
    }

    private int unpublish(Cam cam) {
        if (null == cam || null == cam.stream) {
            return ErrorCode.Err_Not_Found;
        }
        stream(cam, false);
        listener.onUnpublishLocalResult(ErrorCode.AVD_OK, cam.id());
        return ErrorCode.AVD_OK;
    }

    /** Unpublishes the first published local camera. */
    @Implementation
    protected int nativeunpublishLocalCamera1() {
        for (Cam cam : cams) {
            if (null != cam.stream) {
                return unpublish(cam);
            }
        }
        return ErrorCode.Err_Not_Found;
    }

    @Implementation
    protected int nativeunpublishLocalCamera2(String videoid) {
        return unpublish(cam(videoid));
    }

    /** The open camera's preview, renderers and publishing move to the other camera. */
    private int switchCamera(Cam from, Cam to) {
        if (null == from || null == to) {
            return ErrorCode.Err_Not_Found;
        }
        if (!from.open) {
            return ErrorCode.Err_Wrong_Status;
        }
        if (from == to) {
            return ErrorCode.AVD_OK;
        }
        boolean published = null != from.stream;
        if (from.previewing) {
            to.previewing = true;
            to.preview = from.preview;
            from.previewing = false;
            from.preview = 0;
        }
        String fromId = from.id();
        renders.replaceAll((render, id) -> id.equals(fromId) ? to.id() : id);
        stream(from, false);
        stream(to, published);
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativeswitchToLocalCamera1(int ct) {
        Cam to = cam(ct);
        return null == current ? ErrorCode.Err_Wrong_Status : switchCamera(current, to);
    }

    @Implementation
    protected int nativeswitchLocalCamera2(String fromLocalCamera, String toLocalCamera) {
        return switchCamera(cam(fromLocalCamera), cam(toLocalCamera));
    }

    @Implementation
    protected String nativegetLocalCameraIdByType(int ct) {
        Cam cam = cam(ct);
        return null == cam ? null : cam.id();
    }

    @Implementation
    protected MVideo.CameraType nativegetCurrentCameraType() {
        return null == current ? MVideo.CameraType.unknow : current.type;
    }

    @Implementation
    protected String nativegetCurrentCameraId() {
        return null == current ? null : current.id();
    }

    @Implementation
    protected boolean nativeisCameraPublished(String videoid) {
        return null != stream(videoid);
    }

    @Implementation
    protected boolean nativeisCameraSubscribed(String videoid) {
        return subscribed.containsKey(videoid);
    }

    @Implementation
    protected int nativemuteLocalCamera(String videoid) {
        return mute(videoid, true);
    }

    @Implementation
    protected int nativeunmuteLocalCamera(String videoid) {
        return mute(videoid, false);
    }

    /** A muted camera sends no frames to the room; its preview goes on. */
    private int mute(String videoid, boolean muted) {
        Cam cam = cam(videoid);
        if (null == cam) {
            return ErrorCode.Err_Not_Found;
        }
        cam.muted = muted;
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected MVideo.Camera nativegetCamera(String videoid) {
        Cam cam = cam(videoid);
        RoomServer.Stream stream = stream(videoid);
        return null != cam ? camera(cam) : null != stream ? camera(stream) : null;
    }

    @Implementation
    protected List<MVideo.Camera> nativegetLocalCameras() {
        List<MVideo.Camera> list = new ArrayList<>();
        for (Cam cam : cams) {
            list.add(camera(cam));
        }
        return list;
    }

    /** A device camera's preview sizes, each at the highest rate it can take; none for a custom one. */
    private List<MVideo.CameraCapability> capabilities(Cam cam) {
        List<MVideo.CameraCapability> list = new ArrayList<>();
        if (cam.index < 0) {
            return list;
        }
        android.hardware.Camera device = android.hardware.Camera.open(cam.index);
        android.hardware.Camera.Parameters parameters = device.getParameters();
        device.release();
        int fps = 0;
        for (int[] range : parameters.getSupportedPreviewFpsRange()) {
            fps = Math.max(fps, range[1] / 1000);
        }
        for (android.hardware.Camera.Size size : parameters.getSupportedPreviewSizes()) {
            list.add(new MVideo.CameraCapability(size.width, size.height, fps));
        }
        return list;
    }

    @Implementation
    protected List<MVideo.CameraCapability> nativegetCameraCapability(String videoid) {
        Cam cam = cam(videoid);
        return null == cam ? null : capabilities(cam);
    }

    @Implementation
    protected int nativesetCaptureCapability(String videoid, MVideo.CameraCapability cap) {
        Cam cam = cam(videoid);
        if (null == cam) {
            return ErrorCode.Err_Not_Found;
        }
        if (null == cap || !capabilities(cam).contains(cap)) {
            return ErrorCode.Err_Video_NotSupportResolution;
        }
        cam.capture = cap;
        return ErrorCode.AVD_OK;
    }

    /**
     * What the open camera captures: a device camera the capability set (else its first); a custom
     * one the size and rate of the frames fed; none open 0x0 at 0.
     */
    @Implementation
    protected MVideo.CameraCapability nativegetRealCaptureCapability() {
        MVideo.CameraCapability none = new MVideo.CameraCapability(0, 0, 0);
        if (null == current) {
            return none;
        }
        if (current.index >= 0) {
            List<MVideo.CameraCapability> all = capabilities(current);
            return null != current.capture ? current.capture : all.isEmpty() ? none : all.get(0);
        }
        NetworkStats.MediaStats stats = session().nativegetMediaStats(current.id());
        return null == stats ? none
                : new MVideo.CameraCapability(stats.getFrame_width(), stats.getFrame_height(), stats.getFrame_rate());
    }

    @Implementation
    protected int nativesetVideoBitrate(String deviceid, int min, int max) {
        if (null == cam(deviceid)) {
            return ErrorCode.Err_Not_Found;
        }
        return min < 0 || min > max ? ErrorCode.Err_Invalid_Arg : ErrorCode.AVD_OK;
    }

    /** Asks the camera's owner to publish or unpublish it: a line to that member. */
    private int command(String deviceId, String what) {
        if (null == session().self()) {
            return ErrorCode.Err_Wrong_Status;
        }
        int cut = null == deviceId ? -1 : deviceId.lastIndexOf('_');
        if (cut < 0) {
            return ErrorCode.Err_Invalid_Arg;
        }
        return RoomServer.toOne(session().roomId(), deviceId.substring(0, cut),
                what + " camera " + deviceId + " asked by " + session().selfId(), s -> { });
    }

    @Implementation
    protected int nativeremotecmdPublishCamera(MVideo.Camera remotecamera) {
        return command(remotecamera.getId(), "publish");
    }

    @Implementation
    protected int nativeremotecmdUnpublishCamera(String videoid) {
        return command(videoid, "unpublish");
    }

    static void cameraData(String roomId, String fromId, String deviceId, int status, String desc) {
        RoomServer.toOthers(roomId, fromId, "camera data " + deviceId + " " + status + " " + desc,
                s -> s.each(MVideo.Listener.class, l -> l.onCameraDataNotify(status, desc, deviceId)));
    }

    @Implementation
    protected int nativeupdateCameraData(String videoid, int status, String desc) {
        if (null == session().self()) {
            return ErrorCode.Err_Wrong_Status;
        }
        if (null == cam(videoid)) {
            return ErrorCode.Err_Not_Found;
        }
        cameraData(session().roomId(), session().selfId(), videoid, status, desc);
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected List<MVideo.Camera> nativegetRemoteCameras(String atuserid) {
        return cameras(null == atuserid ? "" : atuserid);
    }

    @Implementation
    protected List<MVideo.Camera> nativegetPublishedCameras() {
        return cameras(null);
    }

    @Implementation
    protected List<MVideo.Camera> nativegetSubscribedCameras() {
        List<MVideo.Camera> list = new ArrayList<>();
        for (String deviceId : subscribed.keySet()) {
            list.add(camera(stream(deviceId)));
        }
        return list;
    }

    /** Frames of another member's camera come to this session. */
    @Implementation
    protected int nativesubscribe(String videoid) {
        RoomServer.Stream stream = stream(videoid);
        if (null == stream || null != cam(videoid)) {
            return ErrorCode.Err_Not_Found;
        }
        if (!subscribed.containsKey(videoid)) {
            Consumer<Object> sink = frame -> {
                if (frame instanceof VideoRenderer.I420Frame) {
                    video(videoid, (VideoRenderer.I420Frame) frame);
                }
            };
            stream.sinks.add(sink);
            subscribed.put(videoid, sink);
        }
        listener.onSubscribeResult(ErrorCode.AVD_OK, videoid);
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativeunsubscribe(String videoid) {
        Consumer<Object> sink = subscribed.remove(videoid);
        if (null == sink) {
            return ErrorCode.Err_Not_Found;
        }
        stream(videoid).sinks.remove(sink);
        listener.onUnsubscribeResult(ErrorCode.AVD_OK, videoid);
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativeattachRender(String videoid, long render) {
        if (!(ShadowAVDEngine.fromHandle(render) instanceof VideoRenderer.Callbacks)) {
            return ErrorCode.Err_Invalid_Arg;
        }
        if (!known(videoid)) {
            return ErrorCode.Err_Not_Found;
        }
        renders.put(render, videoid);
        return ErrorCode.AVD_OK;
    }

    /** Detaches every renderer attached to that camera. */
    @Implementation
    protected int nativedetachRender1(String videoid) {
        return renders.values().removeIf(id -> id.equals(videoid)) ? ErrorCode.AVD_OK : ErrorCode.Err_Not_Found;
    }

    @Implementation
    protected int nativedetachRender2(long render) {
        return null == renders.remove(render) ? ErrorCode.Err_Not_Found : ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativesetVideoMixerListener(long render) {
        if (0 != render && !(ShadowAVDEngine.fromHandle(render) instanceof VideoRenderer.Callbacks)) {
            return ErrorCode.Err_Invalid_Arg;
        }
        mixer = render;
        return ErrorCode.AVD_OK;
    }

    /** An empty or null id clears the main video. */
    @Implementation
    protected int nativesetMixerMainVideo(String videoid) {
        if (null != videoid && !videoid.isEmpty() && !known(videoid)) {
            return ErrorCode.Err_Not_Found;
        }
        mainVideo = videoid;
        return ErrorCode.AVD_OK;
    }

    /** The background is a picture (PNG, JPEG, BMP) in base64, scaled to the mix; none is black. */
    @Implementation
    protected int nativesetMixerVideoSize(int width, int height, String bg) {
        if (width <= 0 || height <= 0) {
            return ErrorCode.Err_Invalid_Arg;
        }
        BufferedImage picture = null;
        if (null != bg && !bg.isEmpty()) {
            try {
                picture = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(bg)));
            } catch (IOException | IllegalArgumentException e) {
                picture = null;
            }
            if (null == picture) {
                return ErrorCode.Err_ImageConvert_Failed;
            }
        }
        mixWidth = width;
        mixHeight = height;
        background = picture;
        return ErrorCode.AVD_OK;
    }

    /** Adds (or replaces) an overlay, or updates one there is; its place must lie in the mix. */
    private int overlay(String videoid, boolean add, float[] place) {
        if (!known(videoid) || (!add && !overlays.containsKey(videoid))) {
            return ErrorCode.Err_Not_Found;
        }
        float limit = 0 == place[5] ? 1 : Float.MAX_VALUE;
        if (place[1] < 0 || place[2] < 0 || place[3] <= 0 || place[4] <= 0 || place[1] + place[3] > limit
                || place[2] + place[4] > limit) {
            return ErrorCode.Err_Invalid_Arg;
        }
        overlays.put(videoid, place);
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativeaddMixerOverlayVideo(String videoid, int zorder, float xp, float yp, float wp, float hp) {
        return overlay(videoid, true, new float[] {zorder, xp, yp, wp, hp, 0});
    }

    @Implementation
    protected int nativeaddMixerOverlayVideoPixel(String videoid, int zorder, int xp, int yp, int wp, int hp) {
        return overlay(videoid, true, new float[] {zorder, xp, yp, wp, hp, 1});
    }

    @Implementation
    protected int nativeupdateMixerOverlayVideo(String videoid, int zorder, float xp, float yp, float wp, float hp) {
        return overlay(videoid, false, new float[] {zorder, xp, yp, wp, hp, 0});
    }

    @Implementation
    protected int nativeupdateMixerOverlayVideoPixel(String videoid, int zorder, int xp, int yp, int wp, int hp) {
        return overlay(videoid, false, new float[] {zorder, xp, yp, wp, hp, 1});
    }

    @Implementation
    protected int nativeremoveMixerOverlayVideo(String videoid) {
        return null == overlays.remove(videoid) ? ErrorCode.Err_Not_Found : ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativeclearMixerVideos() {
        overlays.clear();
        mainVideo = null;
        mixed.clear();
        return ErrorCode.AVD_OK;
    }

    /**
     * A frame of a mixed camera makes a mixed frame for the mixer renderer: the background, the main
     * video over the whole mix and the overlays by zorder, each from its last frame. The mix is the
     * size set, else the main video's, else this frame's.
     */
    private void mix(String deviceId, VideoRenderer.I420Frame frame) {
        if (0 == mixer || !(deviceId.equals(mainVideo) || overlays.containsKey(deviceId))) {
            return;
        }
        mixed.put(deviceId, frame);
        VideoRenderer.I420Frame main = null == mainVideo ? null : mixed.get(mainVideo);
        VideoRenderer.I420Frame base = null == main ? frame : main;
        int width = mixWidth > 0 ? mixWidth : base.width;
        int height = mixWidth > 0 ? mixHeight : base.height;
        byte[][] planes = {new byte[width * height], new byte[(width / 2) * (height / 2)],
            new byte[(width / 2) * (height / 2)]};
        for (int p = 0; p < 3; p++) {
            int scale = 0 == p ? 1 : 2;
            int planeWidth = width / scale;
            for (int i = 0; i < planes[p].length; i++) {
                int x = i % planeWidth * scale;
                int y = i / planeWidth * scale;
                planes[p][i] = (byte) (null == background ? (0 == p ? 0 : 128) : ShadowVideoRenderer.yuv(
                        background.getRGB(x * background.getWidth() / width, y * background.getHeight() / height))[p]);
            }
        }
        if (null != main) {
            draw(planes, width, height, main, 0, 0, width, height);
        }
        List<Map.Entry<String, float[]>> order = new ArrayList<>(overlays.entrySet());
        order.sort((a, b) -> Float.compare(a.getValue()[0], b.getValue()[0]));
        for (Map.Entry<String, float[]> overlay : order) {
            float[] place = overlay.getValue();
            float x = 0 == place[5] ? width : 1;
            float y = 0 == place[5] ? height : 1;
            VideoRenderer.I420Frame source = mixed.get(overlay.getKey());
            if (null != source) {
                draw(planes, width, height, source, (int) (place[1] * x), (int) (place[2] * y), (int) (place[3] * x),
                        (int) (place[4] * y));
            }
        }
        ShadowVideoRenderer.render(mixer, new VideoRenderer.I420Frame(frame.pts, width, height, 0,
                new int[] {width, width / 2, width / 2},
                new ByteBuffer[] {ByteBuffer.wrap(planes[0]), ByteBuffer.wrap(planes[1]), ByteBuffer.wrap(planes[2])}));
    }

    /** Draws the frame scaled (nearest pixel) into the place x, y, w, h of the mix, cut at its edges. */
    private static void draw(byte[][] planes, int width, int height, VideoRenderer.I420Frame frame, int x, int y,
            int w, int h) {
        for (int p = 0; p < 3; p++) {
            int scale = 0 == p ? 1 : 2;
            int left = x / scale;
            int top = y / scale;
            int cols = Math.min(w / scale, width / scale - left);
            int rows = Math.min(h / scale, height / scale - top);
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    planes[p][(top + row) * (width / scale) + left + col] = frame.yuvPlanes[p].get(
                            row * (frame.height / scale) / (h / scale) * frame.yuvStrides[p]
                            + col * (frame.width / scale) / (w / scale));
                }
            }
        }
    }
}
