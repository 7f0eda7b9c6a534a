/*
 * Thin wrapper over android.util.Log that tags every debug and error line with one fixed tag.
 */
package io.agora.rtc.internal;

import android.util.Log;

/**
 * The client's log, under one tag.
 */
public class Logging {
    private static final String TAG = "AgoraRTC";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
