/*
 * Carries just the long it is given and has no methods of its own.
 */
package io.agora.rtc;

public class AgoraExtensionProvider {
    private long cptr;

    public AgoraExtensionProvider(long cptr){
        this.cptr = cptr;
    }
}
