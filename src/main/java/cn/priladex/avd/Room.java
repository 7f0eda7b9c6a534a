/*
 * Wraps a native room object: a static cache hands out one Room per room id, and join, leave,
 * data, status and option calls go to native methods. Native callbacks reach SDKListener, which
 * packs them into Messages for a Handler built on the engine loop thread; that Handler calls the
 * app's Listener or the per-join JoinResultListener. Joining registers a network listener that
 * asks native code to reconnect whenever the network is not reported as disconnected; leave and
 * dispose unregister it. destoryRoom leaves, disposes the room's modules, removes the room from
 * the cache and frees its native objects, after which the Room must not be used. The video mixer
 * callback color format is kept on the Java side rather than sent to native code.
 */
package cn.priladex.avd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;
import java.util.List;

public class Room {
    private static final String TAG = "Room";
    /**
     * Crosses the Handler as its ordinal in Message.arg1 and is rebuilt with values(), so constant
     * order must stay stable.
     */
    public static enum ConnectionStatus {
        ready,
        connecting,
        connected,
        connectFailed
    }
    /**
     * setOption and getOption send the ordinal to native code, so reordering constants changes
     * which option native code sees.
     */
    public static enum Option {
        ro_video_drop_data,//Param1 0:disable droping dada(default) 1: enable droping data
        ro_audio_drop_data,//Param1 0:disable droping dada(default) 1: enable droping data
        ro_media_use_dtls,
        ro_room_reconnect_times, //重连次数 Param1 次数 Param2:无
        ro_room_connect_timeout, // 连接超时时间
        ro_audio_subscribe_mode, // 0 自动订阅,1 手动订阅
        ro_audio_option_codec,
        ro_audio_mixerdata_callback_buffered,//audio callback buffered time
        ro_video_default_camera, //设置默认camera方向，0为后置摄像头，1为前置摄像头,默认值为1
        ro_room_auto_rejoin, //设置房间断网后在断网时间期间是否自动重连，0为disable，1为enable
        ro_room_rejoin_times, //可设置重连次数，默认为3次，重连次数超过设定值后停止后续尝试
        ro_video_mixerdata_callback_format,//应用层选择视频混合数据回调色彩空间, 默认为I420
    }

    /**
     * Created on the first obtain call; each entry is matched by the id its native room reports.
     */
    private static List<Room> rooms = null;
    /**
     * Returns null when the engine is not working, the id is null, or creating the native room
     * fails. The id is trimmed first, so " r1 " and "r1" find the same cached room if its native
     * id is "r1".
     */
    public static Room obtain(String roomid) {
        if(!AVDEngine.instance().isWorking()) {
            Tlog.e(TAG,"obtain, AVDEngine not in working.");
            return null;
        }
        if (null == roomid) {
            Tlog.e(TAG,"obtain, roomId is null.");
            return null;
        }

        roomid = roomid.trim();
        Tlog.d(TAG,"obtain, roomId:"+roomid+",rooms="+(null==rooms?"0":rooms.size()));

        if (null == rooms) {
            rooms = new LinkedList<Room>();
        }
        // Locks the list while scanning so concurrent add or clear calls do not change it
        // mid-iteration.
        synchronized (rooms){
            for (Room room : rooms) {
                if (room.getRoomId().equals(roomid)) {
                    return room;
                }
            }
        }
        Room room = null;
        // The constructor throws when native creation returns 0; that is turned into a null result
        // here.
        try {
            room = new Room(roomid);
        }catch (Exception e) {
            Tlog.e(TAG,"obtain, new Room exception:" + e.toString());
            return null;
        }
        synchronized (rooms){
            rooms.add(room);
        }

        Tlog.v(TAG,"obtain, out:");
        return room;
    }

    /**
     * Frees the native side of every cached room and its modules and empties the cache; rooms
     * obtained earlier must not be used afterwards.
     */
    protected static void clearRooms() {
        // Nothing to free when no room was ever obtained.
        if (null == rooms) {
            return;
        }
        Tlog.w(TAG,"clearRooms, rooms:"+rooms.size());
        synchronized (rooms) {
            for (Room item : rooms) {
                // Each module is disposed and the module list emptied before the room's own native
                // object is released.
                for (Module module : item.modules) {
                    module.dispose();
                }
                item.modules.clear();
                item.dispose();
            }
            rooms.clear();
        }
    }

