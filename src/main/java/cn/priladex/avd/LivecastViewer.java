/*
 * Provides the viewer side of a room on top of Livecast. It adds watching a stream, requesting a
 * dialogue, and a second listener for dialogue results and RTMP play and stop events. Instances
 * are shared by room id through Livecast's rooms list. The initHandler override here creates the
 * handler that both this class's events and the base class's events are posted to.
 */
package cn.priladex.avd;

import android.os.Message;

/**
 * 互动观看端
 */
public class LivecastViewer extends Livecast {

    public interface Listener{
        void onDialogueResult( int reason);
        void onRtmpPlay(String rtmpPlay);
        void onRtmpStop();
    }

    /**
     * Registers with native code the listener handle created by Livecast.setListener, so
     * setListener should be called first; before that call nativeListener is 0.
     */
    public int setListener2(Listener listener){
        Tlog.i(TAG, "setListener2, nativeListener:" + nativeListener + ",listener:"
                + listener);

        listener4cb2 = listener;
        return nativeviewersetListener2(nativeListener);
    }

    public int setBroadcasterId( String broadcasterId){
        Tlog.i(TAG, "setBroadcasterId, broadcasterId=" + broadcasterId );
        return nativesetBroadcasterId(broadcasterId);
    }

    public int watchRoom(String playUrl, VideoRenderer render) {
        Tlog.i(TAG, "watchRoom, playUrl=" + playUrl+",render="+render );
        mPlayUrl =playUrl;
        // render must be non-null, because its native handle is read directly. The renderer is
        // kept so that dialogue can log it.
        mRender = render;
        return nativewatchRoom(playUrl, mRender.nativeRender());
    }

    public int dialogue() {
        Tlog.i(TAG, "dialogue, render=" + mRender );
        return nativedialogue();
    }

    protected String mPlayUrl;
    protected VideoRenderer mRender;

    protected LivecastViewer(String roomId){
        super(roomId,false);
    }

    /**
     * Returns the room already listed for this id; otherwise it builds a viewer and adds it to the
     * list. If native creation fails, the constructor's exception makes this return null.
     */
    public static LivecastViewer obtain(String roomId){
        Tlog.i(TAG, "obtain, roomId:" + roomId);
        Livecast room = Livecast.obtain(roomId);
        if (null == room) {
            try {
                room = new LivecastViewer(roomId);
            } catch (Exception e) {
                return null;
            }
            synchronized (rooms) {
                rooms.add(room);
            }
        }
        return (LivecastViewer) room;
    }

    /**
     * 销毁对象.
     */
    @Override
    protected void dispose() {
        // The viewer listener is detached natively and its callback dropped before the base
        // dispose frees the native listener and the room.
        nativeviewersetListener2(0);
        listener4cb2 = null;
        super.dispose();
    }
    //-----------------消息和回调-----------------------------------------
    private static final String TAG = "LivecastViewer";

    protected class ViewerListenerHandler extends Livecast.ListenerHandler {
        @Override
        public void handleMessage(Message msg) {
            Tlog.v(TAG, "handleMessage, msg:" + msg.toString());

            // Without a viewer listener, the message still goes to the base handler, so status
            // events can still reach listener4cb.
            if (null == listener4cb2) {
                super.handleMessage(msg);
                return;
            }

            switch (msg.what) {
                case msg_onDialogueResult:
                    listener4cb2.onDialogueResult(msg.arg1);
                    break;
                case msg_onRtmpPlay:
                    listener4cb2.onRtmpPlay((String) msg.obj);
                    break;
                case msg_onRtmpStop:
                    listener4cb2.onRtmpStop();
                    break;
            }
            super.handleMessage(msg);
        }
    }

    //------------------接口实现-----------------------------------------
    protected Listener listener4cb2 = null;



    @Override
    protected boolean initHandler(){
        super.initHandler();
        if(null != listenerHandler){
            return true;
        }

        // The handler is built on the engine loop thread. A no-argument Handler binds to that
        // thread's Looper, so every callback runs there.
        AVDEngine.runOnLoopThreadSync(new Runnable() {
            @Override
            public void run() {
                initHandler_main();
            }
        });
        return true;
    }

    private boolean initHandler_main(){
        listenerHandler = new LivecastViewer.ViewerListenerHandler();
        return true;
    }
}
