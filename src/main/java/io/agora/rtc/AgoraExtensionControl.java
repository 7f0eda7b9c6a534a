/*
 * Holds only the long passed at construction and declares no other members.
 */
package io.agora.rtc;

public class AgoraExtensionControl {
    private long cptr;

    public AgoraExtensionControl(long cptr){
        this.cptr = cptr;
    }

}