    /**
     * Leaves with reason 0 before tearing down, so the native side is told the user left before
     * the room is freed.
     */
    public static void destoryRoom(Room room) {
        Tlog.i(TAG,"destoryRoom, room:"+room);
        if (null == room) {
            return;
        }
        room.leave(0);
        for (Module module:room.modules) {
            module.dispose();
        }
        room.modules.clear();

        synchronized (rooms) {
            rooms.remove(room);
        }

        room.dispose();

        Tlog.i(TAG,"destoryRoom, out:");
    }


    /**
     * Given to join; it receives that join's result in place of Listener.onJoinResult.
     */
    public static interface JoinResultListener {
        void onJoinResult(int result);
    }

    /**
     * Called on the Handler's thread. After leave, only the join result can still arrive, because
     * the Handler drops other messages when no listener is set.
     */
    public static interface Listener
    {
        public void onJoinResult(int result);
        public void onLeaveIndication(int reason, String reasonDescribe);
        public void onPublicData(byte[] data, int size, String fromId);
        public void onPrivateData(byte[] data, int size, String fromId);
        public void onAppDataNotify(String key, String value);
        public void onRoomStatusNotify(RoomInfo.RoomStatus status);
        public void onConnectionStatus(ConnectionStatus status);
    }

    /**
     * initHandler runs first so listener4native and the Handler exist before any native listener
     * can be created for this room.
     */
    private Room(String roomId) {
        initHandler();
        this.nativeobj = nativeobtain(roomId);
        if (0 == this.nativeobj) {
            throw new RuntimeException("Failed to Create Room!");
        }
        loccameraSwitch = new MVideo.LocalCameraSwitch(this);
        Tlog.i(TAG, "Room, roomId:"+roomId + "this=" + this + ",nativeobj=" + nativeobj);
    }

    /**
     * Returns null after dispose, which clears the field.
     */
    protected MVideo.LocalCameraSwitch getLocalCameraSwith() {
        if (null == loccameraSwitch) {
            Tlog.e(TAG, "Room, getLocalCameraSwith null.");
        }
        return loccameraSwitch;
    }

    /**
     * Handle of the native room; 0 means none, and dispose resets it to 0 after release.
     */
    private long nativeobj = 0;
    /**
     * Native wrapper around listener4native, created once per room and freed in dispose.
     */
    private long nativeListener = 0;
    private Listener listener4cb = null;
    private Handler listenerHandler = null;
    private SDKListener listener4native = null;
    private MVideo.LocalCameraSwitch loccameraSwitch = null;

    /**
     * Only the Java target changes on later calls; the native listener is created once, always
     * around listener4native, so it keeps routing through the Handler. Always returns 0.
     */
    public int setListener(Listener listener) {
        Tlog.d(TAG, "setListener, nativeRoom:"+nativeobj+",listener:"+listener);
        this.listener4cb = listener;
        if (0 == nativeListener) {
            nativeListener = nativeCreateListener(listener4native);
            nativesetListener(nativeListener);
        }
        Tlog.v(TAG, "setListener, out:");
        return 0;
    }

    /**
     * Checked before listener4cb when a join result arrives.
     */
    private JoinResultListener joinResult = null;

    /**
     * The result of nativejoin only reports whether the request started; the join outcome arrives
     * later through joinresult or Listener.onJoinResult.
     */
    public int join(User user, String token, JoinResultListener joinresult) {
        if (null == user) {
            Tlog.w(TAG, "join, user is null.");
            return ErrorCode.Err_Invalid_Arg;
        }

        Tlog.i(TAG, "join, user:"+user.toString()+",joinresult:"+joinresult+
                "this=" + this + ",nativeobj=" + nativeobj + ",nativeListener=" + nativeListener);
        this.joinJava(joinresult);
        int ret = nativejoin(user, token);
        Tlog.i(TAG,"join, out:");
        return ret;
    }

