package standin;

import cn.priladex.avd.ErrorCode;
import cn.priladex.avd.RoomInfo;
import cn.priladex.avd.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for another client in a room on the stand-in server: a test or the example drives it,
 * and it keeps what the server sends it as lines of text in received.
 */
public class RemotePeer {
    final String roomId;
    final String userId;
    public final List<String> received = new ArrayList<>();

    RemotePeer(String roomId, String userId) {
        this.roomId = roomId;
        this.userId = userId;
    }

    /** Joins the room as a new user; null when the server refuses. */
    public static RemotePeer join(String roomId, String userId, String userName) {
        RemotePeer peer = new RemotePeer(roomId, userId);
        User user = new User(userId, userName, "");
        return ErrorCode.AVD_OK == RoomServer.join(roomId, user, null, peer) ? peer : null;
    }

    public int leave() {
        return RoomServer.leave(roomId, userId);
    }

    public void sendPublicData(byte[] data) {
        ShadowRoom.publicData(roomId, userId, data);
    }

    public int sendPrivateData(byte[] data, String toId) {
        return ShadowRoom.privateData(roomId, userId, data, toId);
    }

    public void updateAppData(String key, String value) {
        ShadowRoom.appData(roomId, userId, key, value);
    }

    public void updateRoomStatus(RoomInfo.RoomStatus status) {
        ShadowRoom.roomStatus(roomId, userId, status);
    }

    public void updateUserData(String data) {
        ShadowMUserManager.userData(roomId, userId, data);
    }

    public void updateUserStatus(int status) {
        ShadowMUserManager.userStatus(roomId, userId, status);
    }

    public void sendPublicMessage(String text) {
        ShadowMChat.publicMessage(roomId, userId, text);
    }

    public int sendPrivateMessage(String text, String toId) {
        return ShadowMChat.privateMessage(roomId, userId, text, toId);
    }

    /**
     * Publishes a stream of this peer: kind "video" (a camera), "screen" or "audio" (a
     * microphone). Its device id is userId_name.
     */
    public String publish(String kind, String name) {
        String deviceId = userId + "_" + name;
        RoomServer.publish(roomId, new RoomServer.Stream(deviceId, userId, kind));
        return deviceId;
    }

    public int unpublish(String deviceId) {
        return RoomServer.unpublish(roomId, deviceId);
    }

    /** Sends a frame of a published stream: a VideoRenderer.I420Frame, or PCM bytes for audio. */
    public void push(String deviceId, Object frame) {
        RoomServer.room(roomId).streams.get(deviceId).push(frame);
    }

    /** Subscribes to a published stream: its frames are added to the list returned. */
    public List<Object> subscribe(String deviceId) {
        List<Object> frames = new ArrayList<>();
        RoomServer.room(roomId).streams.get(deviceId).sinks.add(frames::add);
        return frames;
    }

    /** Receives a published video stream: a line "frame id WxH" per frame, "data id N bytes" per encoded one. */
    public void subscribeVideo(String deviceId) {
        RoomServer.room(roomId).streams.get(deviceId).sinks.add(frame -> received.add(frame instanceof byte[]
                ? "data " + deviceId + " " + ((byte[]) frame).length + " bytes"
                : "frame " + deviceId + " " + ((cn.priladex.avd.VideoRenderer.I420Frame) frame).width + "x"
                + ((cn.priladex.avd.VideoRenderer.I420Frame) frame).height));
    }

    /** Tells the room's other members about one of its cameras. */
    public void updateCameraData(String deviceId, int status, String desc) {
        ShadowMVideo.cameraData(roomId, userId, deviceId, status, desc);
    }
}
