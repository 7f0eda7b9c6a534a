/*
 * Keeps one process-wide RTC engine and at most one joined room. init starts the engine. joinRoom
 * authenticates over HTTPS on a worker thread and then joins the room the server names. leaveRoom
 * leaves and destroys that room. Every join outcome, including auth failures found before the
 * engine is asked to join, goes through joinResultListener to notifyJoinResult, which sets the
 * joined flag and calls the stored JoinCallback once. joinRoomInternal and leaveRoom hold the same
 * lock, so their steps do not interleave.
 */
package com.qiniu.pili.droid.rtcstreaming.core;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import cn.priladex.avd.AVDEngine;
import cn.priladex.avd.FakeAudioCapturer;
import cn.priladex.avd.Room;
import cn.priladex.avd.User;

import com.qiniu.pili.droid.rtcstreaming.RTCErrorCode;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.voiceengine.WebRtcAudioUtils;

/**
 * Reached through getInstance. The holder class is initialized on the first getInstance call, so
 * the single instance is created only then, and only once even if several threads call it.
 */
public class RoomManager {

    /**
     * Holds the two values parsed from the auth response: the server's room id and the access
     * token later handed to Room.join.
     */
    private class AuthInfo {
        public String roomId;
        public String accessToken;
    }

    private static class InstanceHolder {
        public static final RoomManager INSTANCE = new RoomManager();
    }

    public static RoomManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Only oldname "pldroid_rtc_streaming" is accepted; any other value logs an error and leaves
     * the library name unchanged.
     */
    public void renameSharedLibrary(String oldname, String newname) {
        // isWorking2() creates the engine, which loads the library: a valid new name is set first.
        if (oldname.equals("pldroid_rtc_streaming")) {
            AVDEngine.setSOName(newname);
        }
        if (isWorking2()) {
            Log.e("RoomManager", "renameSharedLibrary failed, must be called before init.");
            return;
        }

        if (oldname.equals("pldroid_rtc_streaming")) {
            Log.i("RoomManager", "renameSharedLibrary success, newname: " + newname);
        } else {
            Log.e("RoomManager", "renameSharedLibrary failed, invalid oldname: " + oldname);
            return;
        }
    }

    /**
     * Returns 0 when the engine is already working or starts now. Otherwise it returns the
     * engine's nonzero error code, which is logged and passed back unchanged.
     */
    public int init(Context context) {
        if (isWorking2()) {
            // engine is already initialized
            return 0;
        }

        Log.i("PLDroidRTCStreaming", "PLDroidRTCStreaming SDK Version: 1.2.0");

        AVDEngine.instance().setLogParams("debug error", null);
        int result = AVDEngine.instance().initWithOEM(context, null,
                "rtc.qiniuapi.com", "qiniu.com", false);
        if(0 != result) {
            Log.e("RoomManager", "failed to initialize engine, error code: " + result);
        }

        return result;
    }

    public void uninit2() {
        AVDEngine.instance().uninit();
    }

    /**
     * joinRoomInternal and leaveRoomInternal check this first and report ERROR_NOT_INITIALIZED
     * when it is false.
     */
    public boolean isWorking2() {
        return AVDEngine.instance().isWorking();
    }

