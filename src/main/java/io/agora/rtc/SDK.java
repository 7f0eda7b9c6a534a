package io.agora.rtc;

/**
 * Loads the native engine library that AgoraAudioVad calls into.
 */
public class SDK {
    public static void load() {
        System.loadLibrary("agora-rtc-sdk");
    }
}
