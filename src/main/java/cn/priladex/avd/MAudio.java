/*
 * Controls audio for one Room and is fetched through Room.getModule as the audio module, backed by
 * the native handle from nativegetMAudio. Local microphone, mute and level-monitor calls forward
 * to native methods, while routing, hands-free and speaker volume go to the AudioRoute singleton.
 * Native events reach an SDKListener. Status and result events are packed into Messages for a
 * Handler created on the AVDEngine loop thread and then delivered to the user's Listener. Mixer
 * audio data is passed straight to the MixerDataListener on the calling thread. The constructor
 * creates the native listener at once, and dispose frees it.
 */
package cn.priladex.avd;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 音频管理器.
 * 音频管理器提供管理用户自己音频采集和播放的功能
 */

public class MAudio extends Module {

    /**
     * 音频管理持听接口.
     */
    public interface Listener  {
        /**
         * 麦克风状态变化通知.
         *
         * @remark MAudio支持多设备管理. 建议开发人员要重视本回调, 以便获取当前麦克风状态和具备麦克风设备信息.
         *         默认情况下本回调是静默的(既没有注册本回调), MAudio会自动的选择最合适的麦克风设备进行采集和发布.
         *
         * @param status   DS_Opend   表示找到一个麦克风设备, 并处于已打开状态；此时不能再设置新的录制设备.
         *                 DS_Closed  表示当前麦克风处于关闭状态；此时可以设置新的录制设备.
         *                            若正在录制, 则停止录制并进入关闭状态.
         *                 DS_Nonexist 表示当前没有麦克风存在, 并标识设备已处于关闭状态.
         *                             可以设置新的录制设备, 设置之后进入关闭状态.
         *                             若正在录制, 则停止录制,释放资源并进入不存在状态.
         * @param deviceId 相关设备id.
         */
        void onMicrophoneStatusNotify(Device.DeviceStatus status, String deviceId);

        /**
         * 音频电平监听通知.
         *
         * @param info 通知信息.
         */
        void onAudioLevelMonitorNotify(AudioInfo info);

        /**
         * 异步操作打开麦克风结果.
         *
         * @param reason IRC_OK表示成功，其他表示错误代码
         */
        void onOpenMicrophoneResult(int reason);

        /**
         * 异步操作关闭麦克风结果.
         *
         * @param reason IRC_OK表示成功，其他表示错误代码
         */
        void onCloseMicrophoneResult(int reason);
    };

    /**
     * 获取音频管理器.
     *
     * @param room 房间对象
     * @return 麦克风管理对象 MAudio
     */
    static public MAudio getAudio(Room room) {
        // The cast succeeds only when the module the room holds under Type.audio is an MAudio.
        return (MAudio)room.getModule(Type.audio);
    }

    //本构方法
    protected MAudio(Room room) {
        super(room, Type.audio, room.nativegetMAudio());
        Tlog.d(TAG, "MAudio, nativeAudio:" + nativeobj);
        // Passing null here still runs setListener's first-call path, so the handler and the
        // native listener exist before any user listener is set.
        setListener(null);
        AudioRoute.instance();
    }
    //析构方法
    @Override
    protected void dispose() {
        Tlog.d(TAG, "dispose, out:");
        // The native listener is freed only if one was created. Both handles are then zeroed, so a
        // repeated dispose frees nothing.
        if (0 != nativeListener) {
            nativeFreeListener(nativeListener);
        }
        nativeListener = 0;
        nativeobj = 0;
        Tlog.v(TAG, "dispose, out:");
    }

    /**
     * 设置MAudio的监听接口.
     *
     * @param listener 监听接口
     * @return true 设置成功 false 设置失败
     */
    public boolean setListener(Listener listener) {
        Tlog.d(TAG, "setListener, listener:" + listener
                + ",listener4native=" + listener4native
                + ",listenerHandler=" + listenerHandler);
        // The native listener is created only once and wraps listener4native, so later calls just
        // replace listener4cb. Passing null keeps events flowing to the handler, which then drops
        // them. The method always returns true.
        listener4cb = listener;
        if (0 == nativeListener) {
            initHandler();
            nativeListener = nativeCreateListener(listener4native);
            Tlog.d(TAG, "setListener, Create nativelistener:" + nativeListener);
        }
        Tlog.v(TAG, "setListener, out:");
        return true;
    }

