/*
 * Configures a renderer through native calls that return int results. setView takes the view as a
 * long; destroy calls native ndestroy, then zeroes cptr.
 */
package io.agora.rtc;

public class AgoraVideoRenderer {
    private long cptr;

    public AgoraVideoRenderer(long cp){
        this.cptr = cp;
    }

    public native int setRenderMode(int mode);

    public native int setMirror(int mirror);

    public native int setView(long view);

    public native int unsetView();

    private native void ndestroy();

    public void destroy(){
        this.ndestroy();
        this.cptr = 0;
    }
}
