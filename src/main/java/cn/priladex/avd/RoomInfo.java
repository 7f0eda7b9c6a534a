/*
 * Holds one room's settings as a mutable value object: string ids, names and passwords, int timing
 * and capacity limits, and a roomMode bitmask. The constructors and string setters store an empty
 * string in place of null, so values set through them are never null. The mode is read through
 * isMcu, isFree and isTemperary, each testing one high bit through RolePrivilege.hasFlag. It is
 * changed through setRoomMode, which treats bit 0 of its argument as a switch between clearing and
 * setting. Two rooms are equal when their roomId strings match.
 */
package cn.priladex.avd;

public class RoomInfo {
	// room mode bits
	public final static int RoomMode_mcu = 0x80000000;
	/**
	 * Each paired constant is its base bit plus bit 0 (RoomMode_clear_set): p2p is mcu|1, host is
	 * free|1 and persisist is temperary|1. Passing the paired value to setRoomMode therefore sends
	 * the base bit to clearFlag instead of setFlag.
	 */
	public final static int RoomMode_p2p = 0x80000001;
	/**
	 * Private marker read only by setRoomMode, which strips it from the argument and uses its
	 * presence to choose clearing over setting.
	 */
	private final static int RoomMode_clear_set = 0x00000001;
	public final static int RoomMode_free = 0x40000000;
	public final static int RoomMode_host = 0x40000001;	
	public final static int RoomMode_temperary  = 0x20000000;
	public final static int RoomMode_persisist  = 0x20000001;
	
	String roomId;
	String roomName;
	String appRoomId;
	String roomTopic;
	String ownerId;
    String hostId;
	String hostPassword;
	String confPassword;
	int startTime;
	int duration;
	int bandwidth;
	int maxAttendee;
	int maxAudio;
	int maxVideo;	
	
	int roomMode;
	
	public enum RoomStatus {
		scheduled,
		opening,
		locked,
		closed
	}
	
	public RoomInfo(String roomId, String appRoomId, 
			String roomName, String roomTopic, String ownerId, 
			String hostId, String hostPassword, String confPassword, 
			int beginTime, int duration, int mode, int bandwidth,
			int maxAttendee, int maxAudio, int maxVideo) {
		this.roomId = (null==roomId) ? "" : roomId;
		this.appRoomId = (null==appRoomId) ? "" : appRoomId;
		this.roomName = (null==roomName) ? "" : roomName;
		this.roomTopic = (null==roomTopic) ? "" : roomTopic;
		this.ownerId = (null==ownerId) ? "" : ownerId;
		this.hostId = (null == hostId) ? "" : hostId;
		this.hostPassword = (null==hostPassword) ? "" : hostPassword;
		this.confPassword = (null==confPassword) ? "" : confPassword;
		this.startTime = beginTime;
		this.duration = duration;
		// The mode is stored exactly as given here, bit 0 included; only setRoomMode interprets
		// the clear marker.
		this.roomMode = mode;
		this.bandwidth = bandwidth;
		this.maxAttendee = maxAttendee;
		this.maxAudio = maxAudio;
		this.maxVideo = maxVideo;
	}
	
	/**
	 * Every string starts empty and every number at zero, matching what the full constructor
	 * stores for null strings.
	 */
	public RoomInfo() {
		this.roomId = "";
		this.appRoomId = "";
		this.roomName = "";
		this.roomTopic = "";
		this.ownerId = "";
		this.hostId = "";
		this.hostPassword = "";
		this.confPassword = "";
		this.startTime = 0;
		this.duration = 0;
		this.roomMode = 0;
		this.maxAttendee = 0;
		this.bandwidth = 0;
		this.maxAudio = 0;
		this.maxVideo = 0;
	}
	
	public String getRoomId() {
		return roomId;
	}
	
	public String getAppRoomId() {
		return appRoomId;
	}

	public String getRoomName() {
		return roomName;
	}

	public String getRoomTopic() {
		return roomTopic;
	}
	
