/*
 * Base class for room-scoped modules that each hold a native handle. createModule builds the
 * subclass matching a Type and registers it with the room. The helpers find a device's owner from
 * its device id and compare user ids with the self user through the room's user-manager module.
 */
package cn.priladex.avd;

public class Module {
    private static final String TAG = "Module";

    protected enum Type {
	usermanager, chat, audio, video, screen, localrecord
    }

    /**
     * Set from the constructor argument; subclasses such as MUserManager zero it on dispose.
     */
    protected long nativeobj;
    private Room room;
    private Type type;

    protected Module(Room room, Type type, long obj) {
	this.type = type;
	this.room = room;
	this.nativeobj = obj;
    }

    protected Type getType() {
	return type;
    }

    /**
     * A module is registered with the room only if the switch produced one.
     */
    protected static Module createModule(Room room, Type type) {
	Module module = null;
	switch (type) {
	case usermanager:
	    module = new MUserManager(room);
	    break;
	case chat:
	    module = new MChat(room);
	    break;
	case audio:
	    module = new MAudio(room);
	    break;
	case video:
	    module = new MVideo(room);
	    break;
	case screen:
	    module = new MScreen(room);
	    break;
	case localrecord:
	    module = new MLocalRecord(room);
	    break;
	}

	if (null != module) {
	    room.addModule(module);
	}
	return module;
    }

    protected void dispose() {
    }

    public Room getRoom() {
	return room;
    }

    public MUserManager getUserManager() {
	return (MUserManager) room.getModule(Type.usermanager);
    }

    /**
     * The owner id is everything before the last underscore. For example, "u7_cam_1" gives
     * "u7_cam", and a device id with no underscore gives null.
     */
    public String getOwnerId(String deviceid) {
	if (null == deviceid) {
	    return null;
	}
	int ipos = deviceid.lastIndexOf('_');
	if (ipos < 0 || ipos >= deviceid.length()) {
	    return null;
	}
	return deviceid.substring(0, ipos);
    }

    public String getOwnerName(String deviceid) {
	User user = getUserManager().getUser(getOwnerId(deviceid));
	if (null == user) {
	    return null;
	}
	return user.getUserName();
    }

    public boolean isSelfUser(String user_id) {
	if (null == user_id) {
	    return false;
	}
	// The comparison ignores case, so "U7" and "u7" count as the same user.
	return user_id.equalsIgnoreCase(getUserManager().getSelfUserId());
    }

    public boolean isSelfDevice(String deviceid) {
	if (null == deviceid) {
	    return false;
	}
	return isSelfUser(getOwnerId(deviceid));
    }

}