    /**
     * Same as the other join, but passes key with the token to the native token join.
     */
    public int join(User user, String token, JoinResultListener joinresult,String key) {
        if (null == user) {
            Tlog.w(TAG, "join, user is null.");
            return ErrorCode.Err_Invalid_Arg;
        }
        Tlog.i(TAG, "joinWithToken, user:"+user.toString()+",joinresult:"+joinresult+
                "this=" + this + ",nativeobj=" + nativeobj + ",nativeListener=" + nativeListener);
        this.joinJava(joinresult);
        int ret = nativejoinWithToken(user, token, key);
        Tlog.i(TAG, "join, out:");
        return ret;
    }

    /**
     * Installs the native listener if setListener was never called, so the join result can still
     * reach joinresult, then starts watching network changes.
     */
    private void joinJava(JoinResultListener joinresult) {
        this.joinResult = joinresult;
        if (0 == nativeListener) {
            this.setListener(null);
        }

        beginNetProber();
    }
    /**
     * Stops the network watch before leaving so a network change during leave does not trigger a
     * reconnect. Clearing listener4cb afterward makes the Handler drop later callbacks.
     */
    public int leave(int reason) {
        Tlog.i(TAG, "leave," +"this="+this+",nativeobj="+nativeobj+",nativeListener="+nativeListener);
         if (null != _netProber) {
            NetworkProber.instance().unregisterReceiver(_netProber);
            _netProber = null;
        }
        int ret = nativeleave(reason);

        this.listener4cb = null;
        Tlog.i(TAG, "leave, out:");
        return ret;
    }
    public int reJoin() {
        Tlog.i(TAG, "reJoin,");
        return nativereJoin();
    }

    public int kickoutUser(int reason, String userId) {
        Tlog.i(TAG, "kickoutUser, reason:"+reason+",userId:"+userId);
        int ret = nativekickoutUser(reason, userId);
        Tlog.v(TAG, "kickoutUser, out:");
        return ret;
    }

    public boolean isWorking() {
        return nativeisWorking();
    }

    public int updateRoomStatus(RoomInfo.RoomStatus status) {
        Tlog.d(TAG, "updateRoomStatus, status:"+status);
        // Sends the ordinal, so RoomInfo.RoomStatus order must match what native code expects.
        return nativeupdateRoomStatus(status.ordinal());
    }

    public RoomInfo.RoomStatus getRoomStatus() {
        return nativegetRoomStatus();
    }

    /**
     * Asks native code on each call; obtain relies on it when scanning the cache.
     */
    public String getRoomId() {
        return nativegetRoomId();
    }

    public String getAppRoomId() {
        return nativegetAppRoomId();
    }

    public String getRoomName() {
        return nativegetRoomName();
    }

    public String getRoomTopic() {
        return nativegetRoomTopic();
    }

    public RoomInfo getRoomInfo() {
        return nativegetRoomInfo();
    }


    public int sendPublicData(byte[] data, int size) {
        return nativesendPublicData(data,size);
    }

    public int sendPrivateData(byte[] data, int size, String toId) {
        return nativesendPrivateData(data,size, toId);
    }

    public String getAppData(String contentKey) {
        return nativegetAppData(contentKey);
    }


    public int updateAppData(String contentKey, String contentValue) {
        Tlog.d(TAG, "updateAppData, key:"+contentKey+",value:"+contentValue);
        return nativeupdateAppData(contentKey, contentValue);
    }

    public int enableStats(boolean isenable) {
        Tlog.i(TAG, "enableStats, isEnable:"+isenable);
        return nativeenableStats(isenable);
    }
    public NetworkStats.RoomStats getRoomStats() {
        return nativegetRoomStats();
    }
    public NetworkStats.MediaStats getMediaStats(String mid) {
        return nativegetMediaStats(mid);
    }
    public NetworkStats.MediaStats getAudioStats() {
        return nativegetAudioStats();
    }