    /**
     * True only after a join result of 0 while a room id is stored. joined is static, so every
     * RoomManager shares it, while roomId belongs to this instance.
     */
    public boolean isJoined() {
        return joined && roomId != null;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setLogParams2(String logParams) {
        AVDEngine.instance().setLogParams(logParams, null);
    }

    /**
     * Returns at once. The result arrives later through the callback, always on a thread other
     * than the main one. The AEC choice is applied on the caller's thread before the worker
     * starts.
     */
    public void joinRoom(final String userId, final String roomId, final String token,
                         boolean aecEnabled, final JoinCallback callback) {
        Log.i("RoomManager", "joinRoom: " + userId + ", " + roomId);

        WebRtcAudioUtils.enableBuiltInAEC(aecEnabled);

        new Thread(new Runnable() {
            @Override
            public void run() {
                joinRoomInternal(userId, roomId, token, callback);
            }
        }).start();
    }

    /**
     * Checks run in this order: engine working, already joined, null arguments, then auth and room
     * lookup. Each failing step reports through joinResultListener and stops. A repeat call while
     * joined reports success without joining again. The callback is stored first, replacing any
     * callback still waiting.
     */
    private void joinRoomInternal(final String userId, final String roomId,
                                  String token, JoinCallback callback) {
        synchronized (lock) {
            Log.i("RoomManager", "joinRoomInternal: " + userId + ", " + roomId);

            this.joinCallback = callback;

            if (!isWorking2()) {
                Log.e("RoomManager", "RTC Engine is not initialized !");
                joinResultListener.onJoinResult(RTCErrorCode.ERROR_NOT_INITIALIZED);
                return;
            }

            if(isJoined()) {
                joinResultListener.onJoinResult(0);
                return;
            }

            if(null == userId || null == roomId || null == token) {
                Log.e("RoomManager", "joinRoom failed, invalid params !");
                joinResultListener.onJoinResult(RTCErrorCode.ERROR_INVALID_ALG);
                return;
            }

            // Only the room id is trimmed. The server's room_id then replaces it as the id used
            // for Room.obtain and stored in roomId.
            // The rtc.auth.host property points the auth request at another host (e.g. a test server).
            AuthInfo authinfo = requestAuth(System.getProperty("rtc.auth.host", "rtc.qiniuapi.com"), userId, roomId.trim(), token);
            // requestAuth has already reported the failure through joinResultListener, so this
            // only stops.
            if(null == authinfo) {
                return;
            }

            Room room = Room.obtain(authinfo.roomId);
            if (null == room) {
                Log.e("RoomManager", "joinRoom failed, room not found !");
                joinResultListener.onJoinResult(RTCErrorCode.ERROR_ROOM_NOT_FOUND);
                return;
            }

            Log.i("RoomManager", "ok, qiniu auth success !");
            this.roomId = authinfo.roomId;

            // The outcome comes back through joinResultListener, and joined becomes true only when
            // that code is 0. userId is passed as both the user's id and name.
            room.join(new User(userId, userId, ""), "", joinResultListener, authinfo.accessToken);
        }
    }

    /**
     * Returns the parsed AuthInfo only on HTTP 200 with a positive Content-Length and a body
     * holding room_id and access_token. In every other case it reports a code through
     * joinResultListener itself and returns null, so callers only check for null. For example, a
     * 401 reply maps to ERROR_AUTH_HTTP_UNAUTHORIZED, and both 404 and 612 map to
     * ERROR_AUTH_HTTP_NOT_FOUND.
     */
    private AuthInfo requestAuth(String host, String userId, String roomId, String token) {
        // url format for request room token
        final String requestURL = "https://" + host + "/v1/rooms/" + roomId
                + "/auth?user=" + userId + "&token=" + token;
        Log.i("RoomManager", "do auth...");

        try {
            URL url = new URL(requestURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Connect timeout of 10 000 ms. A SocketTimeoutException below maps to
            // ERROR_AUTH_CONNECT_FAILED.
            conn.setConnectTimeout(1000 * 10);
            int code = conn.getResponseCode();
            Log.i("RoomManager", "auth response code: " + code);
            if (200 == code) {
                // getContentLength gives -1 when the reply has no Content-Length header, and that
                // case falls to the I/O error branch.
                int length = conn.getContentLength();
                if(length > 0) {
                    InputStream in = conn.getInputStream();
                    byte[] bytes = new byte[length];
                    // The body may arrive in several reads; they go on until it is complete or
                    // the stream ends.
                    int count = 0;
                    int n;
                    while (count < length && (n = in.read(bytes, count, length - count)) > 0) {
                        count += n;
                    }
                    in.close();
                    if(count > 0) {
                        // Decoded with the platform default charset, which is UTF-8 on Android.
                        String strJson = new String(bytes, 0, count);
                        JSONObject basicObject = new JSONObject(strJson);
                        AuthInfo authinfo = new AuthInfo();
                        // getString throws JSONException when a key is missing, and that becomes
                        // ERROR_JSON_EXCEPTION.
                        authinfo.roomId = basicObject.getString("room_id");
                        authinfo.accessToken = basicObject.getString("access_token");

                        return authinfo;
                    } else {
                        Log.e("RoomManager", "requestRoomInfoByToken failed, InputStream read failed !");
                        joinResultListener.onJoinResult(RTCErrorCode.ERROR_IO_EXCEPTION);
                        return null;
                    }

                } else {
                    Log.e("RoomManager", "requestRoomInfoByToken failed, ContentLength: " + length);
                    joinResultListener.onJoinResult(RTCErrorCode.ERROR_IO_EXCEPTION);
                    return null;
                }
            } else if(400 == code) {
                // bad request
                Log.e("RoomManager", "requestRoomInfoByToken failed, responseCode: " + code);
                joinResultListener.onJoinResult(RTCErrorCode.ERROR_AUTH_HTTP_BAD_REQUEST);
            } else if(401 == code) {
                // unauthorized
                Log.e("RoomManager", "requestRoomInfoByToken failed, responseCode: " + code);
                joinResultListener.onJoinResult(RTCErrorCode.ERROR_AUTH_HTTP_UNAUTHORIZED);
            } else if(612 == code || 404 == code) {
                // not found
                Log.e("RoomManager", "requestRoomInfoByToken failed, responseCode: " + code);
                joinResultListener.onJoinResult(RTCErrorCode.ERROR_AUTH_HTTP_NOT_FOUND);
            } else {
                Log.e("RoomManager", "requestRoomInfoByToken failed, responseCode: " + code);
                joinResultListener.onJoinResult(RTCErrorCode.ERROR_UNKNOWN);
            }
        } catch (MalformedURLException e) {
            Log.e("RoomManager", "requestRoomInfoByToken failed:" + e.getMessage());
            joinResultListener.onJoinResult(RTCErrorCode.ERROR_MALFORMEDURL_EXCEPTION);
        } catch (SocketTimeoutException e) {
            // This catch must come before the IOException catch, its superclass, because Java
            // rejects a subclass catch placed after it as unreachable.
            Log.e("RoomManager", "requestRoomInfoByToken failed:" + e.getMessage());
            joinResultListener.onJoinResult(RTCErrorCode.ERROR_AUTH_CONNECT_FAILED);
        } catch (JSONException e) {
            Log.e("RoomManager", "requestRoomInfoByToken failed:" + e.getMessage());
            joinResultListener.onJoinResult(RTCErrorCode.ERROR_JSON_EXCEPTION);
        } catch (IOException e) {
            Log.e("RoomManager", "requestRoomInfoByToken failed:" + e.getMessage());
            joinResultListener.onJoinResult(RTCErrorCode.ERROR_IO_EXCEPTION);
        } catch (Exception e) {
            Log.e("RoomManager", "requestRoomInfoByToken failed:" + e.getMessage());
            joinResultListener.onJoinResult(RTCErrorCode.ERROR_UNEXPECTED);
        }

        return null;
    }

    /**
     * With no room id, it reports success without touching the engine. Otherwise it obtains the
     * room, leaves it and destroys it under the lock. joined is cleared whether or not leaving
     * succeeded.
     */
    public void leaveRoom(LeaveCallback callback) {
        synchronized (lock) {
            this.leaveCallback = callback;
            if(null == roomId) {
                notifyLeaveResult(0);
                joined = false;
                return;
            }

            // Room.obtain can return null, which leaveRoomInternal reports as
            // ERROR_ROOM_NOT_FOUND.
            Room room = Room.obtain(roomId);
            leaveRoomInternal(room, callback);
            Room.destoryRoom(room);
            joined = false;
        }
    }

    /**
     * Reports success as soon as room.leave(0) returns, without waiting for any later engine
     * event.
     */
    private void leaveRoomInternal(Room room, LeaveCallback callback) {
        this.leaveCallback = callback;

        if (!isWorking2()) {
            Log.e("RoomManager", "RTC Engine is not initialized !");
            notifyLeaveResult(RTCErrorCode.ERROR_NOT_INITIALIZED);
            return;
        }

        if (null == room) {
            Log.e("RoomManager", "leaveRoom failed, room not found !");
            notifyLeaveResult(RTCErrorCode.ERROR_ROOM_NOT_FOUND);
            return;
        }

        room.leave(0);
        notifyLeaveResult(0);
    }

    /**
     * Every join path ends here: joinRoomInternal and requestAuth call it directly on the worker
     * thread, and room.join hands it to the engine. A call on any non-main thread is handled
     * inline, and a call on the main thread is moved to a new thread.
     */
    private Room.JoinResultListener joinResultListener = new Room.JoinResultListener() {
        @Override
        public void onJoinResult(final int code) {
            // keep the result handling off the main thread
            if(Looper.myLooper() != Looper.getMainLooper()) {
                notifyJoinResult(code);
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        notifyJoinResult(code);
                    }
                }).start();
            }
        }
    };

    /**
     * Acts at most once per stored callback, because joinCallback is cleared at the end. A result
     * that arrives with no callback is ignored and leaves joined unchanged. On success, the fake
     * audio capturer is enabled before the caller is told.
     */
    private void notifyJoinResult(int code) {
        if(null == joinCallback) {
            return;
        }

        if(0 == code) {
            joined = true;
            FakeAudioCapturer.instance().enable(true);
            joinCallback.onSuccess();
        } else {
            joined = false;
            joinCallback.onError(code);
            Log.i("RoomManager", "join room failed, error code:" + code);
        }

        joinCallback = null;
    }

    /**
     * Clears joined on success and on error alike, but only when a callback is present. leaveRoom
     * also clears it afterwards.
     */
    private void notifyLeaveResult(int code) {
        if(null == leaveCallback) {
            return;
        }

        if(0 == code) {
            leaveCallback.onSuccess();
        } else {
            leaveCallback.onError(code);
        }

        joined = false;

        leaveCallback = null;
    }

    public interface JoinCallback {
        void onSuccess();
        void onError(int code);
    }

    public interface LeaveCallback {
        void onSuccess();
        void onError(int code);
    }

    /**
     * Static field that isJoined reads together with roomId. It is set true only in
     * notifyJoinResult, on code 0.
     */
    private static boolean joined = false;

    /**
     * Room id returned by the auth server, stored just before Room.join. It stays null until the
     * first successful auth.
     */
    private String roomId;

    private JoinCallback joinCallback;
    private LeaveCallback leaveCallback;

    /**
     * Guards joinRoomInternal and leaveRoom. The listener and notify methods run without it.
     */
    private final Object lock = new Object();

    static {
        // default native library name
        AVDEngine.setSOName("pldroid_rtc_streaming");
    }

}
