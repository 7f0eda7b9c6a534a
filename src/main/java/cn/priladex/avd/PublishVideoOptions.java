/*
 * Publish-side video options built on VideoOptions. Every query and setter passes the optionset
 * handle and enum ordinals to native publish functions, so enum order must match native numbering.
 * The public constructor starts from option value 0 and then configures the main stream with the
 * given capability and codec.
 */
package cn.priladex.avd;

public class PublishVideoOptions extends VideoOptions {

    public PublishVideoOptions(MVideo.CameraCapability capability,
	    VideoCodec codec) {
	super(0);
	setStreamOptions(StreamType.stream_main, capability, codec);
    }

    protected PublishVideoOptions(int option) {
	super(option);
    }

    public boolean hasQuality(VideoQuality videoquality) {
	return nativepubhasQuality(optionset, videoquality.ordinal());
    }

    /**
     * Returns the native status code unchanged.
     */
    public int setStreamOptions(StreamType streamtype,
	    MVideo.CameraCapability capability, VideoCodec codec) {
	return nativepubsetStreamOptions(optionset, streamtype.ordinal(),
		capability, codec.ordinal());
    }

    public MVideo.CameraCapability getStreamCapability(StreamType streamtype) {
	return nativepubgetStreamCapability(optionset, streamtype.ordinal());
    }

    public VideoQuality getStreamQuality(StreamType streamtype) {
	return nativepubgetStreamQuality(optionset, streamtype.ordinal());
    }

    public VideoCodec getStreamCodec(StreamType streamtype) {
	return nativepubgetStreamCodec(optionset, streamtype.ordinal());
    }
}