    /**
     * Kept only in Java; I420 until setOption changes it.
     */
    private FakeVideoCapturer.FourccType video_mixerdata_callback_format = FakeVideoCapturer.FourccType.ft_I420;
    /**
     * For the mixer format option, only the exact strings I420, NV21, YV12 and NV12 are accepted;
     * anything else, such as "nv21", returns Err_Not_Implemented and keeps the old format. Other
     * options go to native code.
     */
    public int setOption(Option type, String svalue) {
        Tlog.i(TAG, "setOption, type:"+type+",svalue:"+svalue);

         if (Option.ro_video_mixerdata_callback_format == type) {
            boolean isok = false;
            if ("I420".equals(svalue)) {
                video_mixerdata_callback_format = FakeVideoCapturer.FourccType.ft_I420;
                isok = true;
            } else if ("NV21".equals(svalue)) {
                video_mixerdata_callback_format = FakeVideoCapturer.FourccType.ft_NV21;
                isok = true;
            } else if ("YV12".equals(svalue)) {
                video_mixerdata_callback_format = FakeVideoCapturer.FourccType.ft_YV12;
                isok = true;
            } else if ("NV12".equals(svalue)) {
                video_mixerdata_callback_format = FakeVideoCapturer.FourccType.ft_NV12;
                isok = true;
            }
            // A video module that already exists is told of the new format at once; otherwise only
            // the stored field changes.
            if(isok) {
                MVideo mvideo = (MVideo)findModule(Module.Type.video);
                if (null != mvideo) {
                    mvideo.updateMixerDataColorFormat(video_mixerdata_callback_format.ordinal());
                }

                return 0;
            } else {
                return ErrorCode.Err_Not_Implemented;
            }
        }

        // Passes the option's ordinal and the string value unchanged to native code.
        return nativesetOption(type.ordinal(), svalue);
    }

    public String getOption(Option type) {
        // Answered from the Java field, in the same spelling setOption accepts.
        if (Option.ro_video_mixerdata_callback_format == type) {
            switch (video_mixerdata_callback_format) {
                case ft_NV21: return "NV21";
                case ft_I420: return "I420";
                case ft_NV12: return  "NV12";
                case ft_YV12: return "YV12";
                default: return "";
            }
        }

        return nativegetOption(type.ordinal());
    }

    //只供内部使用
    protected int getIntOption(Option type) {
        if (Option.ro_video_mixerdata_callback_format == type) {
            return video_mixerdata_callback_format.ordinal();
        }
        return -1;
    }

    /**
     * Passes name to native code and returns whatever id native code gives back.
     */
    public  String createFakeDeviceID(String name) {
        Tlog.i(TAG, "createFakeDeviceID, fakeId:"+name);

        name = nativecreateFakeDeviceID(name);
        return  name;
    }

    private native static long nativeobtain(String roomId);
    private native static void nativerelease(long jnativeobj);
    private native static long nativeCreateListener(Listener listener);
    private native static void nativeFreeListener(long jnativeobj);
    private native int nativesetListener(long jnativeobj);
    private native int nativejoin(User user,String token);
    private native int nativejoinWithToken(User user, String token,String key);
    private native int nativeleave(int reason);
    private native int nativereJoin();
    private native int nativereConnect();
    private native int nativekickoutUser(int reason, String userId);
    private native boolean nativeisWorking();
    private native int nativeupdateRoomStatus(int status);
    private native RoomInfo.RoomStatus nativegetRoomStatus();
    private native String nativegetRoomId();
    private native String nativegetAppRoomId();
    private native String nativegetRoomName();
    private native String nativegetRoomTopic();
    private native RoomInfo nativegetRoomInfo();
    private native int nativesendPublicData(byte[] data, int size);
    private native int nativesendPrivateData(byte[] data, int size, String toid);
    private native String nativegetAppData(String key);
    private native int nativeupdateAppData(String key, String value);
    private native String nativecreateFakeDeviceID(String name);
    private native int nativeenableStats(boolean enable);
    private native NetworkStats.RoomStats nativegetRoomStats();
    private native NetworkStats.MediaStats nativegetMediaStats(String mid);
    private native NetworkStats.MediaStats nativegetAudioStats();
    private native int nativesetOption(int type, String svalue);
    private native String nativegetOption(int type);

    /**
     * These return native handles of the room's modules for Module code to wrap.
     */
    protected native long nativegetMChat();
    protected native long nativegetMAudio();
    protected native long nativegetMUserManager();
    protected native long nativegetMVideo();
    protected native long nativegetMScreen();
    protected native long nativegetMLocalRecord();

    /**
     * Modules attached to this room; destoryRoom and clearRooms dispose and empty it.
     */
    private List<Module> modules = new LinkedList<Module>();

