/*
 * Pushes raw PCM audio to native code through cptr, either from loose parameters or unpacked from
 * an AudioFrame; destroy releases cptr once and then zeroes it.
 */
package io.agora.rtc;

import io.agora.rtc.utils.Utils;

class AgoraAudioPcmDataSender {
    private long cptr;

    public AgoraAudioPcmDataSender(long cptr) {
        this.cptr = cptr;
    }

    @Deprecated
    public int send(byte[] audioData, int captureTimestamp, long presentationMs, int samplesPerChannel, int bytesPerSample, int numberOfChannels, int sampleRate) {
        return nativeSend(cptr, audioData, captureTimestamp, presentationMs, samplesPerChannel, bytesPerSample, numberOfChannels, sampleRate);
    }

    /**
     * Copies the frame buffer into a byte array and maps the frame's fields onto the native
     * parameters: render time becomes the capture timestamp, channels the channel count and
     * samples per second the sample rate. A null frame, or a buffer that yields no bytes, returns
     * -1.
     */
    public int sendAudioPcmData(AudioFrame audioFrame) {
        if (audioFrame == null) {
            return -1;
        }
        byte[] audioData = Utils.getBytes(audioFrame.getBuffer());
        if (audioData == null) {
            return -1;
        }
        return nativeSend(
                cptr,
                audioData,
                (int)audioFrame.getRenderTimeMs(),
                audioFrame.getPresentationMs(),
                audioFrame.getSamplesPerChannel(),
                audioFrame.getBytesPerSample(),
                audioFrame.getChannels(),
                audioFrame.getSamplesPerSec());
    }

    public synchronized void destroy(){
        if (cptr != 0) {
            nativeDestroy(cptr);
            cptr = 0;
        }
    }

    private native int nativeSend(long cptr, byte[] audioData, int captureTimestamp, long presentationMs, int samplesPerChannel, int bytesPerSample, int numberOfChannels, int sampleRate);
    private native void nativeDestroy(long cptr);
}
