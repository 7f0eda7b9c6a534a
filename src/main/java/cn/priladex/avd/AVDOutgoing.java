/*
 * Wraps a native outgoing-user service behind a lazily built singleton. The create, destroy and
 * list requests log their arguments and return the native int code right away, while results
 * arrive later through SDKListener, which native code holds. SDKListener turns each callback into
 * a Message for listenerHandler, which runs on the engine loop thread and forwards it to the app
 * Listener stored in listener4cb. setListener switches between two states: a non-null listener
 * builds the proxy, the handler and the native listener, and null tears them down so later
 * callbacks are dropped.
 */
package cn.priladex.avd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.List;

/**
 * Singleton over the native AVDOutgoing object. It uses the same listener-proxy pattern as
 * AVDLive, so results arrive on the engine loop thread.
 */
public class AVDOutgoing {
    private static final String TAG = "AVDOutgoing";

    // singleton, private constructor
    private AVDOutgoing() {
        // This runs once, on the first instance() call. If the native getter returns 0, the
        // exception fails class initialization, and later instance() calls then fail with an error
        // instead of retrying.
        nativeobj = nativegetAVDOutgoing();
        if (0 == nativeobj) {
            throw new RuntimeException("Failed to Create AVDOutgoing!");
        }
    }

    /**
     * JVM class initialization builds INSTANCE lazily and thread-safely, so no locking is needed.
     */
    private static class SingletonHolder {
        static final AVDOutgoing INSTANCE = new AVDOutgoing();
    }

    public static AVDOutgoing instance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Set only by the constructor, which rejects 0, so every live instance holds a non-zero value
     * here.
     */
    private long nativeobj = 0; // pointer to native AVDOutgoing obj
    /**
     * Zero means no native listener exists. initWithCB builds one only while this is 0, and
     * dispose resets it to 0.
     */
    private long nativeListener = 0; // pointer to native Listener obj
    private Listener listener4cb = null;
    private Handler listenerHandler = null;
    private SDKListener listener4native = null;

    /**
     * The native listener is created once per lifetime. Later calls only replace the app callback.
     */
    protected void initWithCB(Listener l) {
        listener4cb = l;

        // initHandler must come first because it creates listener4native, which is then handed to
        // nativeCreateListener.
        if (0 == nativeListener) {
            initHandler();
            nativeListener = nativeCreateListener(listener4native);
            Tlog.d(TAG, "initWithCB, Create nativelistener:"
                    + nativeListener);
        }
    }

    /**
     * Queued messages after this are dropped in handleMessage because listener4cb is null.
     */
    protected void dispose() {
        // Resetting to 0 after freeing lets a later setListener call with a non-null listener
        // rebuild the native side.
        if (0 != nativeListener) {
            nativeFreeListener(nativeListener);
            nativeListener = 0;
        }
        listener4cb = null;
        // Once this is null, every SDKListener method returns before sending, so callbacks that
        // native code delivers after dispose are discarded.
        listenerHandler = null;
        listener4native = null;
    }

    /*
     * Listener
     */
    public interface Listener {
        void onCreateOutgoingUser(int result, String roomId, String userId, String userAddress);

        void onDestoryOutgoingUser(int result, String roomId, String userId, String userAddress);

        void onGetOutgoingUsers(int result, String roomId, List<User> users);
    }