    /**
     * Returns the first existing module of that type, or else what Module.createModule returns,
     * which may not be added here.
     */
    protected Module getModule(Module.Type type) {
        Module module = findModule(type);
        if(null == module) {
            module = Module.createModule(this, type);
        }
        return module;
    }

    protected void addModule(Module module) {
        modules.add(module);
    }


    /**
     * Linear scan returning the first module whose type matches, or null.
     */
    protected Module findModule(Module.Type type) {
        for (Module module : modules) {
            if (type == module.getType()) {
                return module;
            }
        }
        return null;
    }

    /**
     * Order matters: the app listener and network watch go first, the native listener is detached
     * from the room before it is freed, and the native room is released last. Handles are reset to
     * 0, so a second call skips the native frees.
     */
    protected void dispose() {
        Tlog.i(TAG,"Room dispose ");
        this.listener4cb = null;
         if (null != _netProber) {
            NetworkProber.instance().unregisterReceiver(_netProber);
            _netProber = null;
        }
        this.nativesetListener(0);
        Tlog.v(TAG,"Room dispose release native...");
        if (0 != nativeListener) {
            this.nativeFreeListener(nativeListener);
            nativeListener = 0;
        }
        if (0 != this.nativeobj) {
            nativerelease(this.nativeobj);
            this.nativeobj = 0;
        }
        listenerHandler = null;
        listener4native = null;
        loccameraSwitch = null;

        Tlog.i(TAG, "Room dispose, out:");
    }
    /************************************************ Roaming Corss Network Support:*************************************************/
    private NetworkProberLister _netProber = null;
    /**
     * Any status other than disconnected, including a change between two connected networks, asks
     * native code to reconnect.
     */
    class NetworkProberLister implements NetworkProber.Listener {
        public void onNetworkChanged(NetworkProber.Status status) {
            Tlog.i(TAG,"onNetworkChanged status="+status);
            if(status!=NetworkProber.Status.Network_Diconnected){
                nativereConnect();
            }
        };
    }
    /**
     * Registers at most once; later joins reuse the registered listener until leave or dispose
     * clears it.
     */
    private void beginNetProber() {
        if (null == _netProber) {
            _netProber = new NetworkProberLister();
            NetworkProber.instance().registerReceiver(_netProber);
        }
    }

    /**
     * Message codes matching the Listener callbacks that handleMessage dispatches.
     */
    private final int msg_onJoinResult = 1;
    private final int msg_onLeaveIndication = 2;
    private final int msg_onPublicData = 3;
    private final int msg_onPrivateData = 4;
    private final int msg_onAppDataNotify = 5;
    private final int msg_onRoomStatusNotify = 6;
    private final int msg_onConnectionStatus = 7;

    /**
     * The SDKListener is created on the caller's thread, but the Handler is built by running
     * initHandler_main on the engine loop thread and waiting for it. Always returns true.
     */
    private boolean initHandler() {
        Tlog.i(TAG,"initHandler listener4native:"+listener4native+",listenerHandler="+listenerHandler);
        if (null == listener4native) {
            listener4native = new SDKListener();
        }
        if(null != listenerHandler) {
            return true;
        }
        AVDEngine.runOnLoopThreadSync(new Runnable() {
                                          public void run() {
                                              initHandler_main();
                                          }
                                      });
        return true;
    }

