/*
 * Screen-sharing module of a room: it subscribes to and unsubscribes from shared desktops, lists
 * published and subscribed screens, and binds video renderers to screen streams, mostly by passing
 * calls to native methods. Each renderer is also recorded in the room's getLocalCameraSwith()
 * registry under its device id, so it can be found and removed again when detaching. Native events
 * enter an internal SDKListener, which packs each one into an android.os.Message: a status goes as
 * an ordinal in arg1, data fields go in a Bundle, and the rest go in obj and arg1. The message is
 * posted to a Handler built on the engine's loop thread. There it is unpacked and passed to the
 * app Listener stored at that moment. The constructor calls setListener(null) so the native
 * listener exists from the start.
 */
package cn.priladex.avd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.List;

public class MScreen extends Module {
    public static class ScreenWindow extends VideoDevice {
        protected ScreenWindow(String id, String userId, int index, String name, Device.DeviceStatus status, int width, int height) {
            // Parameters arrive as id, userId, index, name, but are handed on in the order id,
            // name, index, userId.
            super(id, name, index, userId, status, width, height);
        }

        @Override
        public String toString() {
            return "Screen:" + super.toString();
        }
    };

    public static MScreen getScreen(Room r) {
        return (MScreen) r.getModule(Type.screen);
    }

    /**
     * 房间桌面模块监听器接口类
     * 
     * 实现了此接口可以接收桌面事件
     */
    public interface Listener {
        /**
         * 订阅桌面结果回调
         * 
         * @param code
         *            0表示成功，其它表示失败
         * @param deviceId
         *            桌面Id
         */
        void onSubscribeResult(int code, String deviceId);

        /**
         * 取消订阅桌面回调
         * 
         * @param code
         *            0表示成功，其它表示失败
         * @param deviceId
         *            屏幕deviceId
         */
        void onUnsubscribeResult(int code, String deviceId);

        /**
         * 桌面状态通知回调
         * 
         * @param status
         *            设备状态:开、关、阻塞、无效
         * @param deviceId
         *            要操作的桌面deviceId
         */
        void onScreenStatusNotify(Device.DeviceStatus status, String deviceId);

        /**
         * 桌面数据回调
         * 
         * @param size
         *            数据大小
         * @param data
         *            数据
         * @param deviceId
         *            桌面deviceId
         */
        void onScreenDataNotify(int size, String data, String deviceId);

        /**
         * 新增桌面回调
         * 
         * @param screen
         *            桌面数据
         */
        void onPublishScreenNotify(ScreenWindow screen);

        /**
         * 桌面移除回调
         * 
         * @param screen
         *            桌面数据
         */
        void onUnpublishScreenNotify(ScreenWindow screen);
    }

    protected MScreen(Room r) {
        super(r, Type.screen, r.nativegetMScreen());
        Tlog.d(TAG, "MScreen, nativeScreen:" + nativeobj);

        // Registers the native relay and Handler immediately; events arriving while no app
        // listener is set are dropped in the Handler.
        this.setListener(null);
    }

    @Override
    protected void dispose() {
        // Frees the native listener only if one exists; the zeroed handle lets a later setListener
        // create a new one, reusing the current Handler and SDKListener.
        if (0 != nativeListener) {
            nativeFreeListener(nativeListener);
        }
        nativeListener = 0;
        nativeobj = 0;

    }

    /**
     * 设置监听器
     * 
     * @param l
     *            置空可以设为null
     * @return boolean, true:成功
     */
    public boolean setListener(Listener l) {
        Tlog.d(TAG, "setListener, listener:" + l + ",listener4native=" + listener4native + ",listenerHandler="
                + listenerHandler);

        // Repeat calls only replace the app listener; the native listener is created once, while
        // nativeListener is 0, and queued events reach whichever listener is stored when they are
        // handled.
        this.listener4cb = l;
        if (0 == nativeListener) {
            this.initHandler();
            // create native listener
            nativeListener = nativeCreateListener(listener4native);
            Tlog.d(TAG, "setListener, Create nativelistener:" + nativeListener);
        }

        // Always true, whether or not nativeCreateListener returned a non-zero handle.
        return true;
    }

    /**
     * 订阅共享桌面
     * 
     * @param deviceId
     *            桌面ID
     * @return int, 返回码0成功，其它失败
     */
    public int subscribe(String deviceId) {
        Tlog.d(TAG, "MScreen, subscribe DeviceId:" + deviceId);

        return nativesubscribe(deviceId);
    }

    /**
     * 取消订阅共享桌面
     * 
     * @param deviceId
     *            桌面ID
     * @return int, 返回码0成功，其它失败
     */
    public int unsubscribe(String deviceId) {
        Tlog.d(TAG, "MScreen, unsubscribe deviceId:" + deviceId);

        return nativeunsubscribe(deviceId);
    }

