package standin;

import cn.priladex.avd.ErrorCode;
import cn.priladex.avd.NetworkStats;
import cn.priladex.avd.Room;
import cn.priladex.avd.RoomInfo;
import cn.priladex.avd.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the native room behind Room: this app's session in a room of the stand-in
 * RoomServer. It answers through the Room listener and the module listeners the Java code hands
 * it, with the values it was given.
 */
@Implements(value = Room.class, isInAndroidSdk = false)
public class ShadowRoom {
    @RealObject
    private Room room;
    private Room.Listener listener;
    private final List<Object> moduleListeners = new ArrayList<>();
    private User self;
    private User lastUser;
    private boolean statsEnabled;
    private long statsSince;
    long bitsSent;
    long bitsReceived;
    private final Map<Integer, String> options = new HashMap<>();

    static ShadowRoom of(Room room) {
        return Shadow.extract(room);
    }

    long handle() {
        return ReflectionHelpers.getField(room, "nativeobj");
    }

    String roomId() {
        return (String) ShadowAVDEngine.fromHandle(handle());
    }

    String selfId() {
        return null == self ? "" : self.getUserId();
    }

    User self() {
        return self;
    }

    void addModuleListener(Object moduleListener) {
        moduleListeners.add(moduleListener);
    }

    void removeModuleListener(Object moduleListener) {
        moduleListeners.remove(moduleListener);
    }

    /** Calls each module listener of that type. */
    <T> void each(Class<T> type, Consumer<T> call) {
        for (Object item : new ArrayList<>(moduleListeners)) {
            if (type.isInstance(item)) {
                call.accept(type.cast(item));
            }
        }
    }

    @Implementation
    protected static long nativeobtain(String roomId) {
        return ShadowAVDEngine.newHandle(roomId);
    }

    /** Freeing a joined room drops its session from the server. */
    @Implementation
    protected static void nativerelease(long handle) {
        String roomId = (String) ShadowAVDEngine.fromHandle(handle);
        RoomServer.Live live = null == roomId ? null : RoomServer.room(roomId);
        if (null != live && null != live.local && live.local.handle() == handle) {
            RoomServer.leave(roomId, live.local.selfId());
        }
        ShadowAVDEngine.freeHandle(handle);
    }

    @Implementation
    protected static long nativeCreateListener(Room.Listener listener) {
        return ShadowAVDEngine.newHandle(listener);
    }

    @Implementation
    protected static void nativeFreeListener(long handle) {
        ShadowAVDEngine.freeHandle(handle);
    }

