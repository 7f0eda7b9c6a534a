package io.agora.mediaplayer;

import android.view.Surface;

import io.agora.mediaplayer.data.MediaStreamInfo;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.internal.RtcEngineImpl;
import io.agora.rtcmediaplayerplugin.RtcMediaPlayerPlugin;

public class MediaPlayer {
    private final static String TAG = MediaPlayer.class.getSimpleName();

    /**
     * A value of 0 means no native object. rtcEngineNativeHandle stays 0 when no engine was given,
     * and every push method and the engine teardown in destroy() check it.
     */
    private long mediaPlayerNativeHandle = 0;
    private long rtcEngineNativeHandle = 0;
    private RtcEngine mRtcEngine;
    /**
     * Cached here because getPublishSignalVolume() returns this field without asking the engine.
     * It reads 100 until adjustPublishSignalVolume succeeds its range check.
     */
    private int publishVolume = 100;
    /**
     * true means no play() since creation or since the last stop(). Only play() and stop() change
     * it.
     */
    private boolean isStopped = true;

    static {
        // The engine's native library is loaded first. A failure to load either plugin library is
        // only printed, so class initialization still completes. Native calls that need the
        // missing library then throw UnsatisfiedLinkError on first use instead of here.
        RtcEngineImpl.loadNativeLibrary();
        try {
            System.loadLibrary("agora_media_player_plugin");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        try {
            System.loadLibrary("agora_mpc_sdk");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Without an engine, the push methods do nothing, adjustPublishSignalVolume returns -1 and
     * getPublishSignalVolume returns -1.
     */
    public MediaPlayer() {
        mediaPlayerNativeHandle = nativeCreateMediaPlayer();
    }

    /**
     * A null engine gives the same result as the no-argument constructor. The plugin is neither
     * initialized nor attached.
     */
    public MediaPlayer(RtcEngine rtcEngine) {
        mediaPlayerNativeHandle = nativeCreateMediaPlayer();
        if (rtcEngine != null) {
            mRtcEngine = rtcEngine;
            rtcEngineNativeHandle = rtcEngine.getNativeHandle();
            // init comes before attach. destroy() undoes both in the opposite order.
            RtcMediaPlayerPlugin.init();
            RtcMediaPlayerPlugin.attachReportSender(this);
        }
    }

    public void   startPushPlayerAudio(){
        // Without an engine this is a silent no-op. No status is returned either way.
        if(rtcEngineNativeHandle!=0){
            RtcMediaPlayerPlugin.nativeStartPushPlayerAudio(rtcEngineNativeHandle,mediaPlayerNativeHandle);
        }
    }

    public void   startPushPlayerVideo(){
        if(rtcEngineNativeHandle!=0){
            RtcMediaPlayerPlugin.nativeStartPushPlayerVideo(rtcEngineNativeHandle,mediaPlayerNativeHandle);
        }
    }

    public void   stopPushPlayerAudio(){
        if(rtcEngineNativeHandle!=0){
            RtcMediaPlayerPlugin.nativeStopPushPlayerAudio(rtcEngineNativeHandle,mediaPlayerNativeHandle);
        }
    }

    public void  stopPushPlayerVideo(){
        if(rtcEngineNativeHandle!=0){
            RtcMediaPlayerPlugin.nativeStopPushPlayerVideo(rtcEngineNativeHandle,mediaPlayerNativeHandle);
        }
    }

    /**
     * Get the MediaPlayer ID
     * @return The MediaPlayer ID.
     */
    public int getMediaPlayerId() {
        return 0;
    }

    /**
     * Open url.
     * @param url The url . Local files and online media resources are supported.
     * @param startPos The started position for playing media file.
     * @return 0, success; <0, error
     */
    public int open(String url, long startPos) {
        isStopped = false;
        return nativeOpen(mediaPlayerNativeHandle, url, startPos);
    }


    /**
     * Open custom IMediaPlayerCustomDataProvider as media source.
     * @param startPos The started position for playing media file.
     * @param provider The custom data provider.
     * @return 0, success; <0, error
     */
    public int openWithCustomSource(long startPos, IMediaPlayerCustomDataProvider provider) {
        // The provider object is handed to the native side along with the handle.
        isStopped = false;
        return nativeOpenWithCustomSource(mediaPlayerNativeHandle, startPos, provider);
    }

    /**
     * Start playback
     * @return 0, success; <0, error
     */
    public int play() {
        // The flag is cleared before the native call and whatever its result, as by each call
        // that opens, preloads or switches a source. A later stop() therefore calls nativeStop
        // once.
        isStopped = false;
        return nativePlay(mediaPlayerNativeHandle);
    }

    /**
     * Pause playback
     * @return 0, success; <0, error
     */
    public int pause() {
        return nativePause(mediaPlayerNativeHandle);
    }

    /**
     * Stop playback and close media source
     * @return 0, success; <0, error
     */
    public int stop() {
        // isStopped starts as true. So stop() before any source is opened, or a second stop() in
        // a row, returns 0 and never calls nativeStop.
        if (isStopped) {
            return 0;
        }
        isStopped = true;
        return nativeStop(mediaPlayerNativeHandle);
    }

    /**
     * Resume playback after play is paused.
     * @return 0, success; <0, error
     */
    public int resume() {
        return nativeResume(mediaPlayerNativeHandle);
    }

    /**
     * Seek to new position
     * @param newPos The new position target.
     * @return 0, success; <0, error
     */
    public int seek(long newPos) {
        return nativeSeek(mediaPlayerNativeHandle, newPos);
    }

    /**
     * Mute playout.
     * @param mute Whether the playout is muted.
     * @return 0, success; <0, error
     */
    public int mute(boolean mute) {
        return nativeMute(mediaPlayerNativeHandle, mute);
    }

    /**
     * Get playout mute state.
     * @return true if muted
     */
    public boolean isMuted() {
        return nativeIsMuted(mediaPlayerNativeHandle);
    }

    /**
     * Get current playback position.
     * @return current playback position
     */
    public long getPlayPosition() {
        // The native call yields an int, which is widened to long here.
        return nativeGetPlayPosition(mediaPlayerNativeHandle);
    }

    /**
     * Get playout duration.
     * @return the playout duration
     */
    public long getDuration() {
        // The native call yields an int, which is widened to long here.
        return nativeGetDuration(mediaPlayerNativeHandle);
    }

    /**
     *  Get the state of the mediaPlayer.
     * @return MediaPlayerState
     */
    public Constants.MediaPlayerState getState() {
        // The native state is an int, and it is mapped to the enum through getStateByValue.
        return Constants.MediaPlayerState.getStateByValue(
                nativeGetState(mediaPlayerNativeHandle));
    }

    /**
     * Get stream count of the source.
     * @return stream count
     */
    public int getStreamCount() {
        return nativeGetStreamCount(mediaPlayerNativeHandle);
    }

    /**
     * Set Surface for playing video in this MediaPlayer.
     * @param videoView The Surface for playing video.
     * @return 0, success; <0, error
     */
    public int setView(Surface videoView) {
        return nativeSetView(mediaPlayerNativeHandle, videoView);
    }

    /**
     * Set render mode for the output view.
     * @param mode The render mode of the view
     * @return 0, success; <0, error
     */
    public int setRenderMode(int mode) {
        return nativeSetRenderMode(mediaPlayerNativeHandle, mode);
    }

    /**
     * Get media stream info by index.
     * @param index index of the stream
     * @return MediaStreamInfo
     */
    public MediaStreamInfo getStreamInfo(int index) {
        return nativeGetStreamInfo(mediaPlayerNativeHandle, index);
    }

    /**
     * Set loop playback count
     * @param loopCount Playback counts
     * @return 0, success; <0, error
     */
    public int setLoopCount(int loopCount) {
        return nativeSetLoopCount(mediaPlayerNativeHandle, loopCount);
    }

    /**
     * Set playback speed rate
     * @param speed Playback speed value
     * @return 0, success; <0, error
     */
    public int setPlaybackSpeed(int speed) {
        return nativeSetPlaybackSpeed(mediaPlayerNativeHandle, speed);
    }

    /**
     * Select what audio stream to play.
     * @param index The index of the stream
     * @return 0, success; <0, error
     */
    public int selectAudioTrack(int index) {
        return nativeSelectAudioTrack(mediaPlayerNativeHandle, index);
    }

    /**
     * Set mediaplayer options
     * @return 0, success; <0, error
     */
    public int setPlayerOption(String key, int value) {
        return nativeSetPlayerOption(mediaPlayerNativeHandle, key, value);
    }

    /**
     * Set mediaplayer options
     * @return 0, success; <0, error
     */

    public int setPlayerOption(String key, String value) {
        return nativeSetPlayerOptionString(mediaPlayerNativeHandle, key, value);
    }

    /**
     * Take screenshot.
     * @param filename screenshot file name
     * @return 0, success; <0, error
     */
    public int takeScreenshot(String filename) {
        return nativeTakeScreenshot(mediaPlayerNativeHandle, filename);
    }

    /**
     * Select an internal subtitle track to playout.
     * @param index The index of the stream
     * @return 0, success; <0, error
     */
    public int selectInternalSubtitle(int index) {
        return nativeSelectInternalSubtitle(mediaPlayerNativeHandle, index);
    }

    /**
     * Set external subtitle path to playout.
     * @param url Subtitle url
     * @return 0, success; <0, error
     */
    public int setExternalSubtitle(String url) {
        return nativeSetExternalSubtitle(mediaPlayerNativeHandle, url);
    }

    /**
     * Adjust playout volume. (Directly adjusting mediaPlayer's volume object)
     * @param volume Playout volume; negative values are rejected, values above 100 are capped at 100.
     * @return 0, success; <0, error
     */
    public int adjustPlayoutVolume(int volume) {
        // Negative values fail with -1 before any native call, while values above 100 are clamped.
        // For example, -5 returns -1, and 150 is sent as 100.
        if(volume < 0) {
            return -1;
        } else if(volume > 100) {
            volume = 100;
        }
        return nativeAdjustPlayoutVolume(mediaPlayerNativeHandle, volume);
    }

    /**
     * Get playout volume.
     * @return playout volume
     */
    public int getPlayoutVolume() {
        return nativeGetPlayoutVolume(mediaPlayerNativeHandle);
    }

    /**
     * Adjust publishing volume. (Using RtcEngine's volume object)
     * @param volume Publishing volume from -1 to 100.
     * @return 0, success; -1, no RtcEngine; -2, volume out of range
     */
    public int adjustPublishSignalVolume(int volume) {
        // This check comes before the range check, so without an engine even an out-of-range
        // volume returns -1.
        if(mRtcEngine == null) {
            return -1;
        }

        // The accepted range is -1 to 100 inclusive. For example, -2 or 101 returns -2, and
        // publishVolume keeps its previous value.
        if(volume < -1 || volume > 100) {
            return -2;
        }

        // The value is stored before the engine call, so the getter reports it even if
        // setExternalAudioSourceVolume returns an error.
        publishVolume = volume;
        // The volume is applied to the engine's external record source at the post-process
        // position, not to the player's own playout volume.
        return mRtcEngine.setExternalAudioSourceVolume(io.agora.rtc.Constants.AudioExternalSourcePos.getValue(io.agora.rtc.Constants.AudioExternalSourcePos.AUDIO_EXTERNAL_RECORD_SOURCE_POST_PROCESS), publishVolume);
    }

    /**
     * Get publishing volume.
     * @return publishing volume, or -1 without RtcEngine
     */
    public int getPublishSignalVolume() {
        // Without an engine this returns -1 whatever was set earlier.
        if(mRtcEngine == null) {
            return -1;
        }

        return publishVolume;
    }

    /**
     * Make the MediaPlayer switch Src.
     * @param src Source url
     * @param syncPts Whether to sync the playback position.
     * @return 0, success; <0, error
     */
    public int switchSrc(String src, boolean syncPts) {
        // When syncPts is true, the new source keeps the current playback position.
        isStopped = false;
        return nativeSwitchSrc(mediaPlayerNativeHandle, src, syncPts);
    }

    /**
     * Preload the media resource.
     * @param src Source url
     * @param startPos Seek to start position
     * @return 0, success; <0, error
     */
    public int preloadSrc(String src, long startPos) {
        isStopped = false;
        return nativePreloadSrc(mediaPlayerNativeHandle, src, startPos);
    }

    /**
     * Clear the cached media resource that was preloaded.
     * @param src Source url
     * @return 0, success; <0, error
     */
    public int unloadSrc(String src) {
        // src names a source that was cached by preloadSrc.
        return nativeUnloadSrc(mediaPlayerNativeHandle, src);
    }

    /**
     * Switch src to a resource that cached by preloadSrc.
     * @param src Source url
     * @return 0, success; <0, error
     */
    public int playPreloadedSrc(String src) {
        // src must match a source that was passed to preloadSrc earlier.
        return nativePlayPreloadedSrc(mediaPlayerNativeHandle, src);
    }

    /**
     * Destroy mediaplayer.
     * @return 0, success; <0, error
     */
    public int destroy() {
        // Engine-side teardown runs only when an engine was given at construction. Pushing of
        // video and audio is stopped first, while the player is still attached. Then the player is
        // detached as report sender and the plugin is released, the reverse of the constructor's
        // init then attach.
        if(rtcEngineNativeHandle != 0) {
            stopPushPlayerVideo();
            stopPushPlayerAudio();
            RtcMediaPlayerPlugin.detachReportSender(this);
            RtcMediaPlayerPlugin.release();
        }
        // stop() reaches nativeStop only if play() ran since the last stop. Otherwise it returns 0
        // without a native call. It runs after the engine has been detached and before the native
        // player is destroyed.
        stop();
        return nativeDestroy(mediaPlayerNativeHandle);
    }

    /**
     * Register a player observer
     * @param playerObserver The observer instance.
     * @return 0, success; <0, error
     */
    public int registerPlayerObserver(IMediaPlayerObserver playerObserver) {
        // Observers are passed to the native side as they are. Removing one needs the same
        // instance through the matching unregister method.
        return nativeRegisterPlayerObserver(mediaPlayerNativeHandle, playerObserver);
    }

    /**
     * unregister a player observer
     * @param playerObserver The observer instance.
     * @return 0, success; <0, error
     */
    public int unRegisterPlayerObserver(IMediaPlayerObserver playerObserver) {
        return nativeUnRegisterPlayerObserver(mediaPlayerNativeHandle, playerObserver);
    }

    /**
     * Register a player audio observer
     * @param observer The observer instance.
     * @return 0, success; <0, error
     */
    public int registerMediaPlayerAudioFrameObserver(IMediaPlayerAudioFrameObserver observer) {
        return nativeRegisterAudioFrameObserver(mediaPlayerNativeHandle, observer);
    }

    /**
     * Register a player video observer
     * @param observer The observer instance.
     * @return 0, success; <0, error
     */
    public int registerMediaPlayerVideoFrameObserver(IMediaPlayerVideoFrameObserver observer) {
        return nativeRegisterVideoFrameObserver(mediaPlayerNativeHandle, observer);
    }

    /**
     * Unregister a player audio observer
     * @param observer The observer instance.
     * @return 0, success; <0, error
     */
    public int unRegisterMediaPlayerAudioFrameObserver(IMediaPlayerAudioFrameObserver observer) {
        return nativeUnRegisterAudioFrameObserver(mediaPlayerNativeHandle, observer);
    }

    /**
     * Unregister a player video observer
     * @param observer The observer instance.
     * @return 0, success; <0, error
     */
    public int unRegisterMediaPlayerVideoFrameObserver(IMediaPlayerVideoFrameObserver observer) {
        return nativeUnRegisterVideoFrameObserver(mediaPlayerNativeHandle, observer);
    }

    /**
     * Open CDN media source
     * @param src The media source.
     * @param startPos The started position for playing media file.
     * @return 0, success; <0, error
     */
    public int openWithAgoraCDNSrc(String src, long startPos) {
        isStopped = false;
        return nativeOpenWithAgoraCDNSrc(mediaPlayerNativeHandle, src, startPos);
    }

    /**
     * Get line count of Agora CDN src.
     * @return The CDN line count.
     */
    public int getAgoraCDNLineCount() {
        return nativeGetAgoraCDNLineCount(mediaPlayerNativeHandle);
    }

    /**
     * Switch Agora CDN src by line index.
     * @param index CDN line index
     * @return 0, success; <0, error
     */
    public int switchAgoraCDNLineByIndex(int index) {
        return nativeSwitchAgoraCDNLineByIndex(mediaPlayerNativeHandle, index);
    }

    /**
     * Get the current Agora CDN line index.
     * @return The current CDN line index.
     */
    public int getCurrentAgoraCDNIndex() {
        return nativeGetCurrentAgoraCDNIndex(mediaPlayerNativeHandle);
    }

    /**
     * Enables/Disables the auto-switch feature for Agora CDN lines.
     * @param enable Enable auto switch.
     * @return 0, success; <0, error
     */
    public int enableAutoSwitchAgoraCDN(boolean enable) {
        return nativeEnableAutoSwitchAgoraCDN(mediaPlayerNativeHandle, enable);
    }

    /**
     * Update the expired token of CDN src.
     * @param token The new token.
     * @param ts The token timestamp.
     * @return 0, success; <0, error
     */
    public int renewAgoraCDNSrcToken(String token, long ts) {
        return nativeRenewAgoraCDNSrcToken(mediaPlayerNativeHandle, token, ts);
    }

    /**
     * Switch to another Agora CDN src.
     * @param src The media source.
     * @param syncPts Whether to sync the playback position.
     * @return 0, success; <0, error
     */
    public int switchAgoraCDNSrc(String src, boolean syncPts) {
        isStopped = false;
        return nativeSwitchAgoraCDNSrc(mediaPlayerNativeHandle, src, syncPts);
    }

    /**
     * This returns the raw native handle. destroy() does not reset the field, so the same value is
     * still returned after destroy.
     */
    public long getMediaPlayerPtr() {
        return mediaPlayerNativeHandle;
    }

    private native long nativeCreateMediaPlayer();
    private native int nativeOpen(long nativeHandle, String url, long startPos);
    private native int nativeOpenWithCustomSource(long nativeHandle, long startPos, IMediaPlayerCustomDataProvider provider);
    private native int nativePlay(long nativeHandle);
    private native int nativePause(long nativeHandle);
    private native int nativeStop(long nativeHandle);
    private native int nativeResume(long nativeHandle);
    private native int nativeSeek(long nativeHandle, long newPos);
    private native int nativeMute(long nativeHandle, boolean mute);
    private native boolean nativeIsMuted(long nativeHandle);
    private native int nativeGetPlayPosition(long nativeHandle);
    private native int nativeGetDuration(long nativeHandle);
    private native int nativeGetState(long nativeHandle);
    private native int nativeGetStreamCount(long nativeHandle);
    private native int nativeSetView(long nativeHandle, Surface view);
    private native int nativeSetRenderMode(long nativeHandle, int mode);
    private native MediaStreamInfo nativeGetStreamInfo(long nativeHandle, int index);
    private native int nativeSetLoopCount(long nativeHandle, int loopCount);
    private native int nativeSetPlaybackSpeed(long nativeHandle, int speed);
    private native int nativeSelectAudioTrack(long nativeHandle, int index);
    private native int nativeSetPlayerOption(long nativeHandle, String key, int value);
    private native int nativeSetPlayerOptionString(long nativeHandle, String key, String value);
    private native int nativeTakeScreenshot(long nativeHandle, String filename);
    private native int nativeSelectInternalSubtitle(long nativeHandle, int index);
    private native int nativeSetExternalSubtitle(long nativeHandle, String url);
    private native int nativeAdjustPlayoutVolume(long nativeHandle, int volume);
    private native int nativeGetPlayoutVolume(long nativeHandle);
    private native int nativeAdjustPublishSignalVolume(long nativeHandle, int volume);
    private native int nativeGetPublishSignalVolume(long nativeHandle);
    private native int nativeSwitchSrc(long nativeHandle, String src, boolean syncPts);
    private native int nativePreloadSrc(long nativeHandle, String src, long startPos);
    private native int nativeUnloadSrc(long nativeHandle, String src);
    private native int nativePlayPreloadedSrc(long nativeHandle, String src);
    private native int nativeDestroy(long nativeHandle);
    private native int  nativeRegisterPlayerObserver(long nativeHandle, IMediaPlayerObserver playerObserver);
    private native int  nativeUnRegisterPlayerObserver(long nativeHandle, IMediaPlayerObserver playerObserver);
    private native int  nativeRegisterAudioFrameObserver(long nativeHandle, IMediaPlayerAudioFrameObserver observer);
    private native int  nativeRegisterVideoFrameObserver(long nativeHandle, IMediaPlayerVideoFrameObserver  observer);
    private native int  nativeUnRegisterAudioFrameObserver(long nativeHandle, IMediaPlayerAudioFrameObserver  observer);
    private native int  nativeUnRegisterVideoFrameObserver(long nativeHandle, IMediaPlayerVideoFrameObserver  observer);
    private native int  nativeOpenWithAgoraCDNSrc(long nativeHandle, String src, long startPos);
    private native int  nativeGetAgoraCDNLineCount(long nativeHandle);
    private native int  nativeSwitchAgoraCDNLineByIndex(long nativeHandle, int index);
    private native int  nativeGetCurrentAgoraCDNIndex(long nativeHandle);
    private native int  nativeEnableAutoSwitchAgoraCDN(long nativeHandle, boolean enable);
    private native int  nativeRenewAgoraCDNSrcToken(long nativeHandle, String token, long ts);
    private native int  nativeSwitchAgoraCDNSrc(long nativeHandle, String src, boolean syncPts);
}