    /**
     * 查询当前共享的桌面
     * 
     * @return ScreenWindow 共享桌面流对象的集合
     */
    public List<ScreenWindow> getPublishedScreens() {
        List<ScreenWindow> ws = nativegetPublishedScreens();
        // A null native result is logged as a count of 0 but is returned to the caller as null,
        // not replaced by an empty list.
        Tlog.v(TAG, "getPublishedScreens, count:" + (null == ws ? 0 : ws.size()));
        return ws;
    }

    /**
     * 查询已订阅桌面流
     * 
     * @return ScreenWindow 订阅桌面流对象的集合
     */
    public List<ScreenWindow> getSubscribedScreens() {
        List<ScreenWindow> ws = nativegetSubscribedScreens();
        Tlog.v(TAG, "getSubscribeScreens, count:" + (null == ws ? 0 : ws.size()));
        return ws;
    }

    /**
     * 判断共享桌面是否订阅绘制
     * 
     * @param windowId
     *            共享桌面ID
     * @return 是否已绘制
     */
    public boolean isScreenSubscribed(String windowId) {
        return nativeisScreenSubscribed(windowId);
    }

    /**
     * 绑定桌面流绘制区域
     * 
     * @param deviceId
     *            要操作的屏幕窗口ID
     * @param render
     *            待绑定视频绘制窗口
     * @return int, 返回码,0成功，其它失败
     */
    public int attachRender(String deviceId, VideoRenderer render) {
        // A null render is rejected before any registry or native call is made.
        if (null == render) {
            Tlog.e(TAG, "attachRender, invalid render");
            return ErrorCode.Err_Invalid_Arg;
        }
        Tlog.d(TAG, "MScreen, attachRender deviceId:" + deviceId + ",render:" + render);

        // Tagging the renderer with deviceId lets detachRender(String) find it later in the room's
        // registry by that id.
        render.setVideoId(deviceId);
        // The renderer is registered with the room before the native attach, and this registration
        // is kept even if nativeattachRender returns an error code.
        getRoom().getLocalCameraSwith().addRender(render);
        return nativeattachRender(deviceId, render.nativeRender());
    }

    /**
     * 解绑桌面流绘制区域
     * 
     * @param deviceId
     *            屏幕窗口ID
     * @return int, 返回码,0成功，其它失败
     */
    public int detachRender(String deviceId) {
        Tlog.d(TAG, "MScreen, detachRender deviceId:" + deviceId);

        // Removes the renderer bound to deviceId from the room's registry. If none was registered,
        // Err_Not_Found is returned and native code is not called.
        VideoRenderer renderer = getRoom().getLocalCameraSwith().removeRender(deviceId);
        if (null == renderer) {
            return ErrorCode.Err_Not_Found;
        }
        // The native detach goes by the renderer's native handle, not by deviceId.
        return nativedetachRender2(renderer.nativeRender());
    }

