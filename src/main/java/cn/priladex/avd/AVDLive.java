/*
 * Wraps a native live-broadcast object behind a lazily built singleton and relays its callbacks to
 * an app Listener. The request methods log, check the id where one is needed, and return the int
 * code from the native call. setListener builds an SDKListener and a Handler, then hands the
 * SDKListener to native code. Each SDKListener callback packs its arguments into a Message, and
 * the Handler unpacks it on its own thread and calls the app's Listener. Passing null to
 * setListener frees the native listener and drops the Handler, so later callbacks are discarded.
 */
package cn.priladex.avd;

import android.os.Handler;
import android.os.Message;

import java.util.List;

public class AVDLive {
    private static final String TAG = "AVDLive";

    // singleton, private constructor
    private AVDLive() {
        // nativegetAVDLive returns a handle, and zero means native creation failed. Because the
        // instance is built during SingletonHolder's class initialization, the exception thrown
        // here reaches callers of instance() as an initializer error.
        nativeobj = nativegetAVDLive();
        if (0 == nativeobj) {
            throw new RuntimeException("Failed to Create AVDLive!");
        }
    }

    /**
     * The holder class is initialized only on the first instance() call, and JVM class
     * initialization builds INSTANCE once even when callers run concurrently.
     */
    private static class SingletonHolder {
        static final AVDLive INSTANCE = new AVDLive();
    }

    public static AVDLive instance() {
        return SingletonHolder.INSTANCE;
    }

    private long nativeobj = 0; // pointer to native AVDLive  obj
    /**
     * Non-zero only between initWithCB and dispose; initWithCB checks it for zero so that a second
     * setListener does not create another native listener.
     */
    private long nativeListener = 0; // pointer to native Listener obj
    /**
     * The app listener that the Handler forwards to; a later setListener can swap it without
     * touching the native side.
     */
    private Listener listener4cb = null;
    private Handler listenerHandler = null;
    /**
     * The proxy passed to native code; its callbacks post to listenerHandler instead of calling
     * listener4cb directly.
     */
    private SDKListener listener4native = null;

    /**
     * The app listener is replaced on every call, but the Handler, the SDKListener and the native
     * listener are built only while nativeListener is 0. initHandler must run first so that
     * listener4native is non-null when it is passed to nativeCreateListener.
     */
    protected void initWithCB(Listener l) {
        listener4cb = l;

        if (0 == nativeListener) {
            initHandler();
            nativeListener = nativeCreateListener(listener4native);
            Tlog.d(TAG, "initWithCB, Create nativelistener:" + nativeListener);
        }
    }

    /**
     * Frees the native listener first, then clears the Java side. Once listenerHandler is null,
     * SDKListener callbacks return without posting, and messages already queued find listener4cb
     * null and are not delivered.
     */
    protected void dispose() {
        if (0 != nativeListener) {
            nativeFreeListener(nativeListener);
            nativeListener = 0;
        }
        listener4cb = null;
        listenerHandler = null;
        listener4native = null;
    }

    /*
     * LiveStatus
     */
    public enum LiveStatus {
        ls_created, ls_living, ls_stopped, ls_removed, ls_exception
    }

    /*
     * Live Info
     */
    public static class LiveInfo {
        /**
         * duration arrives as an int and is stored in the long field; playerPassword is not set
         * here.
         */
        protected LiveInfo(AVDRecord.RecordAudioType audioType, AVDRecord.RecordVideoType videoType, LiveStatus status,
                           int duration, String id, String name, String description,
                           String tags, String userId, String createTime, String roomId,
                           String publishurl, String rtmpurl, String hlsurl) {
            this.audioType = audioType;
            this.videoType = videoType;
            this.duration = duration;
            this.id = id;
            this.status = status;
            this.name = name;
            this.description = description;
            this.tags = tags;
            this.userId = userId;
            this.createTime = createTime;
            this.roomId = roomId;
            this.publishurl = publishurl;
            this.rtmpurl = rtmpurl;
            this.hlsurl = hlsurl;
        }