    /**
     * 打开麦克风,开始采集音频.
     *
     * @remark 调用本接口会操作当前房间的麦克风; 麦克风若关闭,则采集停止; 麦克风打开,则自动发布流.
     *
     * @return IRC_Invalid 表示当前录制正处于其他状态,不能操作, IRC_Pending异步返回打开结果.
     *         其他表示错误代码, 同步返回操作失败
     */
    public int openMicrophone() {
        Tlog.d(TAG, "openMicrophone,");
        // The native return value is passed back unchanged. When it signals a pending operation,
        // the outcome arrives later through onOpenMicrophoneResult on the handler thread.
        int nret = nativeopenMicrophone();
        Tlog.v(TAG, "openMicrophone, out:");
        return nret;
    }

    /**
     * 关闭麦克风, 停止采集以及相关的流.
     *
     * @remark 调用本接口会操作当前房间的麦克风; 麦克风若关闭,则采集停止; 麦克风打开,则自动发布流.
     *
     * @return IRC_Invalid 表示当前录制正处于其他状态,不能操作, IRC_Pending异步返回关闭结果.
     *         其他表示错误代码, 同步返回操作失败
     */
    public int closeMicrophone() {
        Tlog.d(TAG, "closeMicrophone,");
        // As with opening, a pending result is reported later through onCloseMicrophoneResult on
        // the handler thread.
        int nret = nativecloseMicrophone();
        Tlog.v(TAG, "closeMicrophone, out:");
        return nret;
    }

    /**
     * 获取麦克风状态.
     *
     * @return 麦克风的状态
     */
    public Device.DeviceStatus getMicrophoneStatus() {
        return nativegetMicrophoneStatus();
    }

    /**
     * 是否已经打开麦克风.
     * @return true 表示已经打开麦克风, false 表示没有打开麦克风(还未发布流).
     */
    public boolean isOpenMicrophone(){
        // This relies on the declaration order of Device.DeviceStatus. published and every status
        // declared after it count as open, and every status declared before it counts as not open.
        return getMicrophoneStatus().ordinal()>= Device.DeviceStatus.published.ordinal();
    }

    /**
     * 是否自动扬声路由.
     *
     * @return true 表示自动， false表示非自动
     */
    public boolean isAutoRoute(){
        // Routing, hands-free and volume state live in the AudioRoute singleton, not in this
        // module, so every MAudio reads and changes the same settings.
        return AudioRoute.instance().isAutoRoute();
    }

    /**
     * 设置是否自动扬声路由.
     *
     * @param isAuto 是否自动
     */
    public  void setAutoRoute(boolean isAuto){
        AudioRoute.instance().setAutoRoute(isAuto);
    }

    /**
     * 是否免提.
     *
     * @return true 表示免提， false表示非免提
     */
    public boolean isHandFree(){
        return AudioRoute.instance().isHandFree();
    }

    /**
     * 设置是否免提.
     *
     * @param isHandFree 是否免提
     */
    public void setHandFree(boolean isHandFree){
        AudioRoute.instance().setHandFree(isHandFree);
    }


    /**
     * 麦克风静音.
     */
    public int muteMicrophone() {
        Tlog.d(TAG, "muteMicrophone,");
        return nativemuteMicrophone();
    }
    /**
     * 麦克风取消静音.
     */
    public int unmuteMicrophone() {
        Tlog.d(TAG, "unmuteMicrophone,");
        return nativeunmuteMicrophone();
    }
    /**
     * 是否是静音状态.
     *
     */
    public  boolean ismuteMicrophone(){
        return nativeismuteMicrophone();
    }
    /**
     * 扬声器静音.
     */
    public int muteSpeaker(){
        Tlog.d(TAG, "muteSpeaker,");
        return nativemuteSpeaker();
    }
    /**
     * 扬声器取消静音.
     */
    public int unmuteSpeaker(){
        Tlog.d(TAG, "unmuteSpeaker,");
        return nativeunmuteSpeaker();
    }
    /**
     * 是否是扬声器静音状态.
     *
     */
    public  boolean ismuteSpeaker(){
        return nativeismuteSpeaker();
    }


