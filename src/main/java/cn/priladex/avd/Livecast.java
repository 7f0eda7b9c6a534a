/*
 * Wraps a native interactive-live room handle (nativeobj) and keeps a process-wide list of such
 * rooms in the static rooms list, which obtain searches by room id and which clearRooms and
 * destoryRoom empty. Most public methods log and forward straight to a native method. Status
 * events arrive from native code on SDKListener, which packs them into Messages for
 * listenerHandler; a ListenerHandler unpacks them and calls the user's Listener held in
 * listener4cb, so user callbacks run on the handler's thread. The base class only builds the
 * SDKListener, and events are dropped until a subclass's initHandler creates listenerHandler.
 * dispose tears down in order: user callback, network prober, native listener, then the native
 * room.
 */
package cn.priladex.avd;

import android.os.Handler;
import android.os.Message;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 互动直播房间.
 * 管理互动直播的链接状态和登录状态.
 */
public class Livecast {
    /**
     * 直播链接状态.
     * Connecting:正在链接服务器
     * Livecast:链接服务器成功
     * Dialogue:正在对话中
     * Conneting:网络变化，正在重连
     */
    public enum  LivecastStatus {
        /**
         * 初始化
         */
        lc_init,
        /**
         * 正在链接服务器
         */
        lc_connecting,
        /**
         * 直播
         */
        lc_livecast,
        /**
         * 对话
         */
        lc_dialogue,
        /**
         * 重新连接服务器
         */
        lc_reconnecting
    }

    /**
     * 获取用户管理.
     *
     * @return 当前总是返回null
     */
    public MUserManager getUserManager() {
        return null;
    }

    /**
     * 直播链接状态事件.
     */
    public interface Listener {
        /**
         * 直播链接状态事件.
         *
         * @param status 直播链接状态.
         */
        void onLivecastStatus(LivecastStatus status);
    }

    /**
     * 设置直播链接状态事件监听.
     *
     * @param listener 监听接口.
     * @return 0表示成功
     */
    public int setListener(Listener listener) {
        // Only the first call creates and registers a native listener, and it wraps
        // listener4native rather than the caller's listener. Later calls just swap listener4cb, so
        // the native side never needs to be registered again. Passing null leaves the native
        // listener in place, and ListenerHandler then drops status events. The return value is
        // always 0.
        Tlog.i(TAG, "setListener, nativeRoom:" + nativeobj + ",listener:"
                + listener);

        listener4cb = listener;

        if (0 == nativeListener) {
            nativeListener = nativeCreateListener(listener4native);
            nativesetListener(nativeListener);
        }
        Tlog.v(TAG, "setListener, out:");
        return 0;
    }

    /**
     * 是否正在对话中.
     */
    public boolean isDialogue() {
        return nativeisDialogue();
    }

    /**
     * 挂断对话.
     */
    public int hangup() {
        Tlog.i(TAG, "hangup, ");
        return nativehangup();
    }

    /**
     * 获取当前直播状态.
     */
    public LivecastStatus getLiveStatus() {
        return nativegetLiveStatus();
    }

    /**
     * 获取房间的roomId.
     */
    public String getRoomId() {
        return nativegetRoomId();
    }

    //---------------------------------------------------------------------------------
    // 音频相关
    //---------------------------------------------------------------------------------
    /**
     * 设置麦克静音开关(服务于互动房间).
     *
     * @param isMute true 表示静音开关状态打开，用户麦克风股出声音; false 表示静音开关状态关闭，用户麦克风正常出声音.
     * @return RC_OK表示成功，其他表示错误代码
     */
    public int muteMicrophone(boolean isMute) {
        Tlog.i(TAG, "muteMicrophone,isMute=" + isMute);
        return nativemuteMicrophone(isMute);
    }

    //---------------------------------------------------------------------------------
    // 视频相关
    //---------------------------------------------------------------------------------

    /**
     * 切换前后摄像头(服务于互动房间).
     *
     * @return RC_OK表示成功，其他表示错误代码
     */
    public int switchCamera() {
        Tlog.i(TAG, "switchCamera,");
        return nativerswitchCamera();
    }

