/*
 * Holds a video option set as one int whose bits only native code interprets. Subclasses pass
 * optionset to the native methods declared here, together with a capability, a quality or a stream
 * index given as an int. The enums name ratios, codecs, stream slots and quality tiers, and two
 * native methods return VideoQuality and VideoCodec directly.
 */
package cn.priladex.avd;

import java.util.List;

public class VideoOptions {
	static final private String TAG = "VideoOptions";
	
    public enum VideoRatio {
        ratio_4_3,
        ratio_16_9,
        ratio_cif
    }
    
	public enum VideoCodec {
        codec_vp8,
        codec_h264,
        codec_vp9
    }

    public enum StreamType {
        stream_main,
        stream_assist1,
        stream_assist2
    }
    
	public enum VideoQuality {
        quality_low,
        quality_normal,
        quality_high,
    }
    
    protected int optionset = 0;
    protected VideoOptions(int optionSet) {
    	this.optionset = optionSet;
    }

    /**
     * Package-visible accessor; VideoDevice.toString prints this raw value.
     */
    protected int getValue(){
    	return optionset;
    }
    protected void setValue(int optionset){
    	this.optionset = optionset;
    }
    
	protected native boolean nativedevhasCapability(int videooptionset, MVideo.CameraCapability capability);
	protected native List<MVideo.CameraCapability> nativedevgetCapabilities(int videooptionset);
	protected native boolean nativepubhasQuality(int videooptionset, int quality);
	protected native int nativepubsetStreamOptions(int videooptionset, int stream, MVideo.CameraCapability capability, int quality);
	protected native MVideo.CameraCapability nativepubgetStreamCapability(int videooptionset, int stream);
	protected native VideoQuality nativepubgetStreamQuality(int videooptionset, int stream);
	protected native VideoCodec  nativepubgetStreamCodec(int videooptionset, int stream);
}