    /**
     * 获取指定的远端用户的麦克风状态.
     *
     * @remark 指定用户的麦克风状态的获取/操作需要开发人员具备管理员权限(modo_super,modo_appuser).
     *         当前仅当本地用户的麦克风状态为打开(DS_Published)时, 获取的远端麦克风状态才正常. 否则,
     *         获取的远端麦克风状态为DS_UnPublished.
     *
     * @param userId 用户id
     * @return DS_UnPublished 表示该用户未打开麦克风;
     *         DS_Published 表示该用户的麦克风打开;
     *         DS_Operated 表示该用户有麦克风打开,但当前已处于操作状态,不能操作;
     *         DS_Disabled 表示没有权限或者该用户麦克风无效
     */
    public Device.DeviceStatus getRemoteMicrophoneStatus(String userId) {
        return nativegetRemoteMicrophoneStatus(userId);
    }

    /**
     * 指定打开远端用户的麦克风.
     *
     * @remark 本接口用于将远端用户的麦克风状态设置为打开建议开发人员进行操作后结果的异步通知,
     *         以便获取操后的结果, 不要依赖本接口的返回值.
     *
     * @param userId 用户id
     * @return IRC_OK 表示操作成功,不表示返回实际操作结果,建议开发人员进行操作后结果的异步通知;
     *         IRC_Invalid 表示操作接口不合法,或者userId无效;
     *         IRC_InvalidState 表示当前已经处于指定的状态;
     *         IRC_Wait 表示正在操作中,请耐心等待,
     *         IRC_Forbid 表示没有操作指定设备的权限,
     *         其他错误码表示操作失败
     */
    public int remotecmdOpenMicrophone(String userId) {
        Tlog.d(TAG, "remotecmdOpenMicrophone,userId:" + userId);
        return nativeremotecmdOpenMicrophone(userId);
    }

    /**
     * 指定关闭远端用户的麦克风.
     *
     * @remark 本接口用于将远端用户的麦克风状态设置为关闭,建议开发人员进行操作后结果的异步通知,
     *         以便获取操后的结果, 不要依赖本接口的返回值.
     *
     * @param userId 用户id
     * @return IRC_OK 表示操作成功,不表示返回实际操作结果,建议开发人员进行操作后结果的异步通知;
     *         IRC_Invalid 表示操作接口不合法,或者userId无效;
     *         IRC_InvalidState 表示当前已经处于指定的状态;
     *         IRC_Wait 表示正在操作中,请耐心等待,
     *         IRC_Forbid 表示没有操作指定设备的权限,
     *         其他错误码表示操作失败
     */
    public int remotecmdCloseMicrophone(String userId) {
        Tlog.d(TAG, "remotecmdCloseMicrophone,userId:" + userId);
        return  nativeremotecmdCloseMicrophone(userId);
    }

    /**
     * 音频电平监听.
     *
     * @see Listener#onAudioLevelMonitorNotify(AudioInfo)
     *
     * @return IRC_OK表示当前操作立即生效;
     *         其他表示错误代码, 操作失败;
     */
    public int monitorAudioLevel() {
        return nativemonitorAudioLevel();
    };
    /**
     * 停止音频电平监听.
     *
     * @return IRC_OK表示当前操作立即生效;
     *         其他表示错误代码, 操作失败;
     */
    public int unmonitorAudioLevel() {
        return nativeunmonitorAudioLevel();
    }

    /**
     * 是否是音频电平监听状态
     *
     */
    public boolean ismonitorAudioLevel(){
        return  nativeismonitorAudioLevel();
    }


    /**
     * 音频混频监听接口.
     * @remark 本监听接口的听持者需要注意当前扬声器的状态和用户的浏览状态,  如果
     *        发现数据抛给声卡, 则需要将数据釆用相应的手段轮播(注意数据时间戳，保证
     *        声音的连续性), 否则就抛弃数据.
     *        建议业务层釆用专用的线程抛数据给声卡，这样可以保证数据的连续性.
     */

    public interface MixerDataListener {
        /**
         * 音频参数回调方法.
         *
         * @param sampleRate 采样率, 16000:表示第一次有音频数据抛出. 0: 表示当前没有音频活文件播放.
         * @param channels 声道数量, 一般是1.
         */
        void onAudioParam(int sampleRate, int channels);