    /**
     * 设置自定义视频源.
     *
     * @param vcapturer 视频推流源(包括视频的帧捕捉类).
     * @return RC_OK表示成功，其他表示错误代码
     */
    public int setVideoSource(FakeVideoCapturer vcapturer) {
        Tlog.i(TAG, "setVideoSource,vcapturer=" + vcapturer);
        // A null capturer is sent as handle 0; otherwise the capturer's native object handle is
        // passed.
        return nativesetVideoSource(null == vcapturer ? 0 : vcapturer.getNativeobj());
    }

    /**
     * 捕获当前图像.
     *
     * @param savePath 捕获图像文件保存的路径.
     * @param quality  捕获图像的品质值(0-100)
     * @return RC_OK表示成功，其他表示错误代码
     */
    public int captureImage(String savePath, int quality) {
        Tlog.i(TAG, "captureImage, fileName:" + savePath + ",quality:" + quality);
        return nativecaptureImage(savePath, quality);
    }


    //---------------------------------------------------------------------------------
    // 获取和设置参数
    //---------------------------------------------------------------------------------
    /**
     * 设置room相关参数.
     *
     * @param type   参数类型.see {@link Room.Option}
     * @param svalue 参数内容, 字符串.
     * @return RC_OK表示成功，其他表示错误代码
     */
    public int setOption(Room.Option type, String svalue) {
        Tlog.i(TAG, "setOption, type:" + type + ",svalue:" + svalue);

        // The option travels as its enum ordinal, so the native side depends on the declaration
        // order of Room.Option. Reordering its constants changes which option is set. getOption
        // uses the same mapping.
        return nativersetOption(type.ordinal(), svalue);
    }

    /**
     * 获取room相关参数.
     *
     * @param type 参数类型.see {@link Room.Option}
     * @return 获取参数结果,字符串形式.
     */
    public String getOption(Room.Option type) {
        return nativergetOption(type.ordinal());
    }

    //---------------------------------------------------------------------------------
    // Native参数
    //---------------------------------------------------------------------------------
    protected long nativeobj;
    /**
     * nativeobj is the room handle from nativeobtain and is nonzero for any constructed object
     * until dispose releases it. nativeListener is the handle built from listener4native; 0 means
     * none has been created yet, and both setListener and dispose test for that.
     */
    protected long nativeListener;

    //---------------------------------------------------------------------------------
    // Native接口
    //---------------------------------------------------------------------------------

    protected static native long nativeobtain(String roomId, boolean isModerator);

    protected static native void nativerelease(long nativeRoom);

    protected static native long nativeCreateListener(Listener listener);

    protected static native void nativeFreeListener(long nativeListener);

    protected native int nativesetListener(long nativeListener);

    protected native int nativereConnect();
    //发布者
    protected native int nativemainbdsetListener2(long publisher);

    protected native int nativepublish(String inputMode, long nativeSource);

    protected native int nativeunpublish();

    protected native int nativekickoutUser(int type,String userId);

    protected native List<VideoDevice> nativegetPublishedVideos();

    protected native int nativesetLiveVideoTypeaSize(int type, int width, int height);

    protected native int nativesetLiveVideoScaleType(int type);

    protected native int nativesetLiveVideoBackgroud(String image);

    protected native void nativeclearLiveSubVideos();

    protected native int nativesetLiveMainVideo(String userId);

    protected native int nativeautoLayoutParams(boolean autoLayout, float x, float y, float width, float height);

    protected native int nativeaddLiveSubVideo(String userId, int layer, float x, float y, float width, float height);

    protected native int nativeupdateLiveSubVideo(String userId, int layer, float x, float y, float width, float height);

    protected native void nativeremoveLiveSubVideo(String userId);

    protected native int nativeviewersetListener2(long viewer);

    protected native int nativesetBroadcasterId(String broadcasterId);

    protected native int nativewatchRoom(String url, long render);

    protected native int nativedialogue();

    protected native boolean nativeisDialogue();

    protected native int nativehangup();

    protected native LivecastStatus nativegetLiveStatus();

    protected native String nativegetRoomId();

    protected native int nativerswitchCamera();

    protected native int nativemuteMicrophone(boolean bmute);

