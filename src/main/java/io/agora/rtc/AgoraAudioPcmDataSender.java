/*
 * Pushes raw audio samples through native send, given the bytes together with bit depth, channel
 * count, sample rate, track id and samples per channel.
 */
package io.agora.rtc;

public class AgoraAudioPcmDataSender {

    private long cptr;

    public AgoraAudioPcmDataSender(long cptr){
        this.cptr = cptr;
    }

    public native int send(byte[] data, int bitsPerSample, int numOfChannels,
                           int sampleRate, int trackId, int numOfSamplesPerChannel);

    private native void ndestroy();

    public void destroy() {
        ndestroy();
        cptr = 0;
    }
}
