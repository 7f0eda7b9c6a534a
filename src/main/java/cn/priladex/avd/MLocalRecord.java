package cn.priladex.avd;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 房间录制类
 */
public class MLocalRecord extends Module {
    // 静态实例化模块的本地记录
    public static MLocalRecord getRecord(Room r) {
        return (MLocalRecord) r.getModule(Type.localrecord);
    }

    // 判断传入的recorderId是否是个空 (null/空串)
    private boolean invaldString(String inputid) {
        // isEmpty() already covers "", so the equals check adds nothing. null and "" are both
        // treated as invalid.
        if (inputid == null || inputid.isEmpty() || inputid.equals("")) {
            return true;
        }
        return false;
    }

    protected MLocalRecord(Room r) {
        super(r, Type.localrecord, r.nativegetMLocalRecord());
        Tlog.d(TAG, "MLocalRecord, nativeLocalRecord:" + nativeobj);
    }

    @Override
    protected void dispose() {
        nativeobj = 0;
        // Entries still in recId2StreamOuts are not freed here; only their count is logged. Call
        // stopRecorder or stopRecorderAll first.
        Tlog.i(TAG, "dispose, no free streamouts:" + recId2StreamOuts.size());
    }

    /**
     * 创建(新)录制实例
     * 
     * @param out
     *            自定义回调对象
     * @param inputRecorderId
     *            为空(null or "" or empty) = 生成新id
     *            不为空 = 设置为recorderId
     * @param continueDecode
     *            appendDecodeData
     * @return recorderId, the recorder's id
     */
    public String createRecorder2(StreamOutListener out, String inputRecorderId, boolean continueDecode) {
        Tlog.i(TAG, "createRecorder2, out:" + out + " inputRecorderId:" + inputRecorderId + " continueDecode:" + continueDecode);
        // out 是个空 返回 空串
        if (null == out) {
            Tlog.e(TAG, "createRecorder2, out is null, failed");
            return "";
        }

        // 创建 native streamout 步骤失败时 异常处理
        long nativeStreamOut = nativeCreateStreamOutListener(out);
        if (0 == nativeStreamOut) {
            Tlog.e(TAG, "createRecorder2, nativeCreateStreamOutListener failed");
            return "";
        }

        // 判断recorderId是否合法
        String recorderId = inputRecorderId;
        if (invaldString(recorderId)) {
            Tlog.i(TAG, "createRecorder2, inputRecorderId is invalid,so create a uuid .");
            // A random UUID is used when no id is given. A caller-supplied id is passed as is,
            // with no duplicate check on the Java side.
            recorderId = UUID.randomUUID().toString();
        }

        // 错误回收 , 将创建好的录制id 放到本地
        int nRv = nativecreateRecorder2(nativeStreamOut, recorderId, continueDecode);
        if (nRv == 0) {
            // The pointer is stored only on success, keyed by id. Reusing an id that is already
            // stored replaces the old pointer, and that pointer is then never freed by
            // stopRecorder.
            recId2StreamOuts.put(recorderId, nativeStreamOut);
            return recorderId;
        }
        // On native failure the listener is freed here, because it was never stored in the map.
        nativeFreeStreamOutListener(nativeStreamOut);
        Tlog.e(TAG, "createRecorder2, nativecreateRecorder2 failed, rv=" + nRv);

        // On any failure the method returns "", never null. Callers should test with isEmpty().
        return "";
    }

