package cn.priladex.avd;

/**
 * A media device of a user (camera, microphone, screen): its id, name and status.
 */
public class Device {
    protected String id;
    protected String name;
    protected DeviceStatus status;

    protected Device(String id, String name, DeviceStatus status) {
        this.id = id;
        this.name = name;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "id=" + id + ",name=" + name + ",status=" + status;
    }

    /**
     * Device status. Native code and the listeners pass it by ordinal, and a microphone counts as
     * open from published on, so the order of these constants must not change.
     */
    public static enum DeviceStatus {
        ready, opened, closed, nonexistent, disabled, unpublished, published, operated
    }
}
