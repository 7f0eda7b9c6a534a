/*
 * Returned by AgoraService.createRtmService; destroy runs ndestroy and then zeroes cptr.
 */
package io.agora.rtc;

public class AgoraRtmService {
    private long cptr;

    public AgoraRtmService(long cptr){
        this.cptr = cptr;
    }

    private native void ndestroy();
    public void destroy() {
        ndestroy();
        cptr = 0;
    }
}
