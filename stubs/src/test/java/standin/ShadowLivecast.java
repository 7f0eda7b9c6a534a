package standin;

import cn.priladex.avd.Device;
import cn.priladex.avd.ErrorCode;
import cn.priladex.avd.Livecast;
import cn.priladex.avd.Livecast.LivecastStatus;
import cn.priladex.avd.LivecastViewer;
import cn.priladex.avd.MainBroadcaster;
import cn.priladex.avd.User;
import cn.priladex.avd.VideoDevice;
import cn.priladex.avd.VideoRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the native interactive live broadcast behind Livecast, MainBroadcaster and
 * LivecastViewer: a broadcaster pushes a mix of its room's published videos to a URL of the
 * stand-in LiveServer; viewers watching that URL get its status and frames, and may join the
 * broadcaster's dialogue. It answers through the listeners the Java code hands it.
 */
@Implements(value = Livecast.class, isInAndroidSdk = false)
public class ShadowLivecast {
    @RealObject
    private Livecast livecast;

    /** One broadcaster or viewer session of a room. */
    static final class Session {
        final String roomId;
        long listener;
        long publisherListener;
        long viewerListener;
        LivecastStatus status = LivecastStatus.lc_init;
        /** Broadcaster: where and by whom it pushes, its preview, the mixer layout and main video. */
        String pushUrl;
        String ownerId;
        long preview;
        final Map<String, String> layout = new TreeMap<>();
        RoomServer.Stream main;
        final Consumer<Object> mix = frame -> mix(this, (VideoRenderer.I420Frame) frame);
        /** Viewer: the broadcaster it wants, the URL it watches into render, and its dialogue. */
        String broadcasterId;
        String watching;
        long render;
        boolean dialogue;

        Session(String roomId) {
            this.roomId = roomId;
        }
    }

    private Session session() {
        return (Session) ShadowAVDEngine.fromHandle(ReflectionHelpers.getField(livecast, "nativeobj"));
    }

    /** The mixer layout of a broadcaster, as the stand-in keeps it: setting name to value. */
    public static String mixer(Livecast livecast) {
        return ((ShadowLivecast) Shadow.extract(livecast)).session().layout.toString();
    }

    private static <T> T listener(long handle, Class<T> type) {
        Object found = ShadowAVDEngine.fromHandle(handle);
        return type.isInstance(found) ? type.cast(found) : null;
    }

    private static void status(Session session, LivecastStatus status) {
        session.status = status;
        Livecast.Listener listener = listener(session.listener, Livecast.Listener.class);
        if (null != listener) {
            listener.onLivecastStatus(status);
        }
    }

    private static void toViewer(Session session, Consumer<LivecastViewer.Listener> call) {
        LivecastViewer.Listener listener = listener(session.viewerListener, LivecastViewer.Listener.class);
        if (null != listener) {
            call.accept(listener);
        }
    }

    /** The mixed picture: frames of the main video go to the preview and to every viewer. */
    private static void mix(Session broadcaster, VideoRenderer.I420Frame frame) {
        if (null == broadcaster.pushUrl) {
            return;
        }
        ShadowVideoRenderer.render(broadcaster.preview, frame);
        for (Session session : new ArrayList<>(LiveServer.sessions)) {
            if (broadcaster.pushUrl.equals(session.watching)) {
                ShadowVideoRenderer.render(session.render, frame);
            }
        }
    }

    /** The room must be scheduled on the server and the engine working. */
    @Implementation
    protected static long nativeobtain(String roomId, boolean isModerator) {
        if (!ShadowAVDEngine.isWorking() || !RoomServer.directory.containsKey(roomId)) {
            return 0;
        }
        Session session = new Session(roomId);
        LiveServer.sessions.add(session);
        return ShadowAVDEngine.newHandle(session);
    }

    @Implementation
    protected static void nativerelease(long nativeRoom) {
        Session session = (Session) ShadowAVDEngine.fromHandle(nativeRoom);
        end(session);
        if (null != session.main) {
            session.main.sinks.remove(session.mix);
        }
        LiveServer.sessions.remove(session);
        ShadowAVDEngine.freeHandle(nativeRoom);
    }

    @Implementation
    protected static long nativeCreateListener(Livecast.Listener listener) {
        return ShadowAVDEngine.newHandle(listener);
    }

