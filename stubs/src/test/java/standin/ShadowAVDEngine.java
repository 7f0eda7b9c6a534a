/*
 * Robolectric shadow that runs AVDEngine's native methods in Java, keeping all engine state in
 * static fields shared by every AVDEngine instance, so reset has to run before each test. Handles
 * are counters mapped to the objects they name. The init methods look up the listener's handle,
 * keep that listener and report success at once. Room calls made before init return
 * Err_Not_Initialized, and after init they answer through that listener on the caller's thread
 * before the native method returns.
 */
package standin;

import cn.priladex.avd.AVDEngine;
import cn.priladex.avd.ErrorCode;
import cn.priladex.avd.RoomInfo;
import cn.priladex.avd.User;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native room engine behind AVDEngine (the engine library is not here). It hands
 * out handles, keeps the room directory, options, user info and log settings the Java code gives
 * it, and answers through the listener the Java code handed to nativeCreateListener.
 */
@Implements(value = AVDEngine.class, isInAndroidSdk = false)
public class ShadowAVDEngine {
    private static final Map<Long, Object> handles = new HashMap<>();
    private static long nextHandle = 1;
    private static boolean working;
    private static AVDEngine.Listener engineListener;
    private static final Map<Integer, String> options = new HashMap<>();
    private static int nextRoomId = 1;
    private static User userInfo;
    private static String logSeverity;
    private static File logFile;

    /** Forgets everything: tests call it first, as a fresh engine and server would start. */
    public static synchronized void reset() {
        handles.clear();
        working = false;
        engineListener = null;
        options.clear();
        RoomServer.reset();
        nextRoomId = 1;
        userInfo = null;
        logSeverity = null;
        logFile = null;
        ShadowAVImporter.reset();
        ShadowRolePrivilege.reset();
        MediaServer.reset();
        LiveServer.reset();
        standin.rtc.RtcEngine.reset();
    }

    /** A new non-zero native handle for the given Java object. */
    static synchronized long newHandle(Object object) {
        long handle = nextHandle++;
        handles.put(handle, object);
        return handle;
    }

    static synchronized Object fromHandle(long handle) {
        return handles.get(handle);
    }

    static synchronized void freeHandle(long handle) {
        handles.remove(handle);
    }

    /** How many listener objects the engine still holds. */
    public static synchronized int heldListeners() {
        int count = 0;
        for (Object held : handles.values()) {
            count += held.getClass().getSimpleName().equals("SDKListener") ? 1 : 0;
        }
        return count;
    }

    static boolean isWorking() {
        return working;
    }

    @Implementation
    protected static long nativegetEngine() {
        return newHandle(AVDEngine.class);
    }

    @Implementation
    protected static boolean nativeInitializeAndroidGlobals(Object context, boolean initializeAudio,
            boolean initializeVideo, boolean usedCamera) {
        return null != context;
    }

    @Implementation
    protected static int nativeinitConnectionFactory() {
        return 0;
    }

    @Implementation
    protected long nativeCreateListener(AVDEngine.Listener listener) {
        return newHandle(listener);
    }

    @Implementation
    protected void nativeFreeListener(long listener) {
        freeHandle(listener);
    }

    @Implementation
    protected int nativeinit(long listener, String serveruri, String secretkey, String appkey) {
        return start(listener);
    }

    @Implementation
    protected int nativeinitWithToken(long listener, String serveruri, String accesstoken) {
        return start(listener);
    }

    @Implementation
    protected int nativeinitWithOEM(long listener, String serveruri, String oemkey) {
        return start(listener);
    }

