package standin;

import cn.priladex.avd.ErrorCode;
import cn.priladex.avd.MUserManager;
import cn.priladex.avd.RoomInfo;
import cn.priladex.avd.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for the room server the native engine talks to: the room directory and, for each
 * room, its members (this app's session and the RemotePeers a test or example adds), its status,
 * app data and chat history. Events go to every member but the sender.
 */
public final class RoomServer {
    private RoomServer() {
    }

    /** One room on the server. */
    static final class Live {
        final Map<String, User> users = new LinkedHashMap<>();
        final Map<String, RemotePeer> peers = new HashMap<>();
        ShadowRoom local;
        RoomInfo.RoomStatus status = RoomInfo.RoomStatus.scheduled;
        final Map<String, String> appData = new HashMap<>();
        final List<Object[]> publicMessages = new ArrayList<>();
        final List<Object[]> privateMessages = new ArrayList<>();
        /** Published streams by device id. */
        final Map<String, Stream> streams = new LinkedHashMap<>();
    }

    /**
     * A stream a member publishes: a camera or screen (video frames, VideoRenderer.I420Frame) or a
     * microphone (PCM byte[]). Its frames go to every sink: subscribers' renderers, recorders.
     */
    static final class Stream {
        final String deviceId;
        final String ownerId;
        final String kind;
        final List<Consumer<Object>> sinks = new ArrayList<>();

        Stream(String deviceId, String ownerId, String kind) {
            this.deviceId = deviceId;
            this.ownerId = ownerId;
            this.kind = kind;
        }

        void push(Object frame) {
            for (Consumer<Object> sink : new ArrayList<>(sinks)) {
                sink.accept(frame);
            }
        }
    }

    static final Map<String, RoomInfo> directory = new LinkedHashMap<>();
    private static final Map<String, Live> live = new HashMap<>();

    static void reset() {
        directory.clear();
        live.clear();
    }

    static synchronized Live room(String roomId) {
        if (!directory.containsKey(roomId)) {
            return null;
        }
        Live room = live.get(roomId);
        if (null == room) {
            room = new Live();
            live.put(roomId, room);
        }
        return room;
    }

    static void cancel(String roomId) {
        directory.remove(roomId);
        live.remove(roomId);
    }

    /** Adds a member: the app's session when local is given, else a remote peer. */
    static int join(String roomId, User user, ShadowRoom local, RemotePeer peer) {
        Live room = room(roomId);
        if (null == room) {
            return ErrorCode.Err_Room_None;
        }
        if (room.users.containsKey(user.getUserId())) {
            return ErrorCode.Err_User_DuplicateJoin;
        }
        int max = directory.get(roomId).getMaxAttendee();
        if (max > 0 && room.users.size() >= max) {
            return ErrorCode.Err_Room_OutofUser;
        }
        room.users.put(user.getUserId(), user);
        if (null != local) {
            room.local = local;
        } else {
            room.peers.put(user.getUserId(), peer);
        }
        final User joined = ShadowAVDEngine.copy(user);
        toOthers(roomId, user.getUserId(), "join " + user.getUserId(),
                s -> s.each(MUserManager.Listener.class, l -> l.onUserJoinNotify(joined)));
        return ErrorCode.AVD_OK;
    }

    static int leave(String roomId, String userId) {
        Live room = room(roomId);
        if (null == room || null == room.users.get(userId)) {
            return ErrorCode.Err_Not_Found;
        }
        final User left = ShadowAVDEngine.copy(room.users.remove(userId));
        if (null != room.local && userId.equals(room.local.selfId())) {
            room.local = null;
        }
        room.peers.remove(userId);
        toOthers(roomId, userId, "leave " + userId,
                s -> s.each(MUserManager.Listener.class, l -> l.onUserLeaveNotify(left)));
        return ErrorCode.AVD_OK;
    }

    /** What a member receives; peers get a line of text, the app's session a listener call. */
    interface Event {
        void to(ShadowRoom session);
    }

    static void toOthers(String roomId, String fromId, String line, Event event) {
        Live room = room(roomId);
        if (null == room) {
            return;
        }
        if (null != room.local && !room.local.selfId().equals(fromId)) {
            event.to(room.local);
        }
        for (RemotePeer peer : new ArrayList<>(room.peers.values())) {
            if (!peer.userId.equals(fromId)) {
                peer.received.add(line);
            }
        }
    }

    /** Sends to one member; Err_Not_Found when the user is not in the room. */
    static int toOne(String roomId, String toId, String line, Event event) {
        Live room = room(roomId);
        if (null == room || !room.users.containsKey(toId)) {
            return ErrorCode.Err_Not_Found;
        }
        RemotePeer peer = room.peers.get(toId);
        if (null != peer) {
            peer.received.add(line);
        } else if (null != room.local) {
            event.to(room.local);
        }
        return ErrorCode.AVD_OK;
    }

    /** Told when a member publishes or unpublishes a stream; module stand-ins register one. */
    interface StreamWatcher {
        void changed(Stream stream, boolean published);
    }

    static void publish(String roomId, Stream stream) {
        room(roomId).streams.put(stream.deviceId, stream);
        toOthers(roomId, stream.ownerId, "publish " + stream.deviceId,
                s -> s.each(StreamWatcher.class, w -> w.changed(stream, true)));
    }

    static int unpublish(String roomId, String deviceId) {
        Stream stream = room(roomId).streams.remove(deviceId);
        if (null == stream) {
            return ErrorCode.Err_Not_Found;
        }
        toOthers(roomId, stream.ownerId, "unpublish " + deviceId,
                s -> s.each(StreamWatcher.class, w -> w.changed(stream, false)));
        return ErrorCode.AVD_OK;
    }
}