    /**
     * 解绑桌面流绘制区域
     * 
     * @param render
     *            视频绘制窗口
     * @return int, 返回码,0成功，其它失败
     */
    public int detachRender(VideoRenderer render) {
        if (null == render) {
            Tlog.e(TAG, "detachRender, invalid render");
            return ErrorCode.Err_Invalid_Arg;
        }
        Tlog.d(TAG, "MScreen, detachRender render:" + render);

        // Unlike the deviceId overload, the native detach runs here even if the render was not in
        // the room's registry.
        getRoom().getLocalCameraSwith().removeRender(render);
        return nativedetachRender2(render.nativeRender());
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // below is a private fields
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private static final String TAG = "MScreen";
    /**
     * Handle of the registered native listener; 0 means none, as tested by setListener and
     * dispose.
     */
    private long nativeListener = 0;
    /**
     * App listener, read when the Handler dispatches; may be null.
     */
    private Listener listener4cb = null;
    private Handler listenerHandler = null;
    private SDKListener listener4native = null;

    /**
     * what codes written by SDKListener and read back by the Handler; both sides must agree on
     * each value.
     */
    private static final int msg_onScreenStatusNotify = 1;
    private static final int msg_onScreenDataNotify = 2;
    private static final int msg_onPublishScreenNotify = 3;
    private static final int msg_onUnpublishScreenNotify = 5;
    private static final int msg_onSubscribeResult = 6;
    private static final int msg_onUnsubscribeResult = 7;

    private native long nativeCreateListener(Listener listener);

    private native void nativeFreeListener(long listener_ptr);

    private native int nativesubscribe(String deviceId);

    private native int nativeunsubscribe(String deviceId);

    private native List<ScreenWindow> nativegetPublishedScreens();

    private native List<ScreenWindow> nativegetSubscribedScreens();

    private native boolean nativeisScreenSubscribed(String deviceId);

    private native int nativeattachRender(String deviceId, long render);

    private native int nativedetachRender1(String deviceId);

    private native int nativedetachRender2(long render);

    /**
     * Idempotent: it creates the SDKListener and Handler only when missing, and always returns
     * true.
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
            public void handleMessage(Message msg) {
                Tlog.v(TAG, "handleMessage, msg:" + msg.toString());
                // With no app listener the event is dropped, and for an unpublish this also skips
                // the automatic renderer detach below.
                if (null == listener4cb) {
                    super.handleMessage(msg);
                    return;
                }

                switch (msg.what) {
                case msg_onScreenStatusNotify:
                    // Status travels as its ordinal in arg1 and is rebuilt with values(), so
                    // posting and reading depend on the same DeviceStatus constant order; for
                    // example, ordinal 1 maps back to the second constant.
                    listener4cb.onScreenStatusNotify(Device.DeviceStatus.values()[msg.arg1], (String) msg.obj);
                    break;
                case msg_onScreenDataNotify:
                    // Reads the Bundle filled by obtainMessage: "level" holds the size,
                    // "description" the data text and "fromId" the deviceId, so these keys must
                    // match those written there.
                    listener4cb.onScreenDataNotify(msg.getData().getInt("level"),
                            msg.getData().getString("description"),
                            msg.getData().getString("fromId"));
                    break;
                case msg_onPublishScreenNotify:
                    listener4cb.onPublishScreenNotify((ScreenWindow) (msg.obj));
                    break;
                case msg_onUnpublishScreenNotify:
                    ScreenWindow window = (ScreenWindow) (msg.obj);
                    // A null window is skipped entirely, so neither the detach nor the listener
                    // call happens.
                    if (null == window) {
                        break;
                    }

                    // Unbinds any renderer for the removed screen before the app is told. The
                    // return value is ignored, for example Err_Not_Found when nothing was
                    // attached.
                    detachRender(window.getId());
                    listener4cb.onUnpublishScreenNotify(window);
                    break;
                case msg_onSubscribeResult:
                    // arg1 holds the result code (0 means success) and obj holds the deviceId.
                    listener4cb.onSubscribeResult(msg.arg1, (String) (msg.obj));
                    break;
                case msg_onUnsubscribeResult:
                    listener4cb.onUnsubscribeResult(msg.arg1, (String) (msg.obj));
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
     * Receives native screen callbacks through nativeCreateListener and reposts each one to
     * listenerHandler, so app callbacks and the renderer detach run on the loop thread.
     */
    private class SDKListener implements Listener {
        public SDKListener() {
        }

        @Override
        public void onScreenStatusNotify(Device.DeviceStatus status, String deviceId) {
            // Callbacks that arrive before the Handler exists are dropped.
            if (null == listenerHandler) {
                return;
            }

            // The enum is sent as its ordinal in arg1 because Message arguments are ints; arg2 is
            // unused and set to 0.
            Message notify = Message.obtain(listenerHandler, msg_onScreenStatusNotify, status.ordinal(), 0, deviceId);
            listenerHandler.sendMessage(notify);
        }

        @Override
        public void onScreenDataNotify(int size, String data, String deviceId) {
            if (null == listenerHandler) {
                return;
            }

            // Three values do not fit the arg1, arg2 and obj slots together, so obtainMessage puts
            // them in a Bundle.
            Message notify = obtainMessage(msg_onScreenDataNotify, size, data, deviceId);
            listenerHandler.sendMessage(notify);
        }

        @Override
        public void onPublishScreenNotify(ScreenWindow screen) {
            if (null == listenerHandler) {
                return;
            }

            Message notify = Message.obtain(listenerHandler, msg_onPublishScreenNotify, screen);
            listenerHandler.sendMessage(notify);
        }

        @Override
        public void onUnpublishScreenNotify(ScreenWindow screen) {
            if (null == listenerHandler) {
                return;
            }

            Message notify = Message.obtain(listenerHandler, msg_onUnpublishScreenNotify, screen);
            listenerHandler.sendMessage(notify);
        }

        @Override
        public void onSubscribeResult(int reason, String screenId) {
            if (null == listenerHandler) {
                return;
            }

            // The result code goes in arg1 and the screen id in obj, which is how the Handler
            // reads them back.
            Message notify = Message.obtain(listenerHandler, msg_onSubscribeResult, reason, 0, screenId);
            listenerHandler.sendMessage(notify);
        }

        @Override
        public void onUnsubscribeResult(int reason, String screenId) {
            if (null == listenerHandler) {
                return;
            }

            Message notify = Message.obtain(listenerHandler, msg_onUnsubscribeResult, reason, 0, screenId);
            listenerHandler.sendMessage(notify);
        }
    };

    /**
     * Builds a Message targeted at listenerHandler with the given what and a Bundle holding size,
     * data and deviceId under "level", "description" and "fromId". Its only caller is SDKListener,
     * which first checks that the Handler is non-null.
     */
    private Message obtainMessage(int msgwhat, int size, String data, String deviceId) {
        Message msg = Message.obtain(listenerHandler);
        msg.what = msgwhat;

        Bundle b = new Bundle();
        b.putInt("level", size);
        b.putString("description", data);
        b.putString("fromId", deviceId);

        msg.setData(b);
        return msg;
    }
}
