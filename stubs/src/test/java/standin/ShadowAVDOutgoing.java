package standin;

import cn.priladex.avd.AVDOutgoing;
import cn.priladex.avd.ErrorCode;
import cn.priladex.avd.User;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native AVDOutgoing: the stand-in MediaServer calls an outside endpoint, which
 * is a member of the room on the stand-in RoomServer while the call lasts. It answers through the
 * listener the Java code hands it.
 */
@Implements(value = AVDOutgoing.class, isInAndroidSdk = false)
public class ShadowAVDOutgoing {
    private long listener;

    private void answer(Consumer<AVDOutgoing.Listener> call) {
        Object found = ShadowAVDEngine.fromHandle(listener);
        if (found instanceof AVDOutgoing.Listener) {
            call.accept((AVDOutgoing.Listener) found);
        }
    }

    @Implementation
    protected static long nativegetAVDOutgoing() {
        return ShadowAVDEngine.newHandle(AVDOutgoing.class);
    }

    @Implementation
    protected long nativeCreateListener(AVDOutgoing.Listener l) {
        listener = ShadowAVDEngine.newHandle(l);
        return listener;
    }

    @Implementation
    protected void nativeFreeListener(long nativeL) {
        ShadowAVDEngine.freeHandle(nativeL);
    }

    /** The endpoint at userAddress joins the room as user; the login is not checked. */
    @Implementation
    protected int nativecreateOutgoingUser(String roomId, User user, String userAddress, String loginName,
            String loginPassword) {
        if (!ShadowAVDEngine.isWorking()) {
            return ErrorCode.Err_Not_Initialized;
        }
        if (null == userAddress || userAddress.isEmpty()) {
            return ErrorCode.Err_Invalid_Arg;
        }
        RemotePeer endpoint = new RemotePeer(roomId, user.getUserId());
        int result = RoomServer.join(roomId, ShadowAVDEngine.copy(user), null, endpoint);
        if (ErrorCode.AVD_OK == result) {
            MediaServer.calls.put(roomId + "\n" + user.getUserId() + "\n" + userAddress, endpoint);
        }
        answer(l -> l.onCreateOutgoingUser(result, roomId, user.getUserId(), userAddress));
        return ErrorCode.AVD_OK;
    }

    /** Hangs up: the endpoint leaves the room. */
    @Implementation
    protected int nativedestoryOutgoingUser(String roomId, String userId, String userAddress) {
        if (!ShadowAVDEngine.isWorking()) {
            return ErrorCode.Err_Not_Initialized;
        }
        RemotePeer endpoint = MediaServer.calls.remove(roomId + "\n" + userId + "\n" + userAddress);
        if (null != endpoint) {
            endpoint.leave();
        }
        int result = null == endpoint ? ErrorCode.Err_Not_Found : ErrorCode.AVD_OK;
        answer(l -> l.onDestoryOutgoingUser(result, roomId, userId, userAddress));
        return ErrorCode.AVD_OK;
    }

    /** The called endpoints that are members of the room. */
    @Implementation
    protected int nativegetOutgoingUsers(String roomId) {
        if (!ShadowAVDEngine.isWorking()) {
            return ErrorCode.Err_Not_Initialized;
        }
        RoomServer.Live room = RoomServer.room(roomId);
        List<User> users = new ArrayList<>();
        for (RemotePeer endpoint : MediaServer.calls.values()) {
            User user = null != room && endpoint == room.peers.get(endpoint.userId)
                    ? room.users.get(endpoint.userId) : null;
            if (null != user) {
                users.add(ShadowAVDEngine.copy(user));
            }
        }
        answer(l -> l.onGetOutgoingUsers(null == room ? ErrorCode.Err_Room_None : ErrorCode.AVD_OK, roomId, users));
        return ErrorCode.AVD_OK;
    }
}
