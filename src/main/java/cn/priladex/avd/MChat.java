/*
 * Chat module of a room: it sends public and private text messages and reads message history by
 * passing each call straight to a native method, and it relays incoming messages to an app
 * listener. Incoming messages go from native code into an internal SDKListener. SDKListener wraps
 * each one in an android.os.Message and posts it to a Handler built on the engine's loop thread.
 * That Handler then calls whichever app Listener is stored when it runs. The constructor calls
 * setListener(null) so the native listener and Handler exist before any app listener is given, and
 * dispose frees the native listener.
 */
package cn.priladex.avd;

import android.os.Handler;

import java.util.List;

public class MChat extends Module {
    public static MChat getChat(Room r) {
        return (MChat) r.getModule(Type.chat);
    }

    protected MChat(Room r) {
        super(r, Type.chat, r.nativegetMChat());
        Tlog.d(TAG, "MChat, nativeChat:" + nativeobj);

        // Registers the native relay and Handler up front; while listener4cb stays null, the
        // Handler drops each incoming message until the app sets a listener.
        this.setListener(null);
    }

    @Override
    protected void dispose() {
        // The native listener is freed only if one was created; zeroing the handle afterwards
        // means a later setListener would create a new one while reusing the existing Handler and
        // SDKListener.
        if (0 != nativeListener) {
            nativeFreeListener(nativeListener);
        }
        nativeListener = 0;
        nativeobj = 0;

    }

    /**
     * 设置监听器
     * 
     * @param listener
     *            置空可以设为null
     * @return boolean, true:成功
     */
    public boolean setListener(Listener listener) {
        Tlog.d(TAG, "setListener, listener:" + listener + ",listener4native=" + listener4native + ",listenerHandler=" + listenerHandler);

        // On repeat calls only the app listener is swapped, because the native listener is created
        // just while nativeListener is 0. Replacing or clearing the listener never registers again
        // with native code. Queued messages go to whichever listener is stored when they are
        // handled.
        this.listener4cb = listener;
        if (0 == nativeListener) {
            // initHandler must run first so listener4native is non-null by the time it is handed
            // to nativeCreateListener.
            this.initHandler();
            // create native listener
            nativeListener = nativeCreateListener(listener4native);
            Tlog.d(TAG, "setListener, Create nativelistener:" + nativeListener);
        }

        Tlog.v(TAG, "setListener, out:");
        // Always true; nothing here reports whether nativeCreateListener produced a handle.
        return true;
    }

    public int sendPublicMessage(String message) {
        Tlog.d(TAG, "MChat, sendPublicMessage, message:" + message);
        return nativesendPublicMessage(message);
    }

    public int sendPrivateMessage(String message, String toId) {
        Tlog.d(TAG, "MChat, sendPrivateMessage, message:" + message + ",toId:" + toId);
        return nativesendPrivateMessage(message, toId);
    }

    public List<Message> getPublicHistoryMessage(boolean isReverse, int begIndex, int nCount) {
        Tlog.d(TAG, "MChat, getPublicHistoryMessage, begindex:" + begIndex + ",ncount:" + nCount);
        // Direction and paging arguments are passed through unchanged and unchecked.
        return nativegetPublicHistoryMessage(isReverse, begIndex, nCount);
    }

    public List<Message> getPrivateHistoryMessage(String userId, boolean isReverse, int begIndex, int nCount) {
        Tlog.d(TAG, "MChat, getPrivateHistoryMessage, begindex:" + begIndex + ",ncount:" + nCount);
        return nativegetPrivateHistoryMessage(userId, isReverse, begIndex, nCount);
    }

