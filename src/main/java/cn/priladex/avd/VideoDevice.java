/*
 * Describes a video device on top of Device's id, name and status, adding a level, a description
 * and two option bitsets. The raw ints passed to the constructor are wrapped as VideoDeviceOptions
 * for device capabilities and as PublishVideoOptions for published options. The description is
 * never null when set through this class.
 */
package cn.priladex.avd;

public class VideoDevice extends Device {
    protected int level;
    protected String description;
    protected VideoDeviceOptions deviceQualities;
    protected PublishVideoOptions publishedQualities;

    protected VideoDevice(String deviceId, String name, int level, String description,
            Device.DeviceStatus status, int deviceoptions, int publishedoptions) {
        super(deviceId, name, status);

        this.level = level;
        this.description = (null==description) ? "" : description;
        this.deviceQualities = new VideoDeviceOptions(deviceoptions);
        this.publishedQualities = new PublishVideoOptions(publishedoptions);
    }
    
    public int getLevel() {
    	return level;
    }

    public void setLevel(int level) {
    	this.level = level;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = (null==description) ? "" : description;
    }

    public VideoDeviceOptions getDeviceQualities() {
        return deviceQualities;
    }

    public PublishVideoOptions getPublishedQualities() {
        return publishedQualities;
    }

    public void setPublishedQualities(PublishVideoOptions publishedQualities) {
        // Stored as given, with no null substitution, unlike description.
        this.publishedQualities = publishedQualities;
    }
    
	@Override
	public String toString(){
		return "VD:" + super.toString() + "," + 
			    "level=" + level + ",description=" + description + 
			    ",device=" + deviceQualities.getValue() + ",published=" + publishedQualities.getValue();
	}
}
