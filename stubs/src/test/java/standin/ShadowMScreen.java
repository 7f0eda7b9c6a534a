package standin;

import cn.priladex.avd.Device;
import cn.priladex.avd.ErrorCode;
import cn.priladex.avd.MScreen;
import cn.priladex.avd.VideoRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the native screen-sharing module of a room: the screens other members publish on
 * the stand-in RoomServer, subscribed and rendered into the renderers the Java code attaches;
 * events go to the listener the Java code hands it.
 */
@Implements(value = MScreen.class, isInAndroidSdk = false)
public class ShadowMScreen {
    @RealObject
    private MScreen screen;
    private MScreen.Listener listener;
    private final Set<String> subscribed = new LinkedHashSet<>();
    /** The last frame size seen on each screen, as {width, height}. */
    private final Map<String, int[]> sizes = new HashMap<>();
    /** Render handle to the screen id it is attached to, and the sink feeding it. */
    private final Map<Long, String> attachedTo = new HashMap<>();
    private final Map<Long, Consumer<Object>> sinks = new HashMap<>();

    private final RoomServer.StreamWatcher watcher = (stream, published) -> {
        if (!"screen".equals(stream.kind)) {
            return;
        }
        if (published) {
            stream.sinks.add(frame -> sizes.put(stream.deviceId,
                    new int[] {((VideoRenderer.I420Frame) frame).width, ((VideoRenderer.I420Frame) frame).height}));
            listener.onPublishScreenNotify(window(stream, Device.DeviceStatus.published));
            listener.onScreenStatusNotify(Device.DeviceStatus.published, stream.deviceId);
        } else {
            subscribed.remove(stream.deviceId);
            listener.onScreenStatusNotify(Device.DeviceStatus.unpublished, stream.deviceId);
            listener.onUnpublishScreenNotify(window(stream, Device.DeviceStatus.unpublished));
        }
    };

    private ShadowRoom session() {
        return ShadowRoom.of(screen.getRoom());
    }

    /** A screen stream of the room, or null. */
    private RoomServer.Stream stream(String deviceId) {
        RoomServer.Live live = RoomServer.room(session().roomId());
        RoomServer.Stream stream = null == live ? null : live.streams.get(deviceId);
        return null != stream && "screen".equals(stream.kind) ? stream : null;
    }

    /** The window as the engine builds it: its index among its owner's screens, its last frame size. */
    private MScreen.ScreenWindow window(RoomServer.Stream stream, Device.DeviceStatus status) {
        int index = 0;
        for (RoomServer.Stream other : RoomServer.room(session().roomId()).streams.values()) {
            if (other == stream) {
                break;
            }
            index += "screen".equals(other.kind) && other.ownerId.equals(stream.ownerId) ? 1 : 0;
        }
        int[] size = sizes.getOrDefault(stream.deviceId, new int[2]);
        return ReflectionHelpers.callConstructor(MScreen.ScreenWindow.class,
                ClassParameter.from(String.class, stream.deviceId), ClassParameter.from(String.class, stream.ownerId),
                ClassParameter.from(int.class, index),
                ClassParameter.from(String.class, stream.deviceId.substring(stream.ownerId.length() + 1)),
                ClassParameter.from(Device.DeviceStatus.class, status), ClassParameter.from(int.class, size[0]),
                ClassParameter.from(int.class, size[1]));
    }

    private List<MScreen.ScreenWindow> windows(boolean onlySubscribed) {
        List<MScreen.ScreenWindow> windows = new ArrayList<>();
        RoomServer.Live live = RoomServer.room(session().roomId());
        for (RoomServer.Stream stream : null == live ? new ArrayList<RoomServer.Stream>() : live.streams.values()) {
            if ("screen".equals(stream.kind) && (!onlySubscribed || subscribed.contains(stream.deviceId))) {
                windows.add(window(stream, Device.DeviceStatus.published));
            }
        }
        return windows;
    }

    @Implementation
    protected long nativeCreateListener(MScreen.Listener listener) {
        this.listener = listener;
        session().addModuleListener(watcher);
        return ShadowAVDEngine.newHandle(listener);
    }

    @Implementation
    protected void nativeFreeListener(long handle) {
        session().removeModuleListener(watcher);
        ShadowAVDEngine.freeHandle(handle);
    }

    @Implementation
    protected int nativesubscribe(String deviceId) {
        if (null == session().self()) {
            return ErrorCode.Err_Wrong_Status;
        }
        if (null == stream(deviceId)) {
            return ErrorCode.Err_Not_Found;
        }
        subscribed.add(deviceId);
        listener.onSubscribeResult(ErrorCode.AVD_OK, deviceId);
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativeunsubscribe(String deviceId) {
        if (!subscribed.remove(deviceId)) {
            return ErrorCode.Err_Not_Found;
        }
        listener.onUnsubscribeResult(ErrorCode.AVD_OK, deviceId);
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected List<MScreen.ScreenWindow> nativegetPublishedScreens() {
        return windows(false);
    }

    @Implementation
    protected List<MScreen.ScreenWindow> nativegetSubscribedScreens() {
        return windows(true);
    }

    @Implementation
    protected boolean nativeisScreenSubscribed(String deviceId) {
        return subscribed.contains(deviceId);
    }

    /** The subscribed screen's frames go to the renderer; one screen per renderer. */
    @Implementation
    protected int nativeattachRender(String deviceId, long render) {
        RoomServer.Stream stream = stream(deviceId);
        if (null == stream) {
            return ErrorCode.Err_Not_Found;
        }
        if (!(ShadowAVDEngine.fromHandle(render) instanceof VideoRenderer.Callbacks)) {
            return ErrorCode.Err_Invalid_Arg;
        }
        nativedetachRender2(render);
        Consumer<Object> sink = frame -> {
            if (subscribed.contains(deviceId)) {
                ShadowVideoRenderer.render(render, (VideoRenderer.I420Frame) frame);
            }
        };
        stream.sinks.add(sink);
        attachedTo.put(render, deviceId);
        sinks.put(render, sink);
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativedetachRender2(long render) {
        String deviceId = attachedTo.remove(render);
        if (null == deviceId) {
            return ErrorCode.Err_Not_Found;
        }
        RoomServer.Stream stream = stream(deviceId);
        if (null != stream) {
            stream.sinks.remove(sinks.get(render));
        }
        sinks.remove(render);
        return ErrorCode.AVD_OK;
    }
}