	public String getOwnerId() {
		return ownerId;
    }

	public String getHostId() {
		return hostId;
	}

	public String getConfPassword() {
		return confPassword;
    }

	public String getHostPassword() {
		return hostPassword;
    }

	public int getStartTime() {
        return startTime;
    }
	
	public int getDuration() {
        return duration;
    }

	public int getRoomMode() {
	    return roomMode;	
	}

	public int getMaxAttendee() {
		return maxAttendee;
	}
	
	public int getBandwidth() {
		return bandwidth;
	}

	public int getMaxAudio() {
	    return maxAudio;
	}

	public int getMaxVideo() {
	    return maxVideo;
	}

	public void setRoomId(String roomId) {
	    this.roomId = (null==roomId) ? "" : roomId;
	}

	public void setAppRoomId(String appRoomId) {
	   this.appRoomId = (null==appRoomId) ? "" : appRoomId;
	}

	public void setRoomTopic(String roomTopic) {
	   this.roomTopic = (null==roomTopic) ? "" : roomTopic;
	}

	public void setRoomName(String roomName) {
	   this.roomName = (null==roomName) ? "" : roomName;
	}

	public void setOwnerId(String ownerId) {
	   this.ownerId = (null==ownerId) ? "" : ownerId;
	}

    public void setHostId(String hostId) {
        this.hostId = (null==hostId) ? "" : hostId;
    }
	
	public void setConfPassword(String confPassword) {
		this.confPassword = (null==confPassword) ? "" : confPassword;
    }
	
	public void setHostPassword(String hostPassword) {
		this.hostPassword = (null==hostPassword) ? "" : hostPassword;
    }
	
	public void setStartTime(int beginTime) {
        this.startTime = beginTime;
    }
	
	public void setDuration(int duration) {
        this.duration = duration;
    }
	
	public void setMaxAttendee(int maxAttendee) {
		this.maxAttendee = maxAttendee;
	}
	
	public void setBandwidth(int bandwidth) {
		this.bandwidth =bandwidth;
	}

	public void setMaxAudio(int maxAudio) {
	    this.maxAudio = maxAudio;
	}

	public void setMaxVideo(int maxVideo) {
	    this.maxVideo = maxVideo;
	}
	
	/**************************** room mode functions *******************************/
	public boolean isMcu() {
	    return RolePrivilege.hasFlag(roomMode, RoomMode_mcu);
	}
	
	public boolean isFree() {
	    return RolePrivilege.hasFlag(roomMode, RoomMode_free);
	}
	
	public boolean isTemperary() {
	    return RolePrivilege.hasFlag(roomMode, RoomMode_temperary);
	}

	public void setRoomMode(int mode) {
	    // Example: setRoomMode(RoomMode_host = 0x40000001) has bit 0, so 0x40000000 is passed to
	    // clearFlag against roomMode. setRoomMode(RoomMode_free = 0x40000000) lacks that bit and
	    // goes to setFlag with the current roomMode, rather than assigning the argument outright.
	    if(RolePrivilege.hasFlag(mode, RoomMode_clear_set)) {
	        roomMode = RolePrivilege.clearFlag(roomMode, RolePrivilege.clearFlag(mode, RoomMode_clear_set));
	    }
	    else {
    	    roomMode = RolePrivilege.setFlag(roomMode, mode);
	    }
	}
	

	@Override  
	public boolean equals(Object obj) {
	  // Equality uses roomId alone, so the other fields may differ. A null argument casts to null
	  // and returns false.
	  RoomInfo obj_t = (RoomInfo)obj;
	  if(null == obj_t)
		  return false;
	  return obj_t.getRoomId().equals(this.getRoomId());
	}
	
	@Override
	public String toString(){
		// Prints the id, the mode and the capacity limits only; names and passwords are left out.
		return "Room: id=" + roomId + ",mode=" + roomMode + 
		   ",maxu=" + maxAttendee + ",maxa=" + maxAudio + ",maxv=" + getMaxVideo();
	}
}
