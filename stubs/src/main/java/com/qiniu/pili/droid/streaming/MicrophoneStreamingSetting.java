package com.qiniu.pili.droid.streaming;

/**
 * Stand-in for the camera/streaming product's microphone setting (the product is absent here).
 */
public class MicrophoneStreamingSetting {
    boolean bluetoothSCOEnabled;
    boolean captureAudioFrameOnly;

    /**
     * Records through a Bluetooth headset when one is connected.
     */
    public MicrophoneStreamingSetting setBluetoothSCOEnabled(boolean enabled) {
        bluetoothSCOEnabled = enabled;
        return this;
    }

    /**
     * Only hands the PCM to the audio source callback, streaming none of it.
     */
    public MicrophoneStreamingSetting setCaptureAudioFrameOnly(boolean captureOnly) {
        captureAudioFrameOnly = captureOnly;
        return this;
    }
}