        /**
         * 音频数据回调函数，抛出数据给声卡，音频格式：16bit,time:时间戳，pcm:音频数据，size:音频数据大小
         *
         * @param timestamp 时间戳
         * @param pcm 音频数据地址（交叉格式: RLRLRL...）
         * @param size 音频数据大小,一般标识pcm的长度
         */
        void onAudioData(long timestamp, byte[] pcm, int size);
    }

    /**
     * 设置音频数据监听回调.
     *
     * @param listener 接口的监听者. null表示取消监听
     * @return RC_OK表示成功，其他表示错误代码
     */
    public  int setMixerDataListener(MixerDataListener listener){
        Tlog.i(TAG, "setMixerDataListener, cb:" + listener);

        listener4datacb = listener;

        // Passing null sends 0 to detach. Otherwise the existing native listener handle is passed,
        // because its SDKListener also implements MixerDataListener and forwards data to
        // listener4datacb.
        return nativesetMixerDataListener(null== listener?0:nativeListener);
    }

    //---------------------------------------------------------------------------------
    // 音量相关
    //---------------------------------------------------------------------------------
    /**
     * 获取扬声器的音量.
     *
     * @return 当前的扬声器的音量, 取值范围[0,100]
     */
    public int getSpeakerVolume(){
        return  AudioRoute.instance().getSpeakerVolume();
    }

    /**
     * 设置扬声器音量.
     *
     * @param volume 扬声器音量, 范围[0,100]
     */
    public void setSpeakerVolume(int volume){
        // No range check is made here; the value goes to AudioRoute as given.
        AudioRoute.instance().setSpeakerVolume(volume);
    }

    //---------------------------------------------------------------------------------
    // 音频电平相关结构体
    //---------------------------------------------------------------------------------
    /**
     * 音频电平信息.
     *
     */
    static public class AudioInfo {
        /**
         * 当前麦输入电平大小(0-10)
         */
        private int input_level;

        /**
         * 当前扬声器输出电平大小(0-10)
         */
        private int output_level;

        /**
         * 活动流列表(mix的流除外).
         */
        private Map<String,Integer> active_streams;

        public int getInputLevel(){
            return input_level;
        }

        public int getOutputLevel(){
            return output_level;
        }

        /**
         * Returns the stored map itself, so callers share it with this AudioInfo.
         */
        public Map<String,Integer> getActiveStreams(){
            return active_streams;
        }

        @Override
        public String toString(){
            return "AudioInfo: input_level="+input_level+",output_level="+output_level;
        }

        /**
         * A null map is replaced by an empty one, so getActiveStreams never returns null. A
         * non-null raw HashMap is stored as given, and its entry types are not checked.
         */
        protected AudioInfo(HashMap activeStreams, int inputlevel, int output_level) {
            if(null==activeStreams){
                this.active_streams  = new HashMap<String,Integer>();
            }else {
                this.active_streams = activeStreams;
            }

            this.input_level = inputlevel;
            this.output_level = output_level;
        }

        protected  AudioInfo(){
            this.input_level = 0;
            this.output_level = 0;
            this.active_streams  = new HashMap<String,Integer>();
        }
    };


    //---------------------------------------------------------------------------------
    // Native参数
    //---------------------------------------------------------------------------------
    private long nativeListener=0;
    /**
     * nativeListener and listener4native are created together in setListener. listener4cb is the
     * user's callback for events and is read on the handler thread. listener4datacb receives mixer
     * data on whatever thread native code delivers it.
     */
    private Listener listener4cb = null;
    private Handler listenerHandler = null;  //向java层抛出事件前需要切换到java的线程
    private SDKListener listener4native = null;
    private MixerDataListener listener4datacb = null;
    /**
     * Message codes between SDKListener and the handler built in initHandler_main. They only need
     * to be distinct within this class.
     */
    private final static int msg_onMicrophoneStatusNotify = 1;
    private final static int msg_onAudioLevelMonitorNotify = 2;
    private static final int msg_onOpenMicrophoneResult = 3;
    private static final int msg_onCloseMicrophoneResult = 4;
    //---------------------------------------------------------------------------------
    // Native接口
    //---------------------------------------------------------------------------------
    private native long nativeCreateListener(Listener listener);
    private native void nativeFreeListener(long listenernativeobj);

