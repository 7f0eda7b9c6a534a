/*
 * Camera capture wrapper that is initialized by device id or by device name. It creates an
 * AgoraDeviceInfo for device queries, and sets or reads the capture VideoFormat.
 */
package io.agora.rtc;

public class AgoraCameraCapturer {
    private long cptr;

    public AgoraCameraCapturer(long cptr){
        this.cptr = cptr;
    }

    private native void ndestroy();

    public void destroy() {
        ndestroy();
        cptr = 0;
    }

    public native AgoraDeviceInfo createDeviceInfo();
    public native int initWithDeviceId(String deviceId);
    public native int initWithDeviceName(String deviceName);
    public native void setCaptureFormat(VideoFormat videoFormat);
    /**
     * The VideoFormat returned here goes back through destroyCaptureFormat.
     */
    public native VideoFormat getCaptureFormat();
    public native void destroyCaptureFormat(VideoFormat videoFormat);
}