    /* 文字消息结构 */
    public static class Message {
        private int timestamp; /* 时间戳 */
        private String fromId; /* 用户id */
        private String fromName; /* 用户昵称 */
        private String message; /* 消息内容 */
         /*构造*/
        protected Message(int ts, String fromId, String fromName, String msg) {
            this.timestamp = ts;
            this.fromId = fromId;
            this.fromName = fromName;
            this.message = msg;
        }
         /*时间戳*/
        public int getTimeStamp() {
            return timestamp;
        }
         /*用户id*/
        public String getFromId() {
            return fromId;
        }
         /*用户别名*/
        public String getFromName() {
            return fromName;
        }
         /*消息内容*/
        public String getMessage() {
            return message;
        }
         /*设置消息内容*/
        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            // fromName is left out of this text.
            return "Message: ts=" + timestamp + ",from=" + fromId + ",msg=" + message;
        }
    }
     /**
     * 消息聊天接口
     * 
     * 实现该接口可以监听聊天信息
     */
    public interface Listener {
        /**
         * 公聊消息回调
         * 
         * @param msg
         *          消息通知
         */
        void onPublicMessage(Message msg);
         /**
         * 私聊消息回调
         * 
         * @param msg
         *          消息通知
         */
        void onPrivateMessage(Message msg);
    };
     private static final String TAG = "MChat";
     /**
      * Handle of the registered native listener; 0 means none, which is the value setListener and
      * dispose test.
      */
     private long nativeListener = 0;
    /**
     * App listener, read by the Handler at dispatch time rather than when a message is posted; may
     * be null.
     */
    private Listener listener4cb = null;
    /**
     * Built once on the loop thread; SDKListener drops callbacks while it is still null.
     */
    private Handler listenerHandler = null;
    private SDKListener listener4native = null;
     /**
      * These what codes are shared by SDKListener when posting and the Handler when dispatching,
      * so both sides must use the same values.
      */
     private static final int msg_onPublicMessage = 1;/*公聊消息*/
    private static final int msg_onPrivateMessage = 2;/*私聊消息*/
     private native long nativeCreateListener(Listener listener);
    private native void nativeFreeListener(long listener_ptr);
    private native int nativesendPublicMessage(String message);/*发送公共消息*/
    private native int nativesendPrivateMessage(String message, String toId);/*发送私人消息*/
    private native List<Message> nativegetPublicHistoryMessage(boolean reverse, int first, int count);
    private native List<Message> nativegetPrivateHistoryMessage(String userId, boolean reverse, int first, int count);
     /**
      * Idempotent: it creates the SDKListener and the Handler only when each is missing, and it
      * always returns true.
      */
     private boolean initHandler() {
        if (null == listener4native) {
            listener4native = new SDKListener();
        }

        if (null != listenerHandler) {
            return true;
        }

        // the handler is created on the loop thread
        AVDEngine.runOnLoopThreadSync(new Runnable() {
            public void run() {
                initHandler_main();
            }
        });

        return true;
    }
     private boolean initHandler_main() {
        listenerHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                Tlog.v(TAG, "handleMessage, msg:" + msg.toString());
                // With no app listener set, the message is discarded.
                if (null == listener4cb) {
                    super.handleMessage(msg);
                    return;
                }

                switch (msg.what) {
                    case msg_onPublicMessage:
                        // msg.obj carries the MChat.Message that SDKListener posted with this what
                        // code.
                        listener4cb.onPublicMessage((Message) (msg.obj));
                        break;
                    case msg_onPrivateMessage:
                        listener4cb.onPrivateMessage((Message) (msg.obj));
                        break;
                    default:
                        break;

                }

                super.handleMessage(msg);
            }
        };
        return true;
    }
     /**
      * Native callbacks land here through nativeCreateListener. Each one is forwarded to
      * listenerHandler instead of calling the app listener directly, so app code runs on the loop
      * thread.
      */
     private class SDKListener implements Listener {
        public SDKListener() {
        }

        @Override
        public void onPublicMessage(Message msg) {
            if (null == listenerHandler) {
                return;
            }

            // Passing the handler to obtain makes it the target; what selects the callback and obj
            // holds the chat message.
            android.os.Message notify = android.os.Message.obtain(listenerHandler, msg_onPublicMessage, msg);
            listenerHandler.sendMessage(notify);
        }
         @Override
        public void onPrivateMessage(Message msg) {
            if (null == listenerHandler) {
                return;
            }

            android.os.Message notify = android.os.Message.obtain(listenerHandler, msg_onPrivateMessage, msg);
            listenerHandler.sendMessage(notify);
        }
    };
}
