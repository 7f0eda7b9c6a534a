/*
 * Stores just the long given to its constructor and declares nothing else.
 */
package io.agora.rtc;

public class AgoraRemoteAudioMixerSource {
    private long cptr;

    public AgoraRemoteAudioMixerSource(long cptr){
        this.cptr = cptr;
    }
}