    private native int nativeopenMicrophone();
    private native int nativecloseMicrophone();
    private native Device.DeviceStatus nativegetMicrophoneStatus();
    private native int nativemuteMicrophone();
    private native int nativeunmuteMicrophone();
    private native boolean nativeismuteMicrophone();
    private native int nativemuteSpeaker();
    private native int nativeunmuteSpeaker();
    private native boolean nativeismuteSpeaker();
    private native int nativemonitorAudioLevel();
    private native int nativeunmonitorAudioLevel();
    private native boolean nativeismonitorAudioLevel();
    private native Device.DeviceStatus nativegetRemoteMicrophoneStatus(String userId);
    private native int nativeremotecmdOpenMicrophone(String userId);
    private native int nativeremotecmdCloseMicrophone(String userId);
    private native int nativesetMixerDataListener(long listennativeobj);
    private native List<Device> nativegetLocalMicrophones();
    private native Device nativegetRecordingMicrophone();
    private native int nativesetRecordingMicrophone(String deviceId);
    private native List<Device> nativegetLocalSpeakers();
    private native Device nativegetPlayoutSpeaker();
    private native int nativesetPlayoutSpeaker(String deviceId);

    /**
     * Creates the SDKListener once and the Handler once. The Handler is built on the AVDEngine
     * loop thread, so it binds to that thread's Looper and all user callbacks run there. A later
     * call returns early without switching threads. The method always returns true.
     */
    private boolean  initHandler(){
        if(null == listener4native){
            listener4native = new SDKListener();
        }

        if(null != listenerHandler){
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

    private boolean initHandler_main(){

        listenerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Tlog.v(TAG, "handleMessage, msg:" + msg.toString());

                // When no user listener is set, events are consumed without a callback.
                if (null == listener4cb) {
                    super.handleMessage(msg);
                    return;
                }

                switch (msg.what) {
                    case  msg_onMicrophoneStatusNotify:
                        // arg1 holds the status ordinal and obj holds the device id, as packed by
                        // onMicrophoneStatusNotify; for example, a status with ordinal 3 is
                        // rebuilt as values()[3].
                        listener4cb.onMicrophoneStatusNotify(Device.DeviceStatus.values()[msg.arg1],
                                (String)msg.obj);
                        break;
                    case  msg_onAudioLevelMonitorNotify:
                        listener4cb.onAudioLevelMonitorNotify((AudioInfo)msg.obj);
                        break;
                    case msg_onOpenMicrophoneResult:
                        // The result codes for open and close travel in arg1, with arg2 unused.
                        listener4cb.onOpenMicrophoneResult(msg.arg1);
                        break;
                    case msg_onCloseMicrophoneResult:
                        listener4cb.onCloseMicrophoneResult(msg.arg1);
                        break;
                }
                super.handleMessage(msg);
            }
        };
        return true;
    }

    /**
     * Mixer data callbacks call listener4datacb directly on the native calling thread, with no
     * Message, so each audio buffer skips the handler queue. When listener4datacb is null, the
     * data is dropped.
     */
    private class SDKListener implements Listener,MixerDataListener {
        @Override
        public void onAudioParam(int sampleRate, int channels){
            if(null != listener4datacb){
                listener4datacb.onAudioParam(sampleRate, channels);
            }
        }

        @Override
        public void onAudioData(long timestamp, byte[] pcm, int size) {
            if (null != listener4datacb) {
                listener4datacb.onAudioData(timestamp, pcm, size);
            }
        }

        @Override
        public void onMicrophoneStatusNotify(Device.DeviceStatus status,String deviceId) {
            // Events are dropped whenever no handler exists.
            if (null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler, msg_onMicrophoneStatusNotify, status.ordinal(), 0, deviceId);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onAudioLevelMonitorNotify(AudioInfo info) {
            if (null == listenerHandler) {
                return;
            }
            // The AudioInfo object is sent as msg.obj without copying, so the listener receives
            // the same instance that native code created.
            Message msg = Message.obtain(listenerHandler, msg_onAudioLevelMonitorNotify,info);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onOpenMicrophoneResult(int reason) {
            if (null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler, msg_onOpenMicrophoneResult,reason,0);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onCloseMicrophoneResult(int reason) {
            if (null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler, msg_onCloseMicrophoneResult,reason,0);
            listenerHandler.sendMessage(msg);
        }
    }

    private static final String TAG = "MAudio";

}
