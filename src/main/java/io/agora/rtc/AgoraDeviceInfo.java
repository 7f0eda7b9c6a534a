/*
 * Native handle for device enumeration: devices are counted and named by index, and each device's
 * capabilities are counted and read as video formats, with results written into Out holders.
 * destroy releases the handle once and sets it to 0.
 */
package io.agora.rtc;

public class AgoraDeviceInfo {
    private long cptr;

    public AgoraDeviceInfo(long cptr) {
        this.cptr = cptr;
    }

    private native void ndestroy();
    public synchronized void destroy() {
        if (cptr != 0) {
            ndestroy();
            cptr = 0;
        }
    }

    public native int numberOfDevices();

    public native int getDeviceName(
            int index,
            Out<String> name,
            Out<String> device,
            Out<String> property
    );

    public native int numberOfCapabilities(String device);

    public native int getCapability(
            String device,
            int capability,
            Out<VideoFormat> format
    );
}