    /**
     * 创建录制实例
     * 
     * @param filePath
     *            录制文件的绝对路径(包括录制文件的全名示例如下,
     *            e.x, /sdcard/com.app/files/temp/demo.mp4)
     * @param inputRecorderId
     *            为空(null or "" or empty) = 生成新id , 不为空 = 设置为recorderId
     * @return recorderId, the recorder's id
     */
    public String createRecorder(String filePath, String inputRecorderId) {
        Tlog.i(TAG, "createRecorder, filePath:" + filePath + " inputRecorderId:" + inputRecorderId);
        // invalid filepath check !
        if (invaldString(filePath)) {
            Tlog.e(TAG, "createRecorder, filePath is invalid .");
            return "";
        }

        // 假如文件路径不存在
        File file = new File(filePath);
        // Missing parent directories and the file itself are created before the native call. An
        // existing regular file is reused as is.
        if (!file.exists()) { // make dir and create file
            File dir = file.getAbsoluteFile().getParentFile();
            boolean mkrv = dir.mkdirs();
            // mkdirs() returns false when the directory already exists, so failure is judged by
            // isDirectory() instead.
            if (!mkrv && !dir.isDirectory()) { // mkdir, may be exists .
                Tlog.e(TAG, "create directory error,dir: " + file.getParent());
                return "";
            }

            try {
                // The boolean result is ignored. The file either now exists or already did.
                file.createNewFile();
            } catch (IOException e) {
                Tlog.e(TAG, "create file error,IOException: " + e.toString());
                return "";
            }
        } else {
            if (file.isDirectory()) { // file path is directory !!!
                Tlog.e(TAG, "file path already exists,but it's a directory.");
                return "";
            }
        }

        // 判断 录制id是否合法
        String recorderId = inputRecorderId;
        if (invaldString(recorderId)) {
            Tlog.i(TAG, "createRecorder, inputRecorderId is invalid,so create a uuid .");
            recorderId = UUID.randomUUID().toString();
        }

        // create recorder.
        int nRv = nativecreateRecorder(filePath, recorderId);
        if (nRv == 0) {
            // No stream-out pointer is tracked for file recorders, so stopRecorder finds no map
            // entry for them.
            return recorderId;
        }
        Tlog.e(TAG, "createRecorder failed, return empty string .");

        return "";
    }

    /**
     * 为录制实例选择一路视频
     * 
     * @param recorderId
     *            录制实例id
     * @param deviceId
     *            视频deviceId
     * @return int, 0成功，其他：错误码
     */
    public int selectVideo4Recorder(String recorderId, String deviceId) {
        Tlog.i(TAG, "selectVideo4Recorder, recorderId:" + recorderId + " deviceId:" + deviceId);
        // -1 is the local code for an invalid argument. Native error codes are returned unchanged.
        if (invaldString(recorderId)) {
            Tlog.e(TAG, "selectVideo4Recorder, recorderId is invalid.");
            return -1;
        }
        if (invaldString(deviceId)) {
            Tlog.e(TAG, "selectVideo4Recorder, deviceId is invalid.");
            return -1;
        }

        return nativeselectVideo4Recorder(recorderId, deviceId);
    }

    /**
     * 为录制实例选择一路音频
     * 
     * @param recorderId
     *            录制实例id
     * @param userId
     *            音频userId
     * @return int, 0成功，其他：错误码
     */
    public int selectAudio4Recorder(String recorderId, String userId) {
        Tlog.i(TAG, "selectAudio4Recorder, recorderId:" + recorderId + " userId:" + userId);
        if (invaldString(recorderId)) {
            Tlog.e(TAG, "selectAudio4Recorder, recorderId is invalid.");
            return -1;
        }

        // userId is not checked here, unlike deviceId in selectVideo4Recorder.
        return nativeselectAudio4Recorder(recorderId, userId);
    }

    /**
     * 为录制实例订阅所有声音
     * 
     * @param recorderId
     *            录制实例id
     * @return int, 0成功，其他：错误码
     */
    public int selectAllAudio4Recorder(String recorderId) {
        Tlog.i(TAG, "selectAllAudio4Recorder, recorderId:" + recorderId);
        if (invaldString(recorderId)) {
            Tlog.e(TAG, "selectAllAudio4Recorder, recorderId is invalid.");
            return -1;
        }

        return nativeselectAllAudio4Recorder(recorderId);
    }