    /** Freeing a listener a session still holds would leave the engine calling freed memory. */
    @Implementation
    protected static void nativeFreeListener(long nativeListener) {
        for (Session session : LiveServer.sessions) {
            if (nativeListener == session.listener || nativeListener == session.publisherListener
                    || nativeListener == session.viewerListener) {
                throw new IllegalStateException("listener " + nativeListener + " freed while still set");
            }
        }
        ShadowAVDEngine.freeHandle(nativeListener);
    }

    @Implementation
    protected int nativesetListener(long nativeListener) {
        session().listener = nativeListener;
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativemainbdsetListener2(long publisher) {
        session().publisherListener = publisher;
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativeviewersetListener2(long viewer) {
        session().viewerListener = viewer;
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected String nativegetRoomId() {
        return session().roomId;
    }

    @Implementation
    protected LivecastStatus nativegetLiveStatus() {
        return session().status;
    }

    @Implementation
    protected boolean nativeisDialogue() {
        return session().dialogue;
    }

    /** Pushes as the engine's user; a URL is pushed by one broadcaster at a time. */
    @Implementation
    protected int nativepublish(String pushUrl, long preview) {
        Session session = session();
        if (null == pushUrl || pushUrl.isEmpty()
                || !(ShadowAVDEngine.fromHandle(preview) instanceof VideoRenderer.Callbacks)) {
            return ErrorCode.Err_Invalid_Arg;
        }
        if (null != session.pushUrl || LiveServer.lives.containsKey(pushUrl)) {
            return ErrorCode.Err_Duplicate_Publish;
        }
        User user = ShadowAVDEngine.nativegetUserInfo();
        session.ownerId = null == user ? "" : user.getUserId();
        session.pushUrl = pushUrl;
        session.preview = preview;
        LiveServer.lives.put(pushUrl, session);
        status(session, LivecastStatus.lc_livecast);
        MainBroadcaster.Listener listener = listener(session.publisherListener, MainBroadcaster.Listener.class);
        if (null != listener) {
            listener.onPublishResult(ErrorCode.AVD_OK);
        }
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativeunpublish() {
        Session session = session();
        if (null == session.pushUrl) {
            return ErrorCode.Err_Wrong_Status;
        }
        end(session);
        status(session, LivecastStatus.lc_init);
        return ErrorCode.AVD_OK;
    }

    /** Ends a broadcaster's live: its viewers stop watching. */
    private static void end(Session broadcaster) {
        if (null == broadcaster.pushUrl) {
            return;
        }
        LiveServer.lives.remove(broadcaster.pushUrl);
        for (Session session : new ArrayList<>(LiveServer.sessions)) {
            if (broadcaster.pushUrl.equals(session.watching)) {
                session.watching = null;
                session.dialogue = false;
                status(session, LivecastStatus.lc_init);
                toViewer(session, LivecastViewer.Listener::onRtmpStop);
            }
        }
        broadcaster.pushUrl = null;
    }

    /** A participant of the room leaves it. */
    @Implementation
    protected int nativekickoutUser(int type, String userId) {
        RoomServer.Live live = RoomServer.room(session().roomId);
        RemotePeer peer = null == live ? null : live.peers.get(userId);
        if (null == peer) {
            return ErrorCode.Err_Not_Found;
        }
        peer.received.add("kicked out " + type);
        return RoomServer.leave(session().roomId, userId);
    }

    /** A published camera or screen of the room. */
    private RoomServer.Stream video(String deviceId) {
        RoomServer.Live live = RoomServer.room(session().roomId);
        RoomServer.Stream stream = null == live ? null : live.streams.get(deviceId);
        return null == stream || "audio".equals(stream.kind) ? null : stream;
    }

    /** The cameras and screens published in the room: the videos the mixer can show. */
    @Implementation
    protected List<VideoDevice> nativegetPublishedVideos() {
        List<VideoDevice> videos = new ArrayList<>();
        RoomServer.Live live = RoomServer.room(session().roomId);
        if (null == live) {
            return videos;
        }
        for (RoomServer.Stream stream : live.streams.values()) {
            if (null != video(stream.deviceId)) {
                videos.add(ReflectionHelpers.callConstructor(VideoDevice.class,
                        ClassParameter.from(String.class, stream.deviceId),
                        ClassParameter.from(String.class, stream.deviceId.substring(stream.ownerId.length() + 1)),
                        ClassParameter.from(int.class, 0), ClassParameter.from(String.class, stream.kind),
                        ClassParameter.from(Device.DeviceStatus.class, Device.DeviceStatus.published),
                        ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0)));
            }
        }
        return videos;
    }

    private static String rect(float x, float y, float width, float height) {
        return x + "," + y + " " + width + "x" + height;
    }

    @Implementation
    protected int nativesetLiveVideoTypeaSize(int type, int width, int height) {
        if (width <= 0 || height <= 0) {
            return ErrorCode.Err_Invalid_Arg;
        }
        session().layout.put("size", MainBroadcaster.MixerVideoLayoutType.values()[type] + " " + width + "x" + height);
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativesetLiveVideoScaleType(int type) {
        session().layout.put("scale", VideoRenderer.ScalingType.values()[type].name());
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativesetLiveVideoBackgroud(String image) {
        session().layout.put("background", image);
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativesetLiveMainVideo(String deviceId) {
        Session session = session();
        RoomServer.Stream stream = video(deviceId);
        if (null == stream) {
            return ErrorCode.Err_Not_Found;
        }
        if (null != session.main) {
            session.main.sinks.remove(session.mix);
        }
        session.main = stream;
        stream.sinks.add(session.mix);
        session.layout.put("main", deviceId);
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativeautoLayoutParams(boolean autoLayout, float x, float y, float width, float height) {
        session().layout.put("auto", autoLayout + " " + rect(x, y, width, height));
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativeaddLiveSubVideo(String deviceId, int layer, float x, float y, float width, float height) {
        if (null == video(deviceId)) {
            return ErrorCode.Err_Not_Found;
        }
        session().layout.put("sub " + deviceId, layer + " " + rect(x, y, width, height));
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativeupdateLiveSubVideo(String deviceId, int layer, float x, float y, float width,
            float height) {
        if (!session().layout.containsKey("sub " + deviceId)) {
            return ErrorCode.Err_Not_Found;
        }
        return nativeaddLiveSubVideo(deviceId, layer, x, y, width, height);
    }

    @Implementation
    protected void nativeremoveLiveSubVideo(String deviceId) {
        session().layout.remove("sub " + deviceId);
    }

    @Implementation
    protected void nativeclearLiveSubVideos() {
        session().layout.keySet().removeIf(key -> key.startsWith("sub "));
    }

    @Implementation
    protected int nativesetBroadcasterId(String broadcasterId) {
        session().broadcasterId = broadcasterId;
        return ErrorCode.AVD_OK;
    }

    /** Watches the live pushed to url: its frames go to render, and the app is told to play it. */
    @Implementation
    protected int nativewatchRoom(String url, long render) {
        Session session = session();
        if (!(ShadowAVDEngine.fromHandle(render) instanceof VideoRenderer.Callbacks)) {
            return ErrorCode.Err_Invalid_Arg;
        }
        if (!LiveServer.lives.containsKey(url)) {
            return ErrorCode.Err_Not_Found;
        }
        session.watching = url;
        session.render = render;
        status(session, LivecastStatus.lc_livecast);
        toViewer(session, l -> l.onRtmpPlay(url));
        return ErrorCode.AVD_OK;
    }

    /** Joins the dialogue of the broadcaster watched, when it is the one set by setBroadcasterId. */
    @Implementation
    protected int nativedialogue() {
        Session session = session();
        Session live = null == session.watching ? null : LiveServer.lives.get(session.watching);
        if (null == live || session.dialogue) {
            return ErrorCode.Err_Wrong_Status;
        }
        boolean found = live.ownerId.equals(session.broadcasterId);
        toViewer(session, l -> l.onDialogueResult(found ? ErrorCode.AVD_OK : ErrorCode.Err_Not_Found));
        if (found) {
            session.dialogue = true;
            status(session, LivecastStatus.lc_dialogue);
            toViewer(session, LivecastViewer.Listener::onRtmpStop);
        }
        return ErrorCode.AVD_OK;
    }

    /** Leaves the dialogue: back to watching the live. */
    @Implementation
    protected int nativehangup() {
        Session session = session();
        if (!session.dialogue) {
            return ErrorCode.Err_Wrong_Status;
        }
        session.dialogue = false;
        status(session, LivecastStatus.lc_livecast);
        toViewer(session, l -> l.onRtmpPlay(session.watching));
        return ErrorCode.AVD_OK;
    }
}