    protected native int nativesetVideoSource(long devid);

    protected native int nativecaptureImage(String fileName, int quality);

    protected native int nativersetOption(int type, String svalue);

    protected native String nativergetOption(int type);

    protected native long nativegetMUserManager();

    //---------------------------------------------------------------------------------
    // 构造析构方法
    //---------------------------------------------------------------------------------
    protected static List<Livecast> rooms = new LinkedList<Livecast>();

    /**
     * 查找指定roomId的互动直播房间.
     *
     * @param roomId 互动直播房间的roomId
     * @return 互动直播房间, 没有找到则返回null
     */
    protected static Livecast obtain(String roomId) {
        // The shared list is created with the class, so destoryRoom can lock on it before any
        // lookup.
        if (null == rooms) {
            rooms = new LinkedList<Livecast>();
        }
        // The lookup holds the list's lock, so it cannot interleave with LivecastViewer.obtain
        // adding a room or destoryRoom removing one. Each room's native room id is compared with
        // equals, and the first match wins. A null roomId never matches, so it yields null.
        synchronized (rooms) {
            Livecast room;
            Iterator it = rooms.iterator();
            while (it.hasNext()) {
                room = (Livecast) it.next();
                if (room.getRoomId().equals(roomId)) {
                    return room;
                }
            }
        }
        return null;
    }

    /**
     * 销毁所有房间.
     */
    protected static void clearRooms() {
        if (null == rooms) {
            return;
        }
        Tlog.i(TAG, "clearRooms, rooms:" + rooms.size());
        // Each room is disposed while the lock is held. The list is then emptied in one step
        // instead of removing rooms through the iterator. Example: with two viewers listed, both
        // native rooms are released and rooms.size() drops from 2 to 0.
        synchronized (rooms) {
            Iterator it = rooms.iterator();
            while (it.hasNext()) {
                Livecast room;
                room = (Livecast) it.next();
                room.dispose();

            }
            rooms.clear();
        }
    }

    /**
     * 销毁指定互动房间.
     *
     * @param room 待销毁的房间
     */
    public static void destoryRoom(Livecast room) {
        Tlog.i(TAG, "destoryRoom, room:" + room);

        if (null == room) {
            return;
        }

        // Only the removal needs the lock. dispose runs after the lock is released, so native
        // teardown does not block other threads looking up rooms. A room that is not in the list
        // is still disposed.
        synchronized (rooms) {
            rooms.remove(room);
        }
        room.dispose();
        Tlog.v(TAG, "destoryRoom, out:");
    }

    /**
     * 构造方法.
     *
     * @param roomId 要链接的房间id
     */
    protected Livecast(String roomId, boolean ismodrator) {
        // initHandler runs before the native room exists, and a subclass override such as the one
        // in LivecastViewer also executes here. It runs in this constructor body after this
        // class's field initializers, so the listenerHandler and listener4native it sets are not
        // reset to null afterwards.
        initHandler();
        nativeobj = nativeobtain(roomId, ismodrator);
        // A 0 handle means native creation failed. Throwing keeps the half-built object from being
        // used, and LivecastViewer.obtain turns the exception into a null return.
        if (0 == nativeobj) {
            throw new RuntimeException("Failed to Create Livecast!");
        }

        // AudioRoute.instance() is called only for its effect; the returned value is not kept.
        AudioRoute.instance();

        Tlog.i(TAG, "Livecast, roomId:" + roomId + "this=" + this + ",nativeobj=" + nativeobj);
    }

    /**
     * 销毁对象.
     */
    protected void dispose() {
        Tlog.d(TAG, "Room dispose ");

        // The user callback is cleared first, so any message still queued on listenerHandler
        // reaches no listener.
        listener4cb = null;

        if (null != _netProber) {
            NetworkProber.instance().unregisterReceiver(_netProber);
            _netProber = null;
        }

        // Native code is detached from the listener before the listener is freed. The 0 checks and
        // resets below make a second dispose skip both frees.
        nativesetListener(0);
        if (0 != nativeListener) {
            nativeFreeListener(nativeListener);
            nativeListener = 0;
        }

        if (0 != nativeobj) {
            nativerelease(nativeobj);
            nativeobj = 0;
        }

        // With listenerHandler null, SDKListener methods return without posting, so native
        // callbacks that arrive late are dropped.
        listenerHandler = null;
        listener4native = null;
        Tlog.d(TAG, "dispose, out:");
    }

