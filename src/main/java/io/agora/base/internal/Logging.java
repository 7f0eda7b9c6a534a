/*
 * Passes engine log messages to android.util.Log at info, warning or error level under the
 * caller's tag.
 */
package io.agora.base.internal;

import android.util.Log;

/**
 * The engine's log, by tag and severity.
 */
public class Logging {
    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