    /**
     * new Handler() binds to the Looper of the thread it runs on, so every dispatch below happens
     * on the engine loop thread.
     */
    private boolean initHandler_main() {
        listenerHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg) {
                Tlog.v(TAG,"handleMessage, msg:"+msg.toString());
                // With no app listener, every message except the join result is dropped, so the
                // later cases can use listener4cb without a null check.
                if (null != listener4cb || msg_onJoinResult == msg.what) {
                    switch(msg.what) {
                        case msg_onJoinResult:
                                if (null != joinResult) {
                                    joinResult.onJoinResult(msg.arg1);
                                } else if (null != listener4cb) {
                                    listener4cb.onJoinResult(msg.arg1);
                                }
                                break;
                        case msg_onLeaveIndication:
                                // The listener is saved first because leave(0) clears listener4cb;
                                // the app is notified after the room has already left.
                                Listener tempListener = listener4cb;
                                leave(0);
                                if (null != tempListener) {
                                    tempListener.onLeaveIndication(msg.arg1, (String) msg.obj);
                                }
                                break;
                        case msg_onPublicData:
                                listener4cb.onPublicData(msg.getData().getByteArray("data"),
                                        msg.getData().getInt("len"),
                                        msg.getData().getString("fromId"));
                                break;
                        case msg_onPrivateData:
                                listener4cb.onPrivateData(msg.getData().getByteArray("data"),
                                        msg.getData().getInt("len"),
                                        msg.getData().getString("fromId"));
                                break;
                        case msg_onAppDataNotify:
                                listener4cb.onAppDataNotify(msg.getData().getString("key"),
                                        msg.getData().getString("value"));
                                break;
                        case msg_onRoomStatusNotify:
                                // Rebuilds the status from the ordinal placed in arg1 by
                                // onRoomStatusNotify below.
                                listener4cb.onRoomStatusNotify(RoomInfo.RoomStatus.values()[msg.arg1]);
                                break;
                        case msg_onConnectionStatus:
                                listener4cb.onConnectionStatus(ConnectionStatus.values()[msg.arg1]);
                                break;
                        default:
                                break;
                    } // end switch:
                }
                super.handleMessage(msg);
            }
        };
        return true;
    }
    /**
     * Receives callbacks from native code, possibly on another thread, and posts each as a Message
     * to the Handler. Callbacks arriving with no Handler are dropped.
     */
    private class SDKListener implements Listener {
        public SDKListener (){}
        public  void onJoinResult(int result) {
            if(null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler, msg_onJoinResult, result, 0);
            listenerHandler.sendMessage(msg);
        }
        public  void onLeaveIndication(int reason, String describe) {
            if(null == listenerHandler) {
                return;
            }
            // The describe string travels as Message.obj and is read back as a String in the leave
            // case.
            Message msg = Message.obtain(listenerHandler, msg_onLeaveIndication, reason, 0, describe);
            listenerHandler.sendMessage(msg);
        }
        public void onPublicData(byte[] data, int size, String fromId) {
            if(null == listenerHandler) {
                return;
            }
            // Data, size and sender go into a Bundle under "data", "len" and "fromId", which
            // handleMessage reads back.
            Message msg = Room.this.obtainMessage(msg_onPublicData, data, size, fromId);
            listenerHandler.sendMessage(msg);
        }
        public void onPrivateData(byte[] data, int size, String fromId) {
            if(null == listenerHandler) {
                return;
            }
            Message msg = Room.this.obtainMessage(msg_onPrivateData, data, size, fromId);
            listenerHandler.sendMessage(msg);
        }

        public void onAppDataNotify(String key, String value) {
            if(null == listenerHandler) {
                return;
            }
            Message msg = obtainMessage(msg_onAppDataNotify, key,value);
            listenerHandler.sendMessage(msg);
        }
        public void onRoomStatusNotify(RoomInfo.RoomStatus status) {
            if(null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler, msg_onRoomStatusNotify, status.ordinal(), 0);
            listenerHandler.sendMessage(msg);
        }
        public void onConnectionStatus(ConnectionStatus status) {
            if(null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler, msg_onConnectionStatus, status.ordinal(), 0);
            listenerHandler.sendMessage(msg);
        }
    }
    /**
     * Stores the two strings under "key" and "value", the names the app data case in handleMessage
     * reads.
     */
    private Message obtainMessage(int what, String str1, String str2) {
        Message msg = Message.obtain(listenerHandler);
        msg.what = what;
        Bundle bundle = new Bundle();
        bundle.putString("key", str1);
        bundle.putString("value", str2);
        msg.setData(bundle);
        return msg;
    }
    /**
     * The array is stored in the Bundle with the size kept separately, so handleMessage passes
     * both back to the listener.
     */
    private Message obtainMessage(int what, byte[] data, int size, String fromId) {
        Message msg = Message.obtain(listenerHandler);
        msg.what = what;
        Bundle bundle = new Bundle();
        bundle.putInt("len",size);
        bundle.putString("fromId", fromId);
        bundle.putByteArray("data",data);
        msg.setData(bundle);
        return msg;
    }

}
