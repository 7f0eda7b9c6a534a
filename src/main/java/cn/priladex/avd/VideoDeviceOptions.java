/*
 * Answers device capability queries by passing the stored option bits to native methods inherited
 * from VideoOptions.
 */
package cn.priladex.avd;

import java.util.List;

public class VideoDeviceOptions extends VideoOptions {
    protected VideoDeviceOptions(int videooptionset) {
    	super(videooptionset);
    }
    
    public boolean hasCapability(MVideo.CameraCapability capability) {
    	return nativedevhasCapability(optionset, capability);
    }

    public List<MVideo.CameraCapability> getCapabilities() {
    	return nativedevgetCapabilities(optionset);
    }
}