    private static int start(long listener) {
        Object found = fromHandle(listener);
        if (!(found instanceof AVDEngine.Listener)) {
            return ErrorCode.Err_Invalid_Arg;
        }
        engineListener = (AVDEngine.Listener) found;
        working = true;
        engineListener.onInitResult(ErrorCode.AVD_OK);
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativeuninit() {
        if (!working) {
            return ErrorCode.Err_Not_Initialized;
        }
        working = false;
        engineListener.onUninitResult(ErrorCode.AVD_OK);
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected boolean nativeisWorking() {
        return working;
    }

    @Implementation
    protected int nativegetRoomByRoomId(String roomid) {
        if (!working) {
            return ErrorCode.Err_Not_Initialized;
        }
        RoomInfo info = RoomServer.directory.get(roomid);
        engineListener.onGetRoomResult(null == info ? ErrorCode.Err_Room_None : ErrorCode.AVD_OK, copy(info));
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativegetRoomByAppRoomId(String appRoomId) {
        if (!working) {
            return ErrorCode.Err_Not_Initialized;
        }
        for (RoomInfo info : RoomServer.directory.values()) {
            if (info.getAppRoomId().equals(appRoomId)) {
                engineListener.onGetRoomResult(ErrorCode.AVD_OK, copy(info));
                return ErrorCode.AVD_OK;
            }
        }
        engineListener.onGetRoomResult(ErrorCode.Err_Room_None, null);
        return ErrorCode.AVD_OK;
    }

    /** Rooms whose id, app room id, name or topic contain the filter; all rooms for an empty one. */
    @Implementation
    protected int nativefindRooms(String filter) {
        if (!working) {
            return ErrorCode.Err_Not_Initialized;
        }
        List<RoomInfo> found = new ArrayList<>();
        for (RoomInfo info : RoomServer.directory.values()) {
            String text = info.getRoomId() + "\n" + info.getAppRoomId() + "\n" + info.getRoomName() + "\n"
                    + info.getRoomTopic();
            if (null == filter || text.contains(filter)) {
                found.add(copy(info));
            }
        }
        engineListener.onFindRoomsResult(ErrorCode.AVD_OK, found);
        return ErrorCode.AVD_OK;
    }

    /** The server gives the room an id, unless the app chose one that is free. */
    @Implementation
    protected int nativescheduleRoom(RoomInfo roominfo) {
        if (!working) {
            return ErrorCode.Err_Not_Initialized;
        }
        if (null == roominfo) {
            return ErrorCode.Err_Invalid_Arg;
        }
        String roomId = roominfo.getRoomId();
        if (roomId.isEmpty()) {
            do {
                roomId = "r" + nextRoomId++;
            } while (RoomServer.directory.containsKey(roomId));
        } else if (RoomServer.directory.containsKey(roomId)) {
            engineListener.onScheduleRoomResult(ErrorCode.Err_Room_InUsed, roomId);
            return ErrorCode.AVD_OK;
        }
        RoomInfo info = copy(roominfo);
        info.setRoomId(roomId);
        RoomServer.directory.put(roomId, info);
        engineListener.onScheduleRoomResult(ErrorCode.AVD_OK, roomId);
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativecancelRoom(String roomid) {
        if (!working) {
            return ErrorCode.Err_Not_Initialized;
        }
        boolean known = RoomServer.directory.containsKey(roomid);
        RoomServer.cancel(roomid);
        engineListener.onCancelRoomResult(known ? ErrorCode.AVD_OK : ErrorCode.Err_Room_None, roomid);
        return ErrorCode.AVD_OK;
    }

    /** The number of users in the rooms named, comma separated. */
    @Implementation
    protected int nativegetUsersCount(String roomids) {
        if (!working) {
            return ErrorCode.Err_Not_Initialized;
        }
        int count = 0;
        // Stops at the first id that names no scheduled room and reports Err_Room_None with a
        // count of 0, even when earlier rooms had users. Ids are trimmed, so "r1, r2" counts both
        // rooms.
        for (String roomId : roomids.split(",")) {
            RoomServer.Live room = RoomServer.room(roomId.trim());
            if (null == room) {
                ((AVDEngine.GetUsersCountResult) engineListener)
                        .onGetUsersCountResult(ErrorCode.Err_Room_None, 0, roomids);
                return ErrorCode.AVD_OK;
            }
            count += room.users.size();
        }
        ((AVDEngine.GetUsersCountResult) engineListener)
                .onGetUsersCountResult(ErrorCode.AVD_OK, count, roomids);
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected int nativesetOption(int type, String svalue) {
        options.put(type, svalue);
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected String nativegetOption(int option) {
        String value = options.get(option);
        return null == value ? "" : value;
    }

    @Implementation
    protected static int nativesetLogParams(String severity, String logfile) {
        logSeverity = severity;
        logFile = (null == logfile || logfile.isEmpty()) ? null : new File(logfile);
        return ErrorCode.AVD_OK;
    }

    /** Writes a line to the log file, when one is set and the severity is at least the one set. */
    @Implementation
    protected static void nativelog2SDK(int severity, String text) {
        if (null == logFile) {
            return;
        }
        AVDEngine.LoggingSeverity[] all = AVDEngine.LoggingSeverity.values();
        for (AVDEngine.LoggingSeverity level : all) {
            // A line is dropped when its severity's ordinal is below that of the level whose name
            // was set. A severity string that matches no LoggingSeverity name lets every line
            // through.
            if (level.name().equals(logSeverity) && severity < level.ordinal()) {
                return;
            }
        }
        try (FileWriter out = new FileWriter(logFile, true)) {
            out.write(all[severity].name() + " " + text + "\n");
        } catch (IOException e) {
            // A log line that cannot be written is dropped, as the engine's logger does.
        }
    }

    @Implementation
    protected static String nativegetVersion() {
        return "stand-in 1.0";
    }

    @Implementation
    protected static String nativesetDump(String path, String name) {
        return new File(path, name).getPath();
    }

    /** The name of the ErrorCode constant with that value. */
    @Implementation
    protected static String nativegetErrorMessage(int errocode) {
        for (Field field : ErrorCode.class.getFields()) {
            try {
                if (field.getType() == int.class && field.getInt(null) == errocode) {
                    return field.getName();
                }
            } catch (IllegalAccessException e) {
                // Public constants are always readable.
            }
        }
        return "unknown error " + errocode;
    }

    @Implementation
    protected static int nativesetUserInfo(User user) {
        if (null == user) {
            return ErrorCode.Err_Invalid_Arg;
        }
        userInfo = copy(user);
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected static User nativegetUserInfo() {
        return copy(userInfo);
    }

    static RoomInfo copy(RoomInfo info) {
        if (null == info) {
            return null;
        }
        return new RoomInfo(info.getRoomId(), info.getAppRoomId(), info.getRoomName(), info.getRoomTopic(),
                info.getOwnerId(), info.getHostId(), info.getHostPassword(), info.getConfPassword(),
                info.getStartTime(), info.getDuration(), info.getRoomMode(), info.getBandwidth(),
                info.getMaxAttendee(), info.getMaxAudio(), info.getMaxVideo());
    }

    static User copy(User user) {
        if (null == user) {
            return null;
        }
        User copy = new User(user.getUserId(), user.getUserName(), user.getUserData());
        copy.getStatus().setStatus(user.getStatus().getStatus());
        return copy;
    }
}
