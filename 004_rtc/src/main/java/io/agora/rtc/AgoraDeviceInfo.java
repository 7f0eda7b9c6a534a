/*
 * Device query wrapper that counts devices, reads a device's name and id strings by index, and
 * counts or fetches the capabilities of a device given by its unique id.
 */
package io.agora.rtc;

public class AgoraDeviceInfo {
    private long cptr;

    public AgoraDeviceInfo(long cptr){
        this.cptr = cptr;
    }

    private native void ndestroy();

    public void destroy() {
        ndestroy();
        cptr = 0;
    }

    public native int numberOfDevices();
    public native int getDeviceName(int deviceNumber, Out<String> deviceNameOut, Out<String> deviceUniqueIdUTF8,
                                    Out<String> deviceUniqueIdUTF8Length);
    public native int numberOfCapabilities(String deviceUniqueId);
    public native int getCapability(String deviceUniqueId, int deviceCapabilityNumber, Out capabilityOut);
}
