/*
 * Links a Java IVideoEncodedImageReceiver to native state. The constructor stores the receiver,
 * then keeps native init's result in cptr; destroy calls native ndestroy and then sets cptr to 0.
 */
package io.agora.rtc;

public class AgoraVideoEncodedImageReceiver {
    private native long init();
    private long cptr;
    private IVideoEncodedImageReceiver _VideoEncodedImageReceiver;

    public AgoraVideoEncodedImageReceiver(IVideoEncodedImageReceiver receiver){
        // Set before init so the receiver field is populated when native code first runs for this
        // object.
        this._VideoEncodedImageReceiver = receiver;
        this.cptr = this.init();
    }

    private native void ndestroy();

    public void destroy(){
        this.ndestroy();
        this.cptr = 0;
    }
}