    private static final String TAG = "Livecast";

    protected NetworkProberLister _netProber = null;

    class NetworkProberLister implements NetworkProber.Listener {

        @Override
        public void onNetworkChanged(NetworkProber.Status status) {
            Tlog.v(TAG, "onNetworkChanged status=" + status);
            // Any status other than Network_Diconnected triggers a native reconnect, including a
            // switch between connected networks. A disconnect alone does nothing.
            if (status != NetworkProber.Status.Network_Diconnected) {
                nativereConnect();
            }
        }
    }

    protected void beginNetProber() {
        // At most one receiver is registered per room. dispose unregisters it and resets
        // _netProber, so the receiver can be registered again.
        if (null == _netProber) {
            _netProber = new NetworkProberLister();
            NetworkProber.instance().registerReceiver(_netProber);
        }
    }

    /**
     * listener4cb is the caller's callback and is read on the handler thread. listener4native is
     * the object handed to native code, and it forwards events into listenerHandler.
     */
    protected Listener listener4cb = null;
    protected Handler listenerHandler = null;  //向java层抛出事件前需要切换到java的线程
    protected SDKListener listener4native = null;

    /**
     * These message codes are shared by SDKListener and both handler classes. They must stay
     * distinct, because ViewerListenerHandler switches on the same what values and then passes
     * each message on to ListenerHandler.
     */
    protected final int msg_onLivecastStatus = 1;
    protected final int msg_onPublishResult =100;
    protected final int msg_onDialogueResult =200;
    protected final int msg_onRtmpPlay =201;
    protected final int msg_onRtmpStop=202;

    /**
     * The base version only makes sure one SDKListener exists and always returns true. It never
     * creates listenerHandler.
     */
    protected boolean  initHandler(){
        if(null == listener4native){
            listener4native = new SDKListener();
        }
        return true;
    }

    protected class ListenerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Tlog.v(TAG, "handleMessage, msg:" + msg.toString());

            // When no user listener is set, the message is consumed without action.
            if (null == listener4cb) {
                super.handleMessage(msg);
                return;
            }

            switch (msg.what) {
                case msg_onLivecastStatus:
                    // arg1 carries the status ordinal set by SDKListener.onLivecastStatus, so
                    // values()[arg1] rebuilds the same constant; for example, lc_livecast travels
                    // as 2. Codes other than msg_onLivecastStatus pass through here unhandled.
                    listener4cb.onLivecastStatus(LivecastStatus.values()[msg.arg1]);
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Receives native callbacks for all three listener interfaces and only posts messages, never
     * calling user code itself. User callbacks therefore run on the handler thread, not on the
     * native calling thread.
     */
    protected class SDKListener implements Listener,LivecastViewer.Listener,MainBroadcaster.Listener{

        @Override
        public void onLivecastStatus(LivecastStatus status) {
            if (null == listenerHandler) {
                return;
            }
            // The message targets listenerHandler, so sendMessage queues it there with the status
            // ordinal in arg1 and arg2 unused.
            Message msg = Message.obtain(listenerHandler, msg_onLivecastStatus, status.ordinal(), 0);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onPublishResult(int reason) {
            if (null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler, msg_onPublishResult, reason, 0);
            listenerHandler.sendMessage(msg);

        }

        @Override
        public void onDialogueResult(int reason) {
            if (null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler, msg_onDialogueResult, reason, 0);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onRtmpPlay(String playUrl) {
            if (null == listenerHandler) {
                return;
            }
            // The play URL is carried in msg.obj because it is not an int.
            Message msg = Message.obtain(listenerHandler, msg_onRtmpPlay, playUrl);
            listenerHandler.sendMessage(msg);

        }

        @Override
        public void onRtmpStop() {
            if (null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler, msg_onRtmpStop);
            listenerHandler.sendMessage(msg);

        }
    }

}