    /*
     * Listener
     */
    public boolean setListener(Listener l) {
        Tlog.d(TAG, "setListener, listener:" + l + ",listener4native="
                + listener4native + ",listenerHandler=" + listenerHandler);

        // null is the only path that tears things down. Both branches return true.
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
     * Get AVDOutgoing
     */
    private static native long nativegetAVDOutgoing(); // for init only

    /**
     * user must not be null, since getUserId() is called to build the log line. loginPassword is
     * passed on but not logged.
     */
    public int createOutgoingUser(String roomId, User user, String userAddress, String loginName, String loginPassword) {
        Tlog.i(TAG, "createOutgoingUser, roomId:" + roomId + ",userid=" +
                user.getUserId() + ",user_address=" + userAddress + ",loginName=" + loginName);
        return nativecreateOutgoingUser(roomId, user, userAddress, loginName, loginPassword);
    }

    public int destoryOutgoingUser(String roomId, String userId, String userAddress) {
        Tlog.i(TAG, "destoryOutgoingUser, roomId:" + roomId + ",userid=" +
                userId + ",user_address=" + userAddress);
        return nativedestoryOutgoingUser(roomId, userId, userAddress);
    }

    public int getOutgoingUsers(String roomId) {
        Tlog.i(TAG, "getOutgoingUsers, roomId:" + roomId);
        return nativegetOutgoingUsers(roomId);
    }

    private native int nativecreateOutgoingUser(String roomId, User user, String userAddress, String loginName, String loginPassword);

    private native int nativedestoryOutgoingUser(String roomId, String userId, String userAddress);

    private native int nativegetOutgoingUsers(String roomId);

    /*
     * Listener Proxy
     */
    private boolean initHandler() {
        // The proxy object is reused across initWithCB calls until dispose clears it.
        if (null == listener4native) {
            listener4native = new SDKListener();
        }

        // The Handler is built only once. It survives later initWithCB calls but not dispose().
        if (null != listenerHandler) {
            return true;
        }

        // Synchronous so listenerHandler exists before the native listener can fire.
        AVDEngine.runOnLoopThreadSync(new Runnable() {
            @Override
            public void run() {
                initHandler_main();
            }
        });
        return true;
    }

    private boolean initHandler_main() {
        // A Handler built with no arguments binds to the Looper of the creating thread, and
        // runOnLoopThreadSync makes that the engine loop thread.
        listenerHandler = new Handler() { // created on the engine loop thread
            @Override
            public void handleMessage(Message msg) {
                Tlog.v(TAG, "handleMessage, msg:"
                        + msg.toString());

                // This catches messages still queued when dispose() or setListener(null) ran.
                if (null == listener4cb) {
                    super.handleMessage(msg);
                    return;
                }

                switch (msg.what) {

                    // Result and strings travel in a Bundle because there are three strings and
                    // only one obj slot.
                    case msg_onCreateOutgoingUser: { // onCreateOutgoingUser
                        listener4cb.onCreateOutgoingUser
                                (msg.getData().getInt("result"),
                                        msg.getData().getString("roomId"),
                                        msg.getData().getString("userId"),
                                        msg.getData().getString("userAddress"));
                        break;
                    }

                    case msg_onDestoryOutgoingUser: { // onDestoryOutgoingUser
                        listener4cb.onDestoryOutgoingUser
                                (msg.getData().getInt("result"),
                                        msg.getData().getString("roomId"),
                                        msg.getData().getString("userId"),
                                        msg.getData().getString("userAddress"));
                        break;
                    }

                    case msg_onGetOutgoingUsers: { // onGetOutgoingUsers
                        // Unlike the two cases above, the result comes from arg1 and the users
                        // from obj, with only roomId in the Bundle. This matches how
                        // SDKListener.onGetOutgoingUsers packs the message.
                        listener4cb.onGetOutgoingUsers(msg.arg1, msg.getData().getString("roomId"), (List<User> ) msg.obj);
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

    private class SDKListener implements Listener {
        public SDKListener() {
        }

        @Override
        public void onCreateOutgoingUser(int result, String roomId, String userId, String userAddress) {
            // This is null after dispose, and the check stops the message from being built at all.
            if (null == listenerHandler) {
                return;
            }
            // obtainMessage1 stores result in the Bundle under "result", so arg1 stays 0 for this
            // message.
            Message msg = obtainMessage1(msg_onCreateOutgoingUser, result, roomId, userId, userAddress);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onDestoryOutgoingUser(int result, String roomId, String userId, String userAddress) {
            if (null == listenerHandler) {
                return;
            }
            Message msg = obtainMessage1(msg_onDestoryOutgoingUser, result, roomId, userId, userAddress);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onGetOutgoingUsers(int result, String roomId, List<User> users) {
            if (null == listenerHandler) {
                return;
            }
            // The users list reference is queued as obj and read on the loop thread, so it should
            // not be changed after the callback returns.
            Message msg = Message.obtain(listenerHandler, msg_onGetOutgoingUsers, result, 0, users);
            msg.getData().putString("roomId", roomId);
            listenerHandler.sendMessage(msg);
        }

    }

    /**
     * Packs four values into a Bundle under keys that must match the getData() reads in
     * handleMessage.
     */
    private Message obtainMessage1(int what, int arg1, String roomId, String userId, String userAddress) {
        // Only SDKListener calls this, after its null check, so listenerHandler is non-null here.
        // arg1 and obj are left unset.
        Message msg = Message.obtain(listenerHandler);
        msg.what = what;

        Bundle data = new Bundle();
        data.putInt("result", arg1);
        data.putString("roomId", roomId);
        data.putString("userId", userId);
        data.putString("userAddress", userAddress);
        msg.setData(data);

        return msg;
    }

    /**
     * These codes only need to be unique within this Handler. Changing one means updating both the
     * switch cases and the SDKListener senders.
     */
    private static final int msg_onCreateOutgoingUser = 1;
    private static final int msg_onDestoryOutgoingUser = 2;
    private static final int msg_onGetOutgoingUsers = 3;
}