        /**
         * Defaults are empty strings, ra_none and rv_none, status ls_created and duration 0, while
         * playerPassword stays null.
         */
        public LiveInfo() {
            id = "";
            name = "";
            description = "";
            tags = "";
            userId = "";
            audioType = AVDRecord.RecordAudioType.ra_none;
            videoType = AVDRecord.RecordVideoType.rv_none;
            createTime = "";
            duration = 0;
            status = LiveStatus.ls_created;
            roomId = "";
            publishurl = "";
            rtmpurl = "";
            hlsurl = "";
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getTags() {
            return tags;
        }

        public void setTags(String tags) {
            this.tags = tags;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getFileType() {
            return playerPassword;
        }

        public AVDRecord.RecordAudioType getAudioType() {
            return audioType;
        }

        /**
         * Returns the constant's position in AVDRecord.RecordAudioType's declaration order, so
         * reordering that enum changes the number.
         */
        public int getAudioTypeValue() {
            return audioType.ordinal();
        }

        public void setAudioType(AVDRecord.RecordAudioType a) {
            audioType = a;
        }

        public AVDRecord.RecordVideoType getVideoType() {
            return videoType;
        }

        /**
         * Same as getAudioTypeValue: the ordinal of the constant, which depends on the declaration
         * order of RecordVideoType.
         */
        public int getVideoTypeValue() {
            return videoType.ordinal();
        }

        public void setVideoType(AVDRecord.RecordVideoType v) {
            videoType = v;
        }

        public String getPublishurl() {
            return publishurl;
        }

        public void setPublishurl(String publishurl) {
            this.publishurl = publishurl;
        }

        public String getRtmpurl() {
            return rtmpurl;
        }

        public void setRtmphurl(String rtmphurl) {
            this.rtmpurl = rtmphurl;
        }

        public String getHlsurl() {
            return hlsurl;
        }

        public void setHlsurl(String hlsurl) {
            this.hlsurl = hlsurl;
        }

        public String getCreateTime() {
            return createTime;
        }

        public long getDuration() {
            return duration;
        }

        public  LiveStatus getStatus() {
            return  status;
        }

        public String getRoomId() {
            return roomId;
        }

        public void setRoomId(String roomId) {
            this.roomId = roomId;
        }

        @Override
        public boolean equals(Object obj) {
            // Identity rests on the id alone: two LiveInfo objects with id "x1" are equal even if
            // their names or statuses differ.
            if (!(obj instanceof LiveInfo)) {
                return false;
            }

            LiveInfo info = (LiveInfo) obj;

            return info.getId().equals(getId());
        }

        @Override
        public String toString() {
            // Only id, name, userId, the two record types and status are printed; tags,
            // description, room and URLs are left out.
            String str = "LiveInfo: id=" + id + "," + "name=" + name + "," + "userId=" + userId
                    + "," + "audio=" + audioType + "," + "video=" + videoType +
                    "," + "status=" + status;

            return str;
        }

        /**
         * A null or empty id counts as invalid, so a default-constructed LiveInfo stays invalid
         * until its id field is filled in.
         */
        public boolean isValid() {
            if (null == id || id.isEmpty()) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * Fields are package-private so code in this package can fill them; those marked readonly
         * have no public setter.
         */
        String id;            // readonly
        String name;
        String description;
        String tags;
        String userId;
        AVDRecord.RecordAudioType audioType;   // readonly
        AVDRecord.RecordVideoType videoType;    // readonly
        String createTime;     // readonly
        long duration;        //readonly
        LiveStatus status;    // readonly
        String roomId;

        // for publish and play
        String playerPassword;
        String publishurl;
        String rtmpurl;
        String hlsurl;
    }

    /*
     * Listener
     */
    public interface Listener {
        /**
         * Each callback receives the request's int result first; onLiveInfos also carries the page
         * bounds it was given.
         */
        void onCreateUserLive(int result, LiveInfo liveinfo);

        void onStopLive(int result, String liveId);

        void onLiveInfo(int result, LiveInfo liveinfo);

        void onLiveInfos(int result, int beginIndex, int count, List<LiveInfo> liveinfos);

        void onDeleteLive(int result, String liveId);
    }

    /*
     * Get AVDLive
     */
    private static native long nativegetAVDLive();  // for init only

    /*
     * Listener
     */
    public boolean setListener(Listener l) {
        // A null listener tears down through dispose, and any other listener goes through
        // initWithCB; the return value is true in both cases.
        Tlog.d(TAG, "setListener, listener:" + l + ",listener4native="
                + listener4native + ",listenerHandler=" + listenerHandler);

        if (null == l) {
            dispose();
        } else {
            initWithCB(l);
        }

        Tlog.v(TAG, "setListener, out:");
        return true;
    }

    private native long nativeCreateListener(Listener l);

    private native void nativeFreeListener(long nativeL);

    /*
     * API
     */
    public int createUserLive(LiveInfo info) {
        // info.toString() runs before the native call, so a null info throws here.
        Tlog.d(TAG, "createUserLive, info:" + info.toString());
        return nativecreateUserLive(info);
    }

    public int stopLive(String liveId) {
        Tlog.d(TAG, "stopLive, liveId:" + liveId);
        // A null or empty id returns ErrorCode.Err_Invalid_Arg without reaching native code;
        // getLiveInfo and deleteLive apply the same check.
        if (null == liveId || liveId.isEmpty()) {
            Tlog.e(TAG, "stopLive, invalid liveId.");
            return ErrorCode.Err_Invalid_Arg;
        }

        return nativestopLive(liveId);
    }

    public int getLiveInfo(String liveId) {
        Tlog.d(TAG, "getLiveInfo, liveId:" + liveId);
        if (null == liveId || liveId.isEmpty()) {
            Tlog.e(TAG, "getLiveInfo, invalid liveId.");
            return ErrorCode.Err_Invalid_Arg;
        }

        return nativegetLiveInfo(liveId);
    }

    /**
     * Nothing is checked before the native call.
     */
    public int findLiveInfos(int beginIndex, int count, String filter) {
        Tlog.d(TAG, "findLiveInfos, begindex:" + beginIndex + ",ncount:" + count + ",filter:" + filter);

        return nativefindLiveInfos(beginIndex, count, filter);
    }

    public int deleteLive(String liveId) {
        Tlog.d(TAG, "deleteLive, liveId:" + liveId);
        if (null == liveId || liveId.isEmpty()) {
            Tlog.e(TAG, "deleteLive, invalid liveId.");
            return ErrorCode.Err_Invalid_Arg;
        }

        return nativedeleteLive(liveId);
    }

    private native int nativecreateUserLive(LiveInfo info);

    private native int nativestopLive(String liveId);

    private native int nativegetLiveInfo(String liveId);

    private native int nativefindLiveInfos(int beginIndex, int count, String filter);

    private native int nativedeleteLive(String liveId);

    /*
     * Listener Proxy
     */
    private boolean initHandler() {
        // The SDKListener is created once and reused until dispose clears it.
        if (null == listener4native) {
            listener4native = new SDKListener();
        }

        // If a Handler already exists, no thread hop is needed. Otherwise initHandler_main runs
        // through AVDEngine.runOnLoopThreadSync, and the no-argument Handler constructor binds to
        // the Looper of the thread that runs it.
        if (null != listenerHandler) {
            return true;
        }

        AVDEngine.runOnLoopThreadSync(new Runnable() {
            @Override
            public void run() {
                initHandler_main();
            }
        });
        return true;
    }

    private boolean initHandler_main() {
        listenerHandler = new Handler() { // created on the engine loop thread
            @Override
            public void handleMessage(Message msg) {
                Tlog.v(TAG, "handleMessage, msg:"
                        + msg.toString());

                // With no app listener, the message is passed to the base class and goes no
                // further, which is what happens after dispose to messages still in the queue.
                if (null == listener4cb) {
                    super.handleMessage(msg);
                    return;
                }

                switch (msg.what) {
                    case msg_onCreateUserLive: { // onCreateUserLive
                        listener4cb.onCreateUserLive(msg.arg1,
                                (LiveInfo) msg.obj);
                        break;
                    }

                    case msg_onStopLive: { // onStopLive
                        listener4cb.onStopLive(msg.arg1,
                                (String) msg.obj);
                        break;
                    }

                    case msg_onLiveInfo: { // onLiveInfo
                        listener4cb.onLiveInfo(msg.arg1,
                                (LiveInfo) msg.obj);
                        break;
                    }

                    case msg_onLiveInfos: { // onLiveInfos
                        // The page bounds travel in the message's Bundle because arg1 already
                        // holds the result and arg2 is left at 0.
                        listener4cb.onLiveInfos(msg.arg1, msg.getData().getInt("beginIndex"),
                                msg.getData().getInt("count"), (List<LiveInfo>) msg.obj);
                        break;
                    }

                    case msg_onDeleteLive: { // onDeleteLive
                        listener4cb.onDeleteLive(msg.arg1,
                                (String) msg.obj);
                        break;
                    }

                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };

        return true;
    }

    /**
     * Native code may call this proxy from any thread. It only builds Messages, so the app
     * Listener is called only from handleMessage, on the Handler's thread.
     */
    private class SDKListener implements Listener {
        public SDKListener() {
        }

        @Override
        public void onCreateUserLive(int result, LiveInfo liveinfo) {
            if (null == listenerHandler) {
                return;
            }
            // The result goes into arg1 and the payload into obj, which matches the casts in
            // handleMessage; a missing Handler makes the callback a no-op.
            Message msg = Message.obtain(listenerHandler, msg_onCreateUserLive, result, 0, liveinfo);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onStopLive(int result, String liveId) {
            if (null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler, msg_onStopLive, result, 0, liveId);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onLiveInfo(int result, LiveInfo liveinfo) {
            if (null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler, msg_onLiveInfo, result, 0, liveinfo);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onLiveInfos(int result, int beginIndex, int count, List<LiveInfo> liveinfos) {
            if (null == listenerHandler) {
                return;
            }
            // The list itself is not copied; the Handler receives the same reference the native
            // side passed in.
            Message msg = Message.obtain(listenerHandler, msg_onLiveInfos, result, 0, liveinfos);
            msg.getData().putInt("beginIndex", beginIndex);
            msg.getData().putInt("count", count);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onDeleteLive(int result, String liveId) {
            if (null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler, msg_onDeleteLive, result, 0, liveId);
            listenerHandler.sendMessage(msg);
        }

    }

    /**
     * The message codes must stay distinct because handleMessage dispatches with a switch on
     * msg.what, and an unknown code falls to the default branch.
     */
    private static final int msg_onCreateUserLive = 1;
    private static final int msg_onStopLive = 2;
    private static final int msg_onLiveInfo = 3;
    private static final int msg_onLiveInfos = 4;
    private static final int msg_onDeleteLive = 5;
}
