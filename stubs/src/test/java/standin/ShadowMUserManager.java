package standin;

import cn.priladex.avd.ErrorCode;
import cn.priladex.avd.MUserManager;
import cn.priladex.avd.RoomInfo;
import cn.priladex.avd.User;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native user manager of a room: the members of the room on the stand-in
 * RoomServer while this app's session is joined, answered through the listener the Java code
 * hands it.
 */
@Implements(value = MUserManager.class, isInAndroidSdk = false)
public class ShadowMUserManager {
    @RealObject
    private MUserManager manager;

    private ShadowRoom session() {
        return ShadowRoom.of(manager.getRoom());
    }

    /** The room's members are known to this app only while its session is joined. */
    private RoomServer.Live live() {
        return null == session().self() ? null : RoomServer.room(session().roomId());
    }

    @Implementation
    protected long nativeCreateListener(MUserManager.Listener listener) {
        session().addModuleListener(listener);
        return ShadowAVDEngine.newHandle(listener);
    }

    @Implementation
    protected void nativeFreeListener(long handle) {
        session().removeModuleListener(ShadowAVDEngine.fromHandle(handle));
        ShadowAVDEngine.freeHandle(handle);
    }

    /** Replaces a member's name, data and status; the others are told. */
    @Implementation
    protected int nativeupdateUser(User user) {
        RoomServer.Live live = live();
        if (null == user || null == live || !live.users.containsKey(user.getUserId())) {
            return ErrorCode.Err_Not_Found;
        }
        User updated = ShadowAVDEngine.copy(user);
        live.users.put(user.getUserId(), updated);
        RoomServer.toOthers(session().roomId(), session().selfId(), "user update " + user.getUserId(),
                s -> s.each(MUserManager.Listener.class, l -> l.onUserUpdateNotify(ShadowAVDEngine.copy(updated))));
        return ErrorCode.AVD_OK;
    }

    @Implementation
    protected boolean nativehasUser(String userId) {
        RoomServer.Live live = live();
        return null != live && live.users.containsKey(userId);
    }

    @Implementation
    protected User nativegetUser(String userId) {
        RoomServer.Live live = live();
        return null == live ? null : ShadowAVDEngine.copy(live.users.get(userId));
    }

    @Implementation
    protected User nativegetHost() {
        RoomInfo info = RoomServer.directory.get(session().roomId());
        return null == info ? null : nativegetUser(info.getHostId());
    }

    @Implementation
    protected User nativegetSelfUser() {
        return nativegetUser(session().selfId());
    }

    @Implementation
    protected String nativegetSelfUserId() {
        return session().selfId();
    }

    @Implementation
    protected String nativegetSelfUserData() {
        User self = nativegetSelfUser();
        return null == self ? "" : self.getUserData();
    }

    @Implementation
    protected int nativeupdateSelfUserData(String data) {
        if (null == session().self()) {
            return ErrorCode.Err_Wrong_Status;
        }
        userData(session().roomId(), session().selfId(), data);
        return ErrorCode.AVD_OK;
    }

    static void userData(String roomId, String userId, String data) {
        RoomServer.room(roomId).users.get(userId).setUserData(data);
        RoomServer.toOthers(roomId, userId, "user data " + data + " from " + userId,
                s -> s.each(MUserManager.Listener.class, l -> l.onUserDataNotify(data, userId)));
    }

    @Implementation
    protected int nativeupdateSelfUserStatus(int status) {
        if (null == session().self()) {
            return ErrorCode.Err_Wrong_Status;
        }
        userStatus(session().roomId(), session().selfId(), status);
        return ErrorCode.AVD_OK;
    }

    static void userStatus(String roomId, String userId, int status) {
        User.UserStatus current = RoomServer.room(roomId).users.get(userId).getStatus();
        current.clearStatus(current.getStatus());
        current.setStatus(status);
        RoomServer.toOthers(roomId, userId, "user status " + status + " from " + userId,
                s -> s.each(MUserManager.Listener.class, l -> l.onUserStatusNotify(status, userId)));
    }

    @Implementation
    protected int nativegetParticipantsCount() {
        RoomServer.Live live = live();
        return null == live ? 0 : live.users.size();
    }

    @Implementation
    protected List<User> nativegetParticipants(int begin, int count) {
        List<User> list = new ArrayList<>();
        RoomServer.Live live = live();
        if (null == live) {
            return list;
        }
        List<User> all = new ArrayList<>(live.users.values());
        for (int i = Math.max(0, begin); i < all.size() && list.size() < count; i++) {
            list.add(ShadowAVDEngine.copy(all.get(i)));
        }
        return list;
    }
}
