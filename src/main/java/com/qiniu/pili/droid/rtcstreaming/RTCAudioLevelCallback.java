/*
 * Callback interface that receives RTCAudioInfo audio level snapshots when levels change.
 */
package com.qiniu.pili.droid.rtcstreaming;

public interface RTCAudioLevelCallback {

    /**
     * 用于接收音量信息回调
     *
     * @param rtcAudioInfo 包含本地扬声器与近端麦克风音量信息，远端用户音量信息
     */
    void onAudioLevelChanged(RTCAudioInfo rtcAudioInfo);
}
