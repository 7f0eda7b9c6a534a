/*
 * Holds a snapshot of audio levels taken from an MAudio.AudioInfo when the object is built: the
 * local microphone input level, the local speaker output level and a map of active remote streams,
 * handed to RTCAudioLevelCallback listeners.
 */
package com.qiniu.pili.droid.rtcstreaming;

import cn.priladex.avd.MAudio;

import java.util.Map;

public class RTCAudioInfo {

    private int mLocalMicrophoneAudioLevel;
    private int mLocalSpeakerAudioLevel;
    private Map<String, Integer> mRemoteAudioLevels;

    /**
     * All three values are read once here, so the getters return this snapshot; the map stored is
     * whatever getActiveStreams returns, with no copy made in this class.
     */
    public RTCAudioInfo(MAudio.AudioInfo audioInfo) {
        mLocalMicrophoneAudioLevel = audioInfo.getInputLevel();
        mLocalSpeakerAudioLevel = audioInfo.getOutputLevel();
        mRemoteAudioLevels = audioInfo.getActiveStreams();
    }

    /**
     * 获取本地麦克风的音量大小
     *
     * @return 音量大小
     */
    public int getLocalMicrophoneAudioLevel() {
        return mLocalMicrophoneAudioLevel;
    }

    /**
     * 获取本地扬声器的音量大小
     *
     * @return 音量大小
     */
    public int getLocalSpeakerAudioLevel() {
        return mLocalSpeakerAudioLevel;
    }

    /**
     * 获取远端用户的音量大小
     *
     * @return Map(user_id, volume)
     */
    public Map<String, Integer> getRemoteAudioLevels() {
        return mRemoteAudioLevels;
    }

}