    /**
     * 为录制实例订阅所有声音，不包含本地用户
     * 
     * @param recorderId
     *            录制实例id
     * @return int, 0成功，其他：错误码
     */
    public int selectAllAudioWithoutMe4Recorder(String recorderId) {
        Tlog.i(TAG, "selectAllAudioWithoutMe4Recorder, recorderId:" + recorderId);
        if (invaldString(recorderId)) {
            Tlog.e(TAG, "selectAllAudioWithoutMe4Recorder, recorderId is invalid.");
            return -1;
        }

        return nativeselectAllAudioWithoutMe4Recorder(recorderId);
    }

    /**
     * 停止录制
     * 
     * @param recorderId
     *            录制实例id
     * @return int, 0成功，其他：错误码
     */
    public int stopRecorder(String recorderId) {
        Tlog.i(TAG, "stopRecorder, recorderId:" + recorderId);
        if (invaldString(recorderId)) {
            Tlog.e(TAG, "stopRecorder, recorderId is invalid.");
            return -1;
        }

        // The native stop comes first. The stream-out is freed afterward whatever nRet is, so it
        // is released even if the stop fails.
        int nRet = nativestopRecorder(recorderId);

        // stop record , free the native streamout & remove it from the local info.
        if (!recId2StreamOuts.containsKey(recorderId)) {
            return nRet;
        }

        long nativeStreamOutPtr = recId2StreamOuts.get(recorderId);
        if (0 != nativeStreamOutPtr) {
            nativeFreeStreamOutListener(nativeStreamOutPtr);
        }

        recId2StreamOuts.remove(recorderId);

        return nRet;
    }

    /**
     * 停止录制
     * 
     * @return int, 0成功，其他：错误码
     */
    public int stopRecorderAll() {
        Tlog.i(TAG, "stopRecorderAll");

        // stop all recorderId and free all streamouts
        int ret = nativestopRecorderAll();
        // Every tracked listener is freed whatever nativestopRecorderAll returned, and the map is
        // then cleared.
        for (Map.Entry<String, Long> item : recId2StreamOuts.entrySet()) {
            long streamout = item.getValue();

            nativeFreeStreamOutListener(streamout);
        }

        // free the local streamouts all.
        recId2StreamOuts.clear();

        return ret;
    }

    /**
     * 创建本地录制的数据的回调给用户
     */
    public interface StreamOutListener {
        /**
         * @param recorderId
         *            为createRecorder返回给用户的id
         * @param ts
         *            数据时间戳
         * @param width
         *            宽度
         * @param height
         *            高度
         * @param isKey
         *            是否关键帧
         * @param data
         *            视频数据
         * @param dataSzie
         *            视频数据大小
         */
        void videoStreamOut(String recorderId, long ts, int width, int height, boolean isKey, byte[] data, int dataSzie);

        /**
         * @param recorderId
         *            为createRecorder返回给用户的id
         * @param ts
         *            数据时间戳
         * @param type
         *            类型
         * @param channel
         *            声道
         * @param data
         *            音频数据
         * @param dataSzie
         *            音频数据大小
         */
        void audioStreamOut(String recorderId, long ts, int type, int channel, byte[] data, int dataSzie);
    };

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // below is private field
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private static final String TAG = "MLocalRecord";
    /**
     * Maps recorderId to the native stream-out pointer, with only non-zero pointers stored.
     * LinkedHashMap keeps creation order when freeing.
     */
    private Map<String, Long> recId2StreamOuts = new LinkedHashMap<String, Long>();

    private native int nativecreateRecorder(String filePath, String recorderId);

    private native int nativeselectVideo4Recorder(String recorderId, String deviceId);

    private native int nativeselectAudio4Recorder(String recorderId, String userId);

    private native int nativeselectAllAudio4Recorder(String recorderId);

    private native int nativeselectAllAudioWithoutMe4Recorder(String recorderId);

    private native int nativestopRecorder(String recorderId);

    private native int nativestopRecorderAll();

    private static native long nativeCreateStreamOutListener(StreamOutListener out);

    private static native void nativeFreeStreamOutListener(long nativeStreamOutPtr);

    private native int nativecreateRecorder2(long nativeStreamOutPtr, String recorderId, boolean continueDecode);
}