    @Implementation
    protected int nativesetListener(long handle) {
        listener = (Room.Listener) ShadowAVDEngine.fromHandle(handle);
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativejoin(User user, String token) {
        return nativejoinWithToken(user, token, null);
    }

    /** The result goes to the room listener; the token is not checked. */
    @Implementation
    protected int nativejoinWithToken(User user, String token, String key) {
        if (!ShadowAVDEngine.isWorking()) {
            return ErrorCode.Err_Not_Initialized;
        }
        if (null != self) {
            return ErrorCode.Err_Wrong_Status;
        }
        lastUser = ShadowAVDEngine.copy(user);
        User joining = ShadowAVDEngine.copy(user);
        int result = RoomServer.join(roomId(), joining, this, null);
        if (ErrorCode.AVD_OK == result) {
            self = joining;
        }
        if (null != listener) {
            listener.onJoinResult(result);
        }
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativeleave(int reason) {
        if (null == self) {
            return ErrorCode.Err_Wrong_Status;
        }
        String userId = self.getUserId();
        self = null;
        return RoomServer.leave(roomId(), userId);
    }

    /** Joins again as the user of the last join. */
    @Implementation
    protected int nativereJoin() {
        if (null == lastUser) {
            return ErrorCode.Err_Wrong_Status;
        }
        nativeleave(0);
        return nativejoinWithToken(lastUser, null, null);
    }

    /** A reconnect after a network change: the connection goes through connecting to connected. */
    @Implementation
    protected int nativereConnect() {
        if (null == self) {
            return ErrorCode.Err_Wrong_Status;
        }
        if (null != listener) {
            listener.onConnectionStatus(Room.ConnectionStatus.connecting);
            listener.onConnectionStatus(Room.ConnectionStatus.connected);
        }
        return ErrorCode.AVD_OK;
    }

    /** The user leaves the room; a kicked-out self is told through onLeaveIndication. */
    @Implementation
    protected int nativekickoutUser(int reason, String userId) {
        RoomServer.Live live = RoomServer.room(roomId());
        if (null == self || null == live || !live.users.containsKey(userId)) {
            return ErrorCode.Err_Not_Found;
        }
        RemotePeer peer = live.peers.get(userId);
        if (null != peer) {
            peer.received.add("kicked out " + reason + " by " + selfId());
            return RoomServer.leave(roomId(), userId);
        }
        nativeleave(reason);
        if (null != listener) {
            listener.onLeaveIndication(reason, "kicked out");
        }
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected boolean nativeisWorking() {
        return null != self;
    }

    @Implementation
    protected int nativeupdateRoomStatus(int status) {
        if (null == self) {
            return ErrorCode.Err_Wrong_Status;
        }
        roomStatus(roomId(), selfId(), RoomInfo.RoomStatus.values()[status]);
        return ErrorCode.AVD_OK;
    }

    static void roomStatus(String roomId, String fromId, RoomInfo.RoomStatus status) {
        RoomServer.room(roomId).status = status;
        RoomServer.toOthers(roomId, fromId, "room status " + status, s -> {
            if (null != s.listener) {
                s.listener.onRoomStatusNotify(status);
            }
        });
    }

    @Implementation
    protected RoomInfo.RoomStatus nativegetRoomStatus() {
        RoomServer.Live live = RoomServer.room(roomId());
        return null == live ? null : live.status;
    }

    @Implementation
    protected String nativegetRoomId() {
        return roomId();
    }

    @Implementation
    protected String nativegetAppRoomId() {
        RoomInfo info = nativegetRoomInfo();
        return null == info ? "" : info.getAppRoomId();
    }

    @Implementation
    protected String nativegetRoomName() {
        RoomInfo info = nativegetRoomInfo();
        return null == info ? "" : info.getRoomName();
    }

    @Implementation
    protected String nativegetRoomTopic() {
        RoomInfo info = nativegetRoomInfo();
        return null == info ? "" : info.getRoomTopic();
    }

    @Implementation
    protected RoomInfo nativegetRoomInfo() {
        return ShadowAVDEngine.copy(RoomServer.directory.get(roomId()));
    }

    @Implementation
    protected int nativesendPublicData(byte[] data, int size) {
        if (null == self) {
            return ErrorCode.Err_Wrong_Status;
        }
        bitsSent += 8L * size;
        publicData(roomId(), selfId(), Arrays.copyOf(data, size));
        return ErrorCode.AVD_OK;
    }

    static void publicData(String roomId, String fromId, byte[] data) {
        RoomServer.toOthers(roomId, fromId, "public data " + new String(data) + " from " + fromId,
                s -> s.onData(false, data, fromId));
    }

    @Implementation
    protected int nativesendPrivateData(byte[] data, int size, String toId) {
        if (null == self) {
            return ErrorCode.Err_Wrong_Status;
        }
        int result = privateData(roomId(), selfId(), Arrays.copyOf(data, size), toId);
        if (ErrorCode.AVD_OK == result) {
            bitsSent += 8L * size;
        }
        return result;
    }

    static int privateData(String roomId, String fromId, byte[] data, String toId) {
        return RoomServer.toOne(roomId, toId, "private data " + new String(data) + " from " + fromId,
                s -> s.onData(true, data, fromId));
    }

    private void onData(boolean isPrivate, byte[] data, String fromId) {
        bitsReceived += 8L * data.length;
        if (null == listener) {
            return;
        }
        if (isPrivate) {
            listener.onPrivateData(data, data.length, fromId);
        } else {
            listener.onPublicData(data, data.length, fromId);
        }
    }

    @Implementation
    protected String nativegetAppData(String key) {
        RoomServer.Live live = RoomServer.room(roomId());
        String value = null == live ? null : live.appData.get(key);
        return null == value ? "" : value;
    }

    @Implementation
    protected int nativeupdateAppData(String key, String value) {
        if (null == self) {
            return ErrorCode.Err_Wrong_Status;
        }
        appData(roomId(), selfId(), key, value);
        return ErrorCode.AVD_OK;
    }

    static void appData(String roomId, String fromId, String key, String value) {
        RoomServer.room(roomId).appData.put(key, value);
        RoomServer.toOthers(roomId, fromId, "app data " + key + "=" + value, s -> {
            if (null != s.listener) {
                s.listener.onAppDataNotify(key, value);
            }
        });
    }

    /** A device id owned by this user (the owner is everything before the last '_'); an id made before stays. */
    @Implementation
    protected String nativecreateFakeDeviceID(String name) {
        return name.startsWith(selfId() + "_") ? name : selfId() + "_" + name;
    }

    @Implementation
    protected int nativeenableStats(boolean enable) {
        statsEnabled = enable;
        statsSince = System.currentTimeMillis();
        bitsSent = 0;
        bitsReceived = 0;
        return ErrorCode.AVD_OK;
    }

    /** Data-channel rates since stats were enabled; null while they are off. */
    @Implementation
    protected NetworkStats.RoomStats nativegetRoomStats() {
        if (!statsEnabled) {
            return null;
        }
        long seconds = Math.max(1, (System.currentTimeMillis() - statsSince) / 1000);
        return new NetworkStats.RoomStats((int) (bitsReceived / seconds), (int) (bitsSent / seconds), 0,
                "127.0.0.1", "127.0.0.1", "tcp", 0, 0);
    }

    /**
     * Frame size and rate of a video stream, from the frames this session saw of it (none yet:
     * zeros); null for an id that is neither a published video stream nor seen.
     */
    @Implementation
    protected NetworkStats.MediaStats nativegetMediaStats(String mid) {
        long[] seen = videoFrames.get(mid);
        if (null == seen) {
            RoomServer.Live live = RoomServer.room(roomId());
            RoomServer.Stream stream = null == live ? null : live.streams.get(mid);
            if (null == stream || "audio".equals(stream.kind)) {
                return null;
            }
            seen = new long[5];
        }
        long millis = seen[4] - seen[3];
        int rate = millis > 0 ? (int) ((seen[2] - 1) * 1000 / millis) : 0;
        return new NetworkStats.MediaStats(0, 0, 0, "video", "", 0, 0, (int) seen[0], (int) seen[1], rate);
    }

    @Implementation
    protected NetworkStats.MediaStats nativegetAudioStats() {
        NetworkStats.MediaStats[] stats = new NetworkStats.MediaStats[1];
        each(ShadowMAudio.class, audio -> stats[0] = audio.stats());
        return stats[0];
    }

    @Implementation
    protected int nativesetOption(int type, String svalue) {
        options.put(type, svalue);
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected String nativegetOption(int type) {
        String value = options.get(type);
        return null == value ? "" : value;
    }

    @Implementation
    protected long nativegetMChat() {
        return ShadowAVDEngine.newHandle(room);
    }

    @Implementation
    protected long nativegetMAudio() {
        return ShadowAVDEngine.newHandle(room);
    }

    @Implementation
    protected long nativegetMUserManager() {
        return ShadowAVDEngine.newHandle(room);
    }

    @Implementation
    protected long nativegetMVideo() {
        return ShadowAVDEngine.newHandle(room);
    }

    @Implementation
    protected long nativegetMScreen() {
        return ShadowAVDEngine.newHandle(room);
    }

    @Implementation
    protected long nativegetMLocalRecord() {
        return ShadowAVDEngine.newHandle(room);
    }

    /** Video frames this session saw, by device id: {width, height, count, first ms, last ms}. */
    final Map<String, long[]> videoFrames = new HashMap<>();

    /** Counts a video frame of a device, at the clock's time (encoded frames have size 0x0). */
    void countVideo(String deviceId, int width, int height) {
        long now = android.os.SystemClock.uptimeMillis();
        long[] seen = videoFrames.computeIfAbsent(deviceId, id -> new long[] {0, 0, 0, now, now});
        seen[0] = width;
        seen[1] = height;
        seen[2]++;
        seen[4] = now;
    }
}
