package io.agora.rtcmediaplayerplugin;

import android.content.Context;
import android.os.Environment;

import io.agora.mediaplayer.MediaPlayer;
import io.agora.rtc.RtcEngine;

import java.io.File;

public class RtcMediaPlayerPlugin {
    public static native void init();

    /**
     * Gets the app's private storage directory, preferring external storage when it is mounted.
     */
    public static String getAppPrivateStorageDir(Context context) {
        // "mounted" is the literal value of Environment.MEDIA_MOUNTED; any other state, such as
        // removed or read-only, falls through to internal storage.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            File fileData = context.getExternalFilesDir(null);
            // getExternalFilesDir can still return null while storage is mounted, so the internal
            // files directory remains the fallback.
            if (fileData != null) {
                return fileData.getAbsolutePath();
            }
        }
        return context.getFilesDir().getAbsolutePath();
    }

    public static native void nativeSetupReportSender(long mp);

    public static native void nativeReleaseReportSender(long mp);

    /**
     * Attach the media player to a report sender for uploading media player reports
     *
     * @param mediaPlayer MediaPlayer instance
     */
    public static void attachReportSender(MediaPlayer mediaPlayer) {
        // Only the native player pointer crosses into native code; the MediaPlayer must stay alive
        // until detachReportSender is called with it.
        nativeSetupReportSender(mediaPlayer.getMediaPlayerPtr());
    }

    /**
     * Detach the media player from the report sender
     *
     * @param mediaPlayer MediaPlayer instance
     */
    public static void detachReportSender(MediaPlayer mediaPlayer) {
        nativeReleaseReportSender(mediaPlayer.getMediaPlayerPtr());
    }

    public static native void nativeStartPushPlayerVideo(long engine, long mp);

    public static native void nativeStartPushPlayerAudio(long engine, long mp);

    public static native void nativeStopPushPlayerVideo(long engine, long mp);

    public static native void nativeStopPushPlayerAudio(long engine, long mp);

    public static void startPushPlayerVideo(RtcEngine rtcEngine, MediaPlayer mediaPlayer) {
        // The engine handle and player pointer are passed as raw longs, so both objects must not
        // be released while pushing is active.
        nativeStartPushPlayerVideo(rtcEngine.getNativeHandle(), mediaPlayer.getMediaPlayerPtr());
    }

    public static void startPushPlayerAudio(RtcEngine rtcEngine, MediaPlayer mediaPlayer) {
        nativeStartPushPlayerAudio(rtcEngine.getNativeHandle(), mediaPlayer.getMediaPlayerPtr());
    }

    public static void stopPushPlayerVideo(RtcEngine rtcEngine, MediaPlayer mediaPlayer) {
        nativeStopPushPlayerVideo(rtcEngine.getNativeHandle(), mediaPlayer.getMediaPlayerPtr());
    }

    public static void stopPushPlayerAudio(RtcEngine rtcEngine, MediaPlayer mediaPlayer) {
        nativeStopPushPlayerAudio(rtcEngine.getNativeHandle(), mediaPlayer.getMediaPlayerPtr());
    }

    /**
     * Matches one init; the last release frees the plug-in for every player and engine.
     */
    public static native void release();
}
